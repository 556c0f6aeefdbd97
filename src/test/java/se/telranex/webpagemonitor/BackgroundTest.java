/*
 * Checks the scheduled side of the app. Choosing an interval sets or cancels the repeating alarm
 * for UpdateService, and a boot broadcast sets the saved interval again. A fired alarm leads to a
 * service run that checks and saves the pages, and the list then shows the result. The shadow
 * alarm manager records alarms without waiting for real time.
 */
package se.telranex.webpagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms =
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void settingsSetAndCancelTheRepeatingCheck() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("trans_pref", settings.getListView().getTransitionName());

		// Row 0 is the interval setting. "Every hour" must save 60 minutes, because AlarmStuff
		// multiplies the minutes by 60000 ms, which gives exactly one hour.
		choose(settings.getListView(), 0, "Every hour");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		assertEquals(UpdateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		choose(settings.getListView(), 0, "Off");
		// "Off" saves 0 minutes, so AlarmStuff cancels the alarm instead of setting one.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void bootSetsTheSavedIntervalAgain() {
		// Alarms are gone after a reboot; the interval chosen before it is still saved.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_interval", "15").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// 15 minutes times 60000 ms gives 900000 ms.
		assertEquals(15 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void alarmChecksThePagesAndTheListShowsTheUpdate() throws Exception {
		serve("/page", "<p>before</p>");
		savePages(0, "/page");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The first refresh stores the baseline text, so the service run below has something to
		// compare with.
		settle();

		serve("/page", "<p>after</p>");
		AlarmStuff.initAlarmService(app, true, 15);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedService();
		// Firing the alarm only starts the service intent; handleIntent runs onHandleIntent on the
		// test thread.
		Robolectric.buildIntentService(UpdateService.class, started).handleIntent();
		assertTrue(UpdateService.newDataHasBeenWrittenInService);
		assertEquals("after", saved().get(0).getSiteText());

		activity.listSites(false);
		assertTrue(row(activity, 0).startsWith("Update found!"));
		// listSites clears the flag once it has shown the data the service saved.
		assertEquals(false, UpdateService.newDataHasBeenWrittenInService);
	}
}
