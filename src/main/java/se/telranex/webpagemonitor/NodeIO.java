package se.telranex.webpagemonitor;

import android.content.Context;
import android.os.Looper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of pages in the app's private storage. Writes are counted from the moment a
 * NodeIO2Write is made, so that a read on the main thread waits for the writes already asked for
 * and never gets the list from before them.
 */
public class NodeIO {
	private static final String FILE_NAME = "nodes";
	private static int pendingWrites = 0;

	@SuppressWarnings("unchecked")
	public static synchronized List<Node> readNodeList(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			while (pendingWrites > 0) {
				try {
					NodeIO.class.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
			return (List<Node>) in.readObject();
		} catch (Exception e) {
			// Nothing saved yet, or unreadable: start with no pages.
			return new ArrayList<Node>();
		}
	}

	public static synchronized void writeNodeList(List<Node> nodeList, Context context) {
		try (ObjectOutputStream out = new ObjectOutputStream(
				context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
			out.writeObject(new ArrayList<Node>(nodeList));
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	static synchronized void writeAsked() {
		pendingWrites++;
	}

	static synchronized void writeDone() {
		pendingWrites--;
		NodeIO.class.notifyAll();
	}
}
