package se.telranex.webpagemonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class AlarmStuff {
	// The key of the interval setting in preferences.xml; its values are minutes, "0" for off.
	static final String INTERVAL_KEY = "update_interval";

	/**
	 * With newInterval, minutes is saved as the interval. Then the repeating alarm that starts
	 * UpdateService is set from the saved interval, or cancelled when it is off.
	 */
	public static void initAlarmService(Context context, boolean newInterval, int minutes) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (newInterval) {
			prefs.edit().putString(INTERVAL_KEY, Integer.toString(minutes)).apply();
		} else {
			minutes = Integer.parseInt(prefs.getString(INTERVAL_KEY, "0"));
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				new Intent(context, UpdateService.class), 0);
		if (minutes > 0) {
			long interval = minutes * DateUtils.MINUTE_IN_MILLIS;
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}
}
