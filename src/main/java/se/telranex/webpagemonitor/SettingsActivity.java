/*
 * Shows the settings from the preferences resource. When the update interval is changed, it saves
 * the new minutes and sets or cancels the background alarm through AlarmStuff at once.
 */
package se.telranex.webpagemonitor;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The shared element of MainActivity's transition to this screen.
		getListView().setTransitionName("trans_pref");
		findPreference(AlarmStuff.INTERVAL_KEY).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object minutes) {
						AlarmStuff.initAlarmService(SettingsActivity.this, true,
								Integer.parseInt((String) minutes));
						// Returning true lets the preference store the chosen value as well.
						return true;
					}
				});
	}
}
