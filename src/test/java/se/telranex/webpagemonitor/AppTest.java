/*
 * Base for the app's Robolectric tests. Before each test it starts an HTTP server on a free local
 * port that answers from the pages map, so a test can change a page between checks with serve. The
 * helpers save a starting list through NodeIO, read it back, wait for background work, and tap
 * list rows, dialog items and buttons. After each tap they idle the main looper, so the work that
 * tap posted has run before the test checks the result.
 */
package se.telranex.webpagemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Serves pages on 127.0.0.1, the web that the app watches in tests, and helps with the UI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url reads it back, so tests never depend on
		// a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A path that is not in the map gets 404 with length -1, which sends no body; a page
			// saved but never served therefore fails to download.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String path, String html) {
		pages.put(path, html.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Saves never-downloaded pages in text mode, as addNewSite makes them. */
	void savePages(double rate, String... paths) throws Exception {
		List<Node> nodes = new ArrayList<>();
		for (String path : paths) {
			Node node = new Node(path, new URL(url(path)), 42);
			// Mode 1 downloads the readable text, so tests compare words and not tags.
			node.setTextMode(1);
			node.matchRate = rate;
			nodes.add(node);
		}
		NodeIO.writeNodeList(nodes, RuntimeEnvironment.getApplication());
	}

	List<Node> saved() {
		return NodeIO.readNodeList(RuntimeEnvironment.getApplication());
	}

	/** Waits for the background downloads and writes, and for what they post to the list. */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			// The serial executor runs its tasks one at a time in order, so this empty task ends
			// only after the tasks queued before it. Idling the looper then runs what those tasks
			// posted, and three rounds cover work that queues more work.
			FutureTask<Void> barrier = new FutureTask<>(() -> { }, null);
			AsyncTask.SERIAL_EXECUTOR.execute(barrier);
			barrier.get(60, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String row(MainActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list2);
		// Each list row is a map, and its "titleBig" entry is the text shown on the row.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("titleBig").toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a row of the list, then the item of the dialog that it opens. */
	static void choose(ListView list, int position, String item) {
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		// The item is found by its shown text, in the dialog the tap just opened.
		List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(items.indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void rowOption(MainActivity activity, int position, String option) {
		choose((ListView) activity.findViewById(R.id.list2), position, option);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
