package se.telranex.webpagemonitor;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Saves the list in the background. It takes one Object[]: the list, then the activity.
 */
public class NodeIO2Write extends AsyncTask<Object, Void, Void> {
	public NodeIO2Write() {
		NodeIO.writeAsked();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... listAndContext) {
		try {
			NodeIO.writeNodeList((List<Node>) listAndContext[0], (Context) listAndContext[1]);
		} finally {
			NodeIO.writeDone();
		}
		return null;
	}
}
