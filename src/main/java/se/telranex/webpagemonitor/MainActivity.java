/*
 * Keeps a list of monitored web pages, shows each one as a two-line row, and downloads the pages
 * to flag the ones whose content changed. The node list is cached in nodeList and moves to and
 * from storage through nodeIOHandlerRead and nodeIOHandlerWrite;
 * UpdateService.newDataHasBeenWrittenInService tells the read path to reload. The add dialog,
 * share intent, swipe, menu and per-row dialogs change nodes, write the list and call listSites,
 * which rebuilds data and notifies listAdapter. Downloads run in DownloadWebPageTask, which calls
 * checkSitesTask and DownloadLoop on a worker thread and then writes the list and redraws it.
 * BootReceiver calls AlarmStuff when the device finishes booting.
 */
package se.telranex.webpagemonitor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ActionBarActivity {
	/**
	 * The task started most recently; it stays null until the first refresh, which onResume and
	 * onActionBarRefreshClick both handle.
	 */
	DownloadWebPageTask downloadTask;

	private static Context appContext;

	ProgressBar progressBar;
	SimpleAdapter listAdapter;
	ListView listView;
	ImageView im;
	public Context context = this;
	/**
	 * In-memory copy of the stored nodes. Every screen action reads and replaces it through
	 * nodeIOHandlerRead and nodeIOHandlerWrite.
	 */
	public volatile List<Node> nodeList = null;
	/**
	 * True while the list shows only the "Empty!" row, so a tap on that row opens the add dialog
	 * instead of the node menu.
	 */
	boolean globalListIsEmpty = false;
	/**
	 * Rows that back listAdapter, one map per node with the keys titleBig and titleSmall. Row i
	 * matches nodeList index i, so dialogs can replace a single row by position.
	 */
	List<Map<String, String>> data;
	/**
	 * Position of the node whose preferences dialog is open, kept for customIgnoreRatePicker,
	 * which gets only a View.
	 */
	int globalPositionHack = -1;

	SwipeRefreshLayout swipeLayout;

	/**
	 * Reloads from storage in three cases: no cached list yet, the service has flagged new data,
	 * or onResume is true. Otherwise it returns the cached list unchanged. After each reload the
	 * service flag is cleared so the next call uses the cache. For example, with a cached list,
	 * the flag false and onResume false, nothing is read.
	 */
	public List<Node> nodeIOHandlerRead(boolean onResume) {
		List<Node> n;
		if (nodeList != null) {
			if (!UpdateService.newDataHasBeenWrittenInService) {

				if (onResume) {
					nodeList = NodeIO.readNodeList(this);
					UpdateService.newDataHasBeenWrittenInService = false;
					n = nodeList;
				} else {
					n = nodeList;
				}

			} else {
				nodeList = NodeIO.readNodeList(this);
				UpdateService.newDataHasBeenWrittenInService = false;
				n = nodeList;
			}

		} else {
			nodeList = NodeIO.readNodeList(this);
			UpdateService.newDataHasBeenWrittenInService = false;
			n = nodeList;
		}

		return n;
	}

	/**
	 * Updates the cache at once, then hands the list and this activity to NodeIO2Write as one
	 * Object array, because an AsyncTask takes a single varargs type. The write finishes later on
	 * the task's thread.
	 */
	public void nodeIOHandlerWrite(List<Node> nl) {
		nodeList = nl;
		Object[] arrayHack = new Object[2];
		arrayHack[0] = nodeList;
		arrayHack[1] = this;
		NodeIO2Write writeTask = new NodeIO2Write();
		writeTask.execute(arrayHack);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		// The application context outlives this activity. getAppContext returns null until the
		// first onCreate.
		appContext = getApplicationContext();

		// Order matters: initializeControls finds listView, which initList needs, and initList
		// creates data and listAdapter, which listSites and addNewSite use during handleIntent.
		Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(myToolbar);
		initializeControls();
		overflowHack();
		initList();
		// A recreated activity, after a rotation, gets the same intent: its page is added already.
		if (savedInstanceState == null) {
			handleIntent();
		}

	}

	public void onResume() {
		super.onResume();
		// Storage is not read again while a download runs: its nodes must stay the ones shown.
		listSites(downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED);

	}

	public static Context getAppContext() {
		return appContext;
	}


	/**
	 * Uses reflection to set the platform's private permanent-menu-key flag to false, so the
	 * overflow menu shows in the action bar even on devices with a hardware menu key. Any failure,
	 * such as the field not existing, is ignored and the default menu stays.
	 */
	private void overflowHack() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles a page shared from another app: an ACTION_SEND intent with a MIME type and
	 * EXTRA_TEXT. The list is reloaded from storage first, so the new node is appended to the
	 * stored list and not to a stale cache.
	 */
	private void handleIntent() {
		Intent i = getIntent();
		String action = i.getAction();
		String type = i.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			String incomingSHARE = i.getStringExtra(Intent.EXTRA_TEXT);
			if (incomingSHARE != null) {
				try {
					listSites(true);
					addNewSite(incomingSHARE);
					Toast.makeText(this, "Added " + incomingSHARE,
							Toast.LENGTH_SHORT).show();

				} catch (IOException e) {
					System.err.print(e);
				}
			}
		}
	}


	/**
	 * Puts a placeholder row in place so the adapter has data before listSites fills in the real
	 * rows. titleBig and titleSmall map to text1 and text2 of the two-line platform layout.
	 */
	private void initList() {
		data = new ArrayList<Map<String, String>>();

		Map<String, String> datum = new HashMap<String, String>(2);
		datum.put("titleBig", "title_text");
		datum.put("titleSmall", "date_text");
		data.add(datum);
		listAdapter = new SimpleAdapter(this, data,
				android.R.layout.simple_list_item_2,
				new String[] { "titleBig", "titleSmall" }, new int[] {
						android.R.id.text1, android.R.id.text2 });

		listView.setAdapter(listAdapter);

	}

	/**
	 * A valid URL becomes a node in text mode 1 named by its domain. The node is appended and
	 * written, the rows are redrawn, and a forced download of every node (index "-1") is started
	 * so the new page gets its first content.
	 */
	private void addNewSite(String siteToAdd) throws IOException {
		MakeURL addedURL = new MakeURL(
				siteToAdd);
		java.net.URL sitetoadd = addedURL.getUrl();
		if (!addedURL.isUrlInvalid()) {
			nodeList = nodeIOHandlerRead(false);
			if (nodeList.isEmpty()) {
			}
			Node node = new Node(addedURL.getDomainName(), sitetoadd, 42);
			node.setTextMode(1);
			nodeList.add(node);
			nodeIOHandlerWrite(nodeList);
			// Compares the first row's map string with the empty-list row built in listSites; when
			// they match, that row is dropped before the list is redrawn.
			Map<String, String> firstEntry = data.get(0);
			String firstEntryText = firstEntry.toString();
			if (firstEntryText.equals("{titleSmall=Add a web page to monitor for updates., titleBig=Empty!}")) {

				data.clear();
			}
			listSites(false);
			String indexToDownload = "-1";
			onActionBarRefreshClick(indexToDownload, true);
		} else if (siteToAdd.equals("Sven Bergholm")) {
			CharSequence text = "666";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		} else {
			Toast.makeText(this, "Couldn't add " + siteToAdd,
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		// Taken on the UI thread, so the worker never touches the shown list. The list is written
		// on the UI thread when the download is done.
		List<Node> nodesToCheck;

		@Override
		protected String doInBackground(String... taskArgs) {
			// Only taskArgs[0] is used, as an integer node index, where -1 means every node. The
			// returned string is not used by onPostExecute.
			String getsHelloFromThread = "\nHello from a thread! "
					+ taskArgs[0];
			String toDownload = taskArgs[0];
			int indexToDownload = Integer.parseInt(toDownload);
			try {
				checkSitesTask(nodesToCheck, indexToDownload);
			} catch (IOException e) {
				System.err.println(e);
			}
			return getsHelloFromThread;
		}

		@Override
		protected void onPreExecute() {
			// ArrayList's copy constructor copies references only, so the worker changes the same
			// Node objects nodeList holds. Writing nodeList in onPostExecute therefore stores the
			// downloaded changes.
			nodesToCheck = new ArrayList<Node>(nodeIOHandlerRead(false));
			progressBar.setProgress(0);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected void onPostExecute(String resultMsg) {
			progressBar.setVisibility(ProgressBar.GONE);
			swipeLayout.setRefreshing(false);
			nodeIOHandlerWrite(nodeList);
			listSites(false);
		}
	}

	/**
	 * Advances the progress bar, then sets it to 100 at the end. With n nodes, each step adds 100
	 * / n using integer division: 3 nodes add 33 each, reaching 99 before the final set to 100. A
	 * single node, or a single index, adds 50.
	 */
	private void checkSitesTask(List<Node> nodeList, int indexToDownload) throws IOException {
		if (indexToDownload == -1) {

			for (int i = 0; i < nodeList.size(); i++) {
				if (nodeList.size() == 1) {

					progressBar.incrementProgressBy(50);
					DownloadLoop(nodeList, i);

				} else {
					progressBar.incrementProgressBy(100 / nodeList.size());
					DownloadLoop(nodeList, i);
				}
			}
		} else {
			progressBar.incrementProgressBy(50);
			DownloadLoop(nodeList, indexToDownload);
		}
		progressBar.setProgress(100);
	}

	/**
	 * Downloads one node and updates its comparison state in place, reading the page text
	 * according to its text mode. Any exception during the fetch is swallowed, and newText then
	 * stays null.
	 */
	static void DownloadLoop(List<Node> nodeList, int i) {
		Node x = nodeList.get(i);
		java.net.URL uAddress = x.getUrl();
		String newText = null;
		int mode = x.getTextMode();
		try {
			ReadURL page = new ReadURL(uAddress);
			// Only modes 0 and 1 produce text. Any other mode leaves newText null and the node
			// unchanged.
			if (mode == 0) {
				newText = page.getUrlDataString();

			} else if (mode == 1) {
				newText = page.getUrlReadableText();
			}

			// The favicon is fetched only once, for a node that has no icon yet; a null result
			// keeps it iconless.
			if (!x.nodeHasIcon()) {

				byte[] favByte = page.getFavIconByte();
				if (favByte != null) {
					x.favIconByte = favByte;
				}
			}

		} catch (Exception e) {

		}
		if (newText != null) {
			// oldHash is read before any putHash in this call, so every branch below compares
			// against the hash stored before this download. A stored 42 takes the first-download
			// path and seeds viewDataTextOld and the hash from this text.
			int oldHash = x.getHash();
			if (oldHash == 42) {
				x.viewDataTextOld = newText;
			}
			if (x.viewDataTextOld == null) {
				x.viewDataTextOld = newText;
			}

			// viewDataText always holds the latest download, while viewDataTextOld keeps the
			// earlier text shown beside it.
			x.viewDataText = newText;

			String oldText = x.getSiteText();
			// match stays -1 when there is no stored site text; that text is then stored, so later
			// downloads are compared with it.
			double match = -1.;

			if (oldText != null) {
				match = Compare2.matchPercent(newText, oldText);
				x.lastMatchNumber = match;
			} else {
				x.setSiteText(newText);
			}

			int hashCode = newText.hashCode();

		
			if (oldHash == 42) {
				x.putHash(hashCode);
				x.setUpdatedFalse();
			}

			// A mode change from the preferences dialog sets textModeChange to 1. The new text
			// then becomes the baseline for text, hash and old view text without flagging an
			// update, and the flag is cleared.
			if (x.textModeChange == 1) {
				x.setSiteText(newText);
				x.putHash(hashCode);
				x.setUpdatedFalse();
				x.viewDataTextOld = newText;
				x.textModeChange = 0;
			} else if (oldHash != hashCode) {

				// A changed hash flags an update only when match is at least matchRate: match 0.08
				// against matchRate 0.05 flags it, while 0.03 only stores the new hash. In that
				// second case the site text is kept, so the next download is still compared with
				// the older text.
				if (match >= x.matchRate) {
					x.updateTime();
					x.putHash(hashCode);
					x.setUpdatedTrue();
					x.isReadByUserSetFalse();
					x.setSiteText(newText);
				} else {
					x.putHash(hashCode);
					x.setUpdatedFalse();

				}

			} else if (oldHash == hashCode) {

				x.putHash(hashCode);
				x.setUpdatedFalse();
			}
		}
	}


	/**
	 * Rebuilds every row from the node list; isResume is passed on to nodeIOHandlerRead to force a
	 * reload from storage.
	 */
	public void listSites(boolean isResume) {
		data.clear();
		nodeList = nodeIOHandlerRead(isResume);
		if (nodeList != null) {
			for (int i = 0; i < (nodeList.size()); i++) {

				Node x = nodeList.get(i);
				String title_text;
				String date_text;
				// An unread node keeps the "Update found!" title until the user marks it read. The
				// updated flag is cleared here, in memory only, and reaches storage with the next
				// nodeIOHandlerWrite of this list.
				if (!x.isReadByUser()) {
					x.setUpdatedFalse();
					title_text = "Update found!\n" + x.getName();
					date_text = x.getUrl()
							+ "\nAn update was last found: "
							+ x.getStringHumanTime();
				} else {
					if (x.isUpdated()) {
						x.setUpdatedFalse();
						title_text = "Update found!\n" + x.getName();
						date_text = x.getUrl() + "\nAn update was last found: "
								+ x.getStringHumanTime();
					} else {
						title_text = x.getName();
						date_text = x.getUrl() + "\nAn update was last found: "
								+ x.getStringHumanTime();
					}
				}

				Map<String, String> datum = new HashMap<String, String>(2);
				datum.put("titleBig", title_text);
				datum.put("titleSmall", date_text);

				data.add(datum);
			}
			globalListIsEmpty = false;
			listAdapter.notifyDataSetChanged();
		}
		// An empty list gets one placeholder row and sets globalListIsEmpty, which changes what a
		// tap on that row does.
		if (nodeList.isEmpty()) {
			globalListIsEmpty = true;
			Map<String, String> datum = new HashMap<String, String>(2);
			datum.put("titleBig", "Empty!");
			datum.put("titleSmall", "Add a web page to monitor for updates.");
			data.add(datum);
			listAdapter.notifyDataSetChanged();


		}

	}

	private void initializeControls() {

		im = (ImageView) findViewById(R.id.imageViewHack);
		progressBar = (ProgressBar) findViewById(R.id.progressBarNew);
		progressBar.setVisibility(ProgressBar.GONE);
		listView = (ListView) findViewById(R.id.list2);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// Ties the floating add button to the list's scrolling.
		fab.attachToListView(listView);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddClick();

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				onListItemClick(position);
			}
		});
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Swiping refreshes every node without forcing, so the swipe is ignored while a
				// download is running.
				onActionBarRefreshClick("-1", false);
			}
		});
	}

	private void onAddClick() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Add a new web page");
		alert.setMessage("Write or paste in a link.\nYou can also 'share' a web page to this app from your browser.");

		final EditText inputURL = new EditText(this);

		// The field starts with an example URL that the user edits. The trimmed text goes to
		// addNewSite, which rejects what MakeURL marks invalid.
		inputURL.setHint("http://www.example.com/");
		inputURL.setText("http://www.example.com/");
		inputURL.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		alert.setView(inputURL);

		alert.setPositiveButton("Add",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						String input = inputURL.getText().toString().trim();
						try {

							addNewSite(input);

						} catch (IOException e) {
							System.err.println(e);
						}
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alert.show();
	}

	private void onListItemClick(final int position) {
		if (globalListIsEmpty == true) {
			onAddClick();
		} else {
			// Reloads the cached list so the menu acts on the same Node object that later writes
			// store.
			nodeList = nodeIOHandlerRead(false);
			// Bail out if the position no longer exists in the list
			try{
			nodeList.get(position);
			}
			catch (Exception e2){
				return;
			}
			final Node x = nodeList.get(position);
			final String name = x.getName();

			final CharSequence[] items = { "Open in browser", "Mark as read","Update now", "Update preferences",
					"View data and changes", "Rename", "Delete" };

			BitmapDrawable d = null;
			// Only a node with stored favicon bytes gets a dialog icon; otherwise the drawable
			// stays null and the dialog shows no icon.
			if (x.nodeHasIcon()) {

				Bitmap preFavicon = BitmapFactory.decodeByteArray(x.favIconByte,0, x.favIconByte.length);
				d = new BitmapDrawable(this.getResources(), preFavicon);

			}


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(name);
			builder.setIcon(d);

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The list as it was when the menu was built; the rename, delete and view
					// actions act on it.
					final List<Node> nl = nodeList;


					// which is the index into items: 0 open, 1 mark read, 2 update, 3 preferences,
					// 4 view, 5 rename, 6 delete.
					if (which == 0) {

						String urlToOpen = x.getUrl().toString();
						x.isReadByUserSetTrue();
						x.setUpdatedFalse();
						String title_text = x.getName();
						String date_text = x.getUrl()
								+ "\nAn update was last found "
								+ x.getStringHumanTime();
						Map<String, String> positionDatum = new HashMap<String, String>(2);
						positionDatum.put("titleBig", title_text);
						positionDatum.put("titleSmall", date_text);

						// Only this row is replaced, without a full listSites rebuild; the same
						// swap in options 1 and 5 relies on rows and nodes sharing positions.
						data.remove(position);
						data.add(position, positionDatum);

						listAdapter.notifyDataSetChanged();
						nodeIOHandlerWrite(nodeList);
						openWebPage(urlToOpen);
					}

					if (which == 1) {
						x.isReadByUserSetTrue();
						x.setUpdatedFalse();
						String title_text = x.getName();
						String date_text = x.getUrl()
								+ "\nAn update was last found "
								+ x.getStringHumanTime();
						Map<String, String> positionDatum = new HashMap<String, String>(2);
						positionDatum.put("titleBig", title_text);
						positionDatum.put("titleSmall", date_text);

						data.remove(position);
						data.add(position, positionDatum);

						listAdapter.notifyDataSetChanged();
						nodeIOHandlerWrite(nodeList);
					}

					if (which == 2) {

						// Downloads just this node and is not forced, so it is skipped while
						// another download is running.
						String indexToDownload = Integer.toString(position);
						onActionBarRefreshClick(indexToDownload, false);

					}

					if (which == 3) {
						setMatchRateDialog(position);
					}

					if (which == 4) {
						viewData(position, x, nl, name);
					}
					if (which == 5) {

						RenameDialog(position, x, nl, name);
					}
					if (which == 6) {
						DeleteConfirmDialog(position, x, nl, name);

					}


				}
			});
			builder.show();
		}
	}

	/**
	 * Passes the node's position and name to the viewData activity. modeIsText is set only for
	 * text modes 0 and 1; any other mode leaves it out.
	 */
	public void viewData(int position, Node x, List<Node> nl, String name) {

		Intent intent = new Intent(this, viewData.class);
		intent.putExtra("name", name);
		intent.putExtra("position", position);

		if (x.getTextMode() == 0) {

			intent.putExtra("modeIsText", false);
		} else if (x.getTextMode() == 1) {

			intent.putExtra("modeIsText", true);

		}
		startActivity(intent);
		return;
	}

	/**
	 * Saves the trimmed new name on the node, swaps its row, writes nl and then rebuilds all rows
	 * with listSites.
	 */
	public void RenameDialog(int position, Node x, List<Node> nl, String name) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename web page");

		final EditText inputName = new EditText(this);
		inputName.setText(name);
		inputName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		inputName.setPadding(16, 16, 16, 16);
		alert.setView(inputName);

		alert.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						String input = inputName.getText().toString().trim();
						x.putName(input);

						String title_text = x.getName();
						String date_text = x.getUrl()
								+ "\nAn update was last found "
								+ x.getStringHumanTime();
						Map<String, String> positionDatum = new HashMap<String, String>(
								2);

						positionDatum.put("titleBig", title_text);
						positionDatum.put("titleSmall", date_text);

						data.remove(position);
						data.add(position, positionDatum);


						listAdapter.notifyDataSetChanged();

						nodeIOHandlerWrite(nl);
						listSites(false);
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.show();
	}


	/**
	 * Opens the text mode and ignore rate dialog for one node. The radio buttons are set after
	 * show() from the node's current values.
	 */
	public void setMatchRateDialog(final int position) {
		nodeList = nodeIOHandlerRead(false);
		final Node x = nodeList.get(position);
		globalPositionHack = position;
		LayoutInflater inflater = this.getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.update_picker, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(x.getName() + " preferences")

		.setView(dialogView).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RadioButton mode1Text = (RadioButton) dialogView
								.findViewById(R.id.radioModeText);
						RadioButton mode1HTML = (RadioButton) dialogView
								.findViewById(R.id.radioModeHTML);
						RadioButton n = (RadioButton) dialogView
								.findViewById(R.id.radioButtonNever);
						RadioButton t = (RadioButton) dialogView
								.findViewById(R.id.radioButtonTiny);
						RadioButton s = (RadioButton) dialogView
								.findViewById(R.id.radioButtonSmall);
						RadioButton m = (RadioButton) dialogView
								.findViewById(R.id.radioButtonMedium);
						RadioButton c = (RadioButton) dialogView
								.findViewById(R.id.radioButtonCustom);

						boolean mode1TextBool = mode1Text.isChecked();

						boolean nBool = n.isChecked();
						boolean tBool = t.isChecked();
						boolean sBool = s.isChecked();
						boolean mBool = m.isChecked();
						c.isChecked();
						nodeList = nodeIOHandlerRead(false);
						// Fetches the node again by position, so the change lands on the cached
						// list that nodeIOHandlerWrite then stores.
						final Node y = nodeList.get(position);

						// Exactly one of these two mode branches runs on every OK. Each one sets
						// textModeChange and starts a forced download of this node, so the next
						// download rebuilds its baseline even if the mode is unchanged.
						if (mode1TextBool == false) {

							y.setTextMode(0);
							y.textModeChange = 1;
							nodeIOHandlerWrite(nodeList);
							String indexToDownload = Integer.toString(position);
							onActionBarRefreshClick(indexToDownload, true);

						}
						
						if (mode1TextBool) {

							y.setTextMode(1);
							y.textModeChange = 1;
							nodeIOHandlerWrite(nodeList);
							String indexToDownload = Integer.toString(position);
							onActionBarRefreshClick(indexToDownload, true);

						}

						// Preset rates are stored here. The Custom button's state is read but not
						// used: a custom rate is saved only by the OK of customIgnoreRatePicker's
						// own dialog.
						if (nBool) {
							y.matchRate = -1.0;
							nodeIOHandlerWrite(nodeList);

						}
						if (tBool) {
							y.matchRate = 0.01;
							nodeIOHandlerWrite(nodeList);

						}
						if (sBool) {
							y.matchRate = 0.05;
							nodeIOHandlerWrite(nodeList);

						}
						if (mBool) {
							y.matchRate = 0.1;
							nodeIOHandlerWrite(nodeList);

						}

					}
				});

		builder.show();

		// Exact double comparisons: -1 and 0 both select Never, and any other value, such as a
		// custom 0.0501, selects Custom.
		if (x.matchRate == -1) {

			RadioButton n = (RadioButton) dialogView
					.findViewById(R.id.radioButtonNever);
			n.setChecked(true);

		} else if (x.matchRate == 0) {
			RadioButton n = (RadioButton) dialogView
					.findViewById(R.id.radioButtonNever);
			n.setChecked(true);

		} else if (x.matchRate == 0.01) {

			RadioButton t = (RadioButton) dialogView
					.findViewById(R.id.radioButtonTiny);
			t.setChecked(true);
		} else if (x.matchRate == 0.05) {

			RadioButton s = (RadioButton) dialogView
					.findViewById(R.id.radioButtonSmall);
			s.setChecked(true);
		} else if (x.matchRate == 0.1) {

			RadioButton m = (RadioButton) dialogView
					.findViewById(R.id.radioButtonMedium);
			m.setChecked(true);
		} else {

			RadioButton c = (RadioButton) dialogView
					.findViewById(R.id.radioButtonCustom);
			c.setChecked(true);
		}

		if (x.getTextMode() == 0) {

			RadioButton html = (RadioButton) dialogView
					.findViewById(R.id.radioModeHTML);
			html.setChecked(true);

		} else if (x.getTextMode() == 1) {

			RadioButton text = (RadioButton) dialogView
					.findViewById(R.id.radioModeText);
			text.setChecked(true);
		}

	}

	/**
	 * Works on the node at globalPositionHack, so it depends on setMatchRateDialog having set that
	 * position first.
	 */
	public void customIgnoreRatePicker(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		if (!checked) {
			Log.e("Error!",
					"customIgnoreRatePicker called on non checked view! returning...");

		} else {
			nodeList = nodeIOHandlerRead(false);
			final Node x = nodeList.get(globalPositionHack);
			final NumberPicker numberPicker;
			// Turns the stored rate back into a whole percent by truncation. For example, 0.0501
			// gives 5; -1 gives -100, which is shown as 0, the picker's lowest value.
			int pickerPos = (int) (x.matchRate * 100.0);

			if (pickerPos == -100) {
				pickerPos = 0;
			}

			numberPicker = new NumberPicker(this);
			numberPicker.setMaxValue(99);
			numberPicker.setMinValue(0);
			numberPicker.setValue(pickerPos);
			numberPicker.setWrapSelectorWheel(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Custom ignore rate");
			builder.setMessage("Updates smaller than the selected percentage will be ignored.");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nodeList = nodeIOHandlerRead(false);
							Node x = nodeList.get(globalPositionHack);
							double pickedPercent = numberPicker.getValue();
							if (pickedPercent == 0) {
								// A pick of 0 is stored as -1, the same value the Never button
								// stores.
								x.matchRate = -1.0000;
							}
							else {
								// Adding 0.0001 keeps the truncation to pickerPos above from dropping a point.
								// For example, picking 29 gives 0.29, and 0.29 * 100.0 is
								// 28.999999999999996, which truncates to 28. The same nudge means
								// a custom value like 0.0501 never equals a preset rate, so it
								// reopens as Custom.
								x.matchRate = pickedPercent / 100.0 + 0.0001;
							}
							nodeIOHandlerWrite(nodeList);

						}
					});
			AlertDialog dialog = builder.create();
			dialog.setView(numberPicker);
			dialog.show();

		}

	}

	public void openWebPage(String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// Starts the viewer only when some app can handle the URL; otherwise nothing happens.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	private void DeleteConfirmDialog(final int position, final Node node,final List<Node> nl, String name) {

		new AlertDialog.Builder(this)
				.setTitle("Delete " + name)
				.setMessage(
						"Are you sure you want to stop monitoring this web page?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								realDelete(position, node, nl);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setIcon(R.drawable.ic_action_warning).show();

	}

	/**
	 * The toast is built before the removal because it reads the node at position. nl is the list
	 * captured when the row menu opened, and it is written and redrawn after the node is removed.
	 */
	private void realDelete(int position, Node node, List<Node> nl) {
		Toast.makeText(this,
				nl.get(position).getUrl() + " was deleted.",
				Toast.LENGTH_LONG).show();
		nl.remove(position);
		nodeIOHandlerWrite(nl);
		listSites(false);
	}

	/**
	 * A missing task throws inside the try, and the exception is ignored, so shouldUpdate stays
	 * true. A running task blocks a new download unless forceUpdate is true, and in that case a
	 * second task is started. Only the first task argument is read.
	 */
	private void onActionBarRefreshClick(String indexToDown,boolean forceUpdate) {
		boolean shouldUpdate = true;
		try {
			if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
				if (forceUpdate == true) {
					shouldUpdate = true;
				} else {
					shouldUpdate = false;
				}
			}
		} catch (Exception e) {

		}
		if (shouldUpdate) {
			downloadTask = new DownloadWebPageTask();
			String taskArgs[] = { indexToDown, "true" };
			downloadTask.execute(taskArgs);

		}
	}

	/**
	 * Marks every node read and not updated, stores the list, and redraws so no row keeps the
	 * "Update found!" title.
	 */
	private void markAllAsRead() {
		nodeList = nodeIOHandlerRead(false);
		for (int i = 0; i < nodeList.size(); i++) {
			Node x = nodeList.get(i);
			x.isReadByUserSetTrue();
			x.setUpdatedFalse();
		}
		nodeIOHandlerWrite(nodeList);
		listSites(false);
	}

	/**
	 * Static, so the system can create it without an activity. After boot it calls
	 * AlarmStuff.initAlarmService with false and 0.
	 */
	public static class BootReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				AlarmStuff.initAlarmService(context, false, 0);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		final Intent helpIntent = new Intent(this, Help2.class);
		final Intent settingIntent = new Intent(this, SettingsActivity.class);

		switch (id) {
		case R.id.refresh:
			onActionBarRefreshClick("-1",false);
			break;
		case R.id.action_settings:
			// Starts settings and help with a scene transition from the hidden image view, using
			// the transition names trans_pref and trans_help.
			ActivityOptionsCompat options = ActivityOptionsCompat
					.makeSceneTransitionAnimation(this, im, "trans_pref");
			ActivityCompat.startActivity(this, settingIntent,
					options.toBundle());
			break;

		case R.id.mark_all_as_read:
			markAllAsRead();

			break;
		case R.id.help:
			ActivityOptionsCompat options2 = ActivityOptionsCompat
					.makeSceneTransitionAnimation(this, im, "trans_help");
			ActivityCompat.startActivity(this, helpIntent, options2.toBundle());
			break;
		default:
			// Items not handled here go to the superclass; the handled ones return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my, menu);
		menu.findItem(R.id.help);
		return true;
	}
}
