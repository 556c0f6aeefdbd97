package se.telranex.webpagemonitor;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

/**
 * Started by the alarm that AlarmStuff sets: checks every page as the list's Refresh does, saves
 * them and flags the new data for MainActivity.
 */
public class UpdateService extends IntentService {
	public static volatile boolean newDataHasBeenWrittenInService = false;

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		List<Node> nodeList = NodeIO.readNodeList(this);
		for (int i = 0; i < nodeList.size(); i++) {
			MainActivity.DownloadLoop(nodeList, i);
		}
		NodeIO.writeNodeList(nodeList, this);
		newDataHasBeenWrittenInService = true;
	}
}
