/*
 * Starts each test with two pages, each downloaded once and then changed, so both rows show
 * "Update found!". It then tests the options that a tap on a row offers: opening the page, marking
 * it read, update preferences, viewing the data, renaming and deleting. It also tests the help
 * screen. Rows are checked again after a restart, so each option is proved to be saved as well as
 * shown.
 */
package se.telranex.webpagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Two pages, downloaded once and then changed, so that both show "Update found!". */
public class RowOptionsTest extends AppTest {
	MainActivity activity;

	@Before
	public void twoUpdatedPages() throws Exception {
		serve("/one", "<p>first version</p>");
		serve("/two", "<p>first version</p>");
		// Rate 0 counts every change. "first version" to "second version" is one word of two, 0.5.
		savePages(0, "/one", "/two");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		serve("/one", "<p>second version</p>");
		serve("/two", "<p>second version</p>");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		assertTrue(row(activity, 0).startsWith("Update found!"));
	}

	private String rowAfterRestart(int position) throws Exception {
		settle();
		return row(Robolectric.buildActivity(MainActivity.class).setup().get(), position);
	}

	@Test
	public void openInBrowserMarksReadAndOpensThePageOnlyWithABrowser() throws Exception {
		rowOption(activity, 0, "Open in browser");
		// No app resolves the view intent, so nothing is started, yet the row is still marked
		// read.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("/one", rowAfterRestart(0));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url("/two")));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "a.browser";
		browser.activityInfo.name = "a.browser.Main";
		// Registering a browser for this exact intent lets ACTION_VIEW resolve.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		rowOption(activity, 1, "Open in browser");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(url("/two"), started.getDataString());
	}

	@Test
	public void markAsReadAndMarkAllAsReadLast() throws Exception {
		rowOption(activity, 0, "Mark as read");
		assertEquals("/one", row(activity, 0));
		assertTrue(row(activity, 1).startsWith("Update found!"));
		assertEquals("/one", rowAfterRestart(0));

		// Marking all as read also clears row 1, which the single mark left updated.
		shadowOf(activity).clickMenuItem(R.id.mark_all_as_read);
		assertEquals("/two", row(activity, 1));
		assertEquals("/two", rowAfterRestart(1));
	}

	private AlertDialog preferences(int position) {
		rowOption(activity, position, "Update preferences");
		return dialog();
	}

	private static boolean checked(AlertDialog dialog, int id) {
		return ((RadioButton) dialog.findViewById(id)).isChecked();
	}

	@Test
	public void updatePreferencesShowSaveAndTakeAFreshBaseline() throws Exception {
		AlertDialog dialog = preferences(0);
		// Pages made by savePages are in text mode with rate 0, which selects radioButtonNever.
		assertTrue(checked(dialog, R.id.radioModeText));
		assertTrue(checked(dialog, R.id.radioButtonNever));
		// The page is served changed before OK, so the fresh baseline that saving takes picks up
		// this version.
		serve("/one", "<p>third version</p>");
		dialog.findViewById(R.id.radioModeHTML).performClick();
		dialog.findViewById(R.id.radioButtonSmall).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		settle();
		Node node = saved().get(0);
		assertEquals(0, node.getTextMode());
		// "Small" saves a rate of 0.05.
		assertEquals(0.05, node.matchRate, 0);
		// HTML mode keeps the body with its tags.
		assertEquals("<p>third version</p>", node.getSiteText());
		// The new baseline is not counted as an update.
		assertFalse(node.isUpdated());

		dialog = preferences(0);
		assertTrue(checked(dialog, R.id.radioModeHTML));
		assertTrue(checked(dialog, R.id.radioButtonSmall));
	}

	@Test
	public void customRateIsSavedFromThePickerAndReopensAsCustom() throws Exception {
		preferences(1).findViewById(R.id.radioButtonCustom).performClick();
		AlertDialog picker = dialog();
		NumberPicker numbers = (NumberPicker) shadowOf(picker).getView();
		// The picker goes up to 99; its value is hundredths, so 29 saves a rate of 0.29.
		assertEquals(99, numbers.getMaxValue());
		numbers.setValue(29);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(0.29, saved().get(1).matchRate, 0.001);
		assertTrue(checked(preferences(1), R.id.radioButtonCustom));
	}

	@Test
	public void viewDataShowsThePagesData() throws Exception {
		rowOption(activity, 1, "View data and changes");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		viewData screen = Robolectric.buildActivity(viewData.class, intent).setup().get();
		assertEquals("/two", text(screen, R.id.viewDataName));
		assertEquals("second version", text(screen, R.id.viewDataNew));
		assertEquals("first version", text(screen, R.id.viewDataOld));
		// One word of two changed, 0.5, which shows as 50 %.
		assertEquals("Changed at the last check: 50 %", text(screen, R.id.viewDataChange));
	}

	private static String text(viewData screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void renameKeepsTheNewName() throws Exception {
		rowOption(activity, 0, "Rename");
		((EditText) shadowOf(dialog()).getView()).setText("My page");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The row may start with "Update found!", so only its end is checked for the name.
		assertTrue(row(activity, 0).endsWith("My page"));
		assertTrue(rowAfterRestart(0).endsWith("My page"));
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		rowOption(activity, 0, "Delete");
		// The negative button keeps both pages.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, saved().size());

		rowOption(activity, 0, "Delete");
		assertEquals(R.drawable.ic_action_warning, shadowOf(dialog()).getIconId());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(url("/one") + " was deleted.", ShadowToast.getTextOfLatestToast());
		// The row goes at once, while the save runs in the background; settle waits for it.
		assertTrue(row(activity, 0).endsWith("/two"));
		settle();
		assertEquals(1, saved().size());
	}

	@Test
	public void helpExplainsTheApp() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Help2 help = Robolectric.buildActivity(Help2.class, intent).setup().get();
		ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The help text carries the transition name its shared element uses.
		assertEquals("trans_help", text.getTransitionName());
		assertTrue(text.getText().toString().contains("Ignore rates"));
	}
}
