/*
 * Drives the main screen against the local server. It covers adding pages by the add dialog or a
 * shared link, and refreshing from the menu, the pull-down or a single row. It also covers the
 * change rule, which compares each download with the last accepted text at the page's ignore rate.
 * Each test starts from an empty list or one made by savePages. It checks both the shown rows and
 * the list NodeIO reads back, so a change is proved to be saved and not just displayed.
 */
package se.telranex.webpagemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTest {
	@Test
	public void startShowsToolbarMenuEmptyRowAndAddButton() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
		assertEquals("Web Page Monitor", toolbar.getTitle());
		Menu menu = toolbar.getMenu();
		assertEquals(4, menu.size());
		assertEquals("Refresh", menu.findItem(R.id.refresh).getTitle());
		assertEquals("Help", menu.findItem(R.id.help).getTitle());
		// With no pages the list still has one row, "Empty!".
		assertEquals("Empty!", row(activity, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarNew).getVisibility());
	}

	private void add(MainActivity activity, String text) {
		// The add button opens a dialog whose view is the address field, and OK adds the address
		// typed there.
		activity.findViewById(R.id.fab).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void addDownloadsThePageAsItsBaselineAndKeepsIt() throws Exception {
		serve("/a", "<html><body>Hello world</body></html>");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		add(activity, url("/a"));
		settle();
		// A new page is named after its host.
		assertEquals("127.0.0.1", row(activity, 0));
		Node node = saved().get(0);
		assertEquals("Hello world", node.getSiteText());
		assertTrue(node.isReadByUser());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarNew).getVisibility());

		// A fresh activity reads the saved list, so this proves the page was written.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("127.0.0.1", row(again, 0));
	}

	@Test
	public void addRejectsWhatIsNoAddress() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping the "Empty!" row opens the same dialog as the add button.
		shadowOf((ListView) activity.findViewById(R.id.list2)).performItemClick(0);
		((EditText) shadowOf(dialog()).getView()).setText("");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Couldn't add ", ShadowToast.getTextOfLatestToast());
		add(activity, "Sven Bergholm");
		// Text that makes no address with a host is refused too, with its own toast, and nothing
		// is saved.
		assertEquals("666", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("Empty!", row(activity, 0));
		assertTrue(saved().isEmpty());
	}

	@Test
	public void sharedLinkIsAdded() throws Exception {
		serve("/shared", "<html><body>Shared</body></html>");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, url("/shared"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
		MainActivity activity = controller.get();
		assertEquals("Added " + url("/shared"), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("127.0.0.1", row(activity, 0));
		assertEquals("Shared", saved().get(0).getSiteText());
		// Recreating keeps the same share intent, which must not add the page a second time.
		controller.recreate();
		settle();
		assertEquals("rotating adds no second page", 1, saved().size());
	}

	/**
	 * With twenty words, one changed word is 1/20 = 0.05 and two changed words are 2/20 = 0.1.
	 */
	private static final String WORDS = "w1 w2 w3 w4 w5 w6 w7 w8 w9 w10 w11 w12 w13 w14 w15 w16 w17 w18 w19 w20";

	@Test
	public void refreshFindsChangesAtOrAboveTheRateAndKeepsTheIcon() throws Exception {
		serve("/big", "<p>" + WORDS + "</p>");
		serve("/small", "<p>" + WORDS + "</p>");
		serve("/script", "<script>var a = 1;</script><p>" + WORDS + "</p>");
		serve("/favicon.ico", "ICON");
		// Every page ignores changes below 0.1 of its words.
		savePages(0.1, "/big", "/small", "/script");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		for (int i = 0; i < 3; i++) {
			// The first refresh only stores a baseline, so each row shows just its name.
			assertEquals("baseline, not an update", saved().get(i).getName(), row(activity, i));
		}

		// /big: two of twenty words change, 0.1, which reaches the rate, so an update is found.
		serve("/big", "<p>" + WORDS.replace("w1 w2", "x y") + "</p>");
		// /small: one word of twenty changes, 0.05, which is below the rate and ignored.
		serve("/small", "<p>" + WORDS.replace("w1 ", "x ") + "</p>");
		// /script: text mode drops the script, so the readable words are the same as before.
		serve("/script", "<script>var a = 2;</script><p>" + WORDS + "</p>");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		assertTrue(row(activity, 0).startsWith("Update found!\n/big"));
		assertEquals("/small", row(activity, 1));
		assertEquals("/script", row(activity, 2));
		List<Node> nodes = saved();
		assertTrue(nodes.get(0).getStringHumanTime().matches(".*\\d.*"));
		// No update has been found for /small, so its update time is still 0, shown as "never".
		assertEquals("never", nodes.get(1).getStringHumanTime());
		// The page has no icon link, so the icon comes from /favicon.ico on the same host.
		assertArrayEquals("ICON".getBytes(), nodes.get(2).favIconByte);

		// Small changes add up against the last accepted text: pulling the list down finds them.
		serve("/small", "<p>" + WORDS.replace("w1 w2", "x y") + "</p>");
		// Against the kept baseline, two of twenty words now differ, 0.1, which reaches the rate.
		pullDown(activity);
		settle();
		assertTrue(row(activity, 1).startsWith("Update found!\n/small"));
	}

	private static void pullDown(MainActivity activity) throws Exception {
		// The layout keeps its refresh listener in the private field mListener, so reflection
		// calls the same listener a pull-down would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
	}

	@Test
	public void editsDuringARefreshKeepItsDownload() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// /slow holds its answer until the latch opens, so the download is still running while the
		// page is renamed.
		server.createContext("/slow", exchange -> {
			try {
				answer.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<p>slow</p>".getBytes());
			exchange.close();
		});
		savePages(0, "/slow");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		// Pausing and resuming, then renaming, all happen while the download is still running.
		controller.pause().resume();
		rowOption(controller.get(), 0, "Rename");
		((EditText) shadowOf(dialog()).getView()).setText("renamed");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Only now does the download finish. Both the new name and the downloaded text must be in
		// the saved list.
		answer.countDown();
		settle();
		assertEquals("renamed", saved().get(0).getName());
		assertEquals("slow", saved().get(0).getSiteText());
	}

	@Test
	public void updateNowChecksThatPageAlone() throws Exception {
		serve("/one", "<p>one</p>");
		serve("/two", "<p>two</p>");
		savePages(0, "/one", "/two");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		serve("/one", "<p>one changed</p>");
		serve("/two", "<p>two changed</p>");
		// Only row 1 is checked; row 0 keeps the text it had.
		rowOption(activity, 1, "Update now");
		settle();
		assertEquals("/one", row(activity, 0));
		assertTrue(row(activity, 1).startsWith("Update found!"));
		// /one still has its baseline, which proves it was not downloaded.
		assertEquals("one", saved().get(0).getSiteText());
	}

	@Test
	public void failedDownloadLeavesThePageAsItWas() throws Exception {
		savePages(0, "/missing");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		Node node = saved().get(0);
		// The hash savePages gave and the missing text show that the failed download changed
		// nothing.
		assertEquals(42, node.getHash());
		assertNull(node.getSiteText());
		assertEquals("/missing", row(activity, 0));
	}
}
