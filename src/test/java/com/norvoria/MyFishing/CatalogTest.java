/*
 * Drives the catalogue and information screens through Robolectric against a live HTTP backend,
 * and checks that what their lists show matches the backend's XML, which is read separately over
 * HTTP. backendList parses that XML into groups of {url, text} pairs. texts reduces those groups
 * to the texts expected for a search query, and shown reads the same shape back from an
 * ExpandableListView's adapter, so the two can be compared with equals. waitFor idles the main
 * looper and polls, because list contents arrive after the activity is set up. Every backend read
 * goes through baseUrl, so the application's stored url config must exist first.
 */
package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvoria.MyFishing.activity.DirectoryActivity;
import com.norvoria.MyFishing.activity.InformationActivity;
import com.norvoria.MyFishing.infor.ContentInfor;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Catalogue and information lists against the running backend (backend/start).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/**
	 * Goes from the main screen's catalogue button to DirectoryActivity, then checks the full
	 * list, a search filter, the clear icon and a sponsor tap against the backend's catalogue XML.
	 */
	@Test
	public void catalogueShowsBackendGroupsFiltersAndOpensSponsor() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.catalogue_button).performClick();
		// Robolectric starts no activity by itself: the intent is captured here and the next
		// activity is built from it by hand.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DirectoryActivity.class.getName(), next.getComponent().getClassName());
		DirectoryActivity dir = Robolectric.buildActivity(DirectoryActivity.class, next).setup().get();
		final ExpandableListView list = (ExpandableListView) dir.findViewById(R.id.directory_listview);
		// The list is empty right after setup, so the comparison waits until at least one group
		// has arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		List<List<String[]>> backend = backendList(PConstant.URL_CATALOG);
		assertEquals(backend.size(), list.getExpandableListAdapter().getGroupCount());
		// With an empty query, texts keeps every item and every group, so this checks the whole
		// catalogue in order.
		assertEquals(texts(backend, ""), shown(list));
		// every group shows expanded
		assertTrue(list.isGroupExpanded(backend.size() - 1));

		// a sponsor's text typed in other case keeps only the groups with a match
		String query = "";
		// Ends with the upper-cased text of the last non-empty item across all groups. The query
		// then differs in case from the stored text and still matches at least that item.
		for (List<String> texts : texts(backend, "")) {
			for (String text : texts) {
				query = text.isEmpty() ? query : text.toUpperCase();
			}
		}
		EditText search = (EditText) dir.findViewById(R.id.directory_search);
		search.setText(query);
		// Only groups with at least one case-insensitive match are expected here; unlike the
		// unfiltered list, groups without one are dropped.
		List<List<String>> filtered = texts(backend, query);
		assertEquals(filtered, shown(list));
		// Index 2 of getCompoundDrawables is the right-hand drawable, where a non-empty search
		// shows its clear icon.
		assertNotNull(search.getCompoundDrawables()[2]);

		// the clear icon at the right edge restores the whole catalogue
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 5, 5, 0));
		// Only a single ACTION_UP, five pixels inside the right edge, was sent, and that alone is
		// expected to empty the field and remove the icon.
		assertEquals("", search.getText().toString());
		assertEquals(texts(backend, ""), shown(list));
		assertNull(search.getCompoundDrawables()[2]);

		// tapping a sponsor that has an address opens it
		int[] at = firstWithUrl(backend);
		// Turns the child's packed {group, child} position into a flat row position that counts
		// group headers, so performItemClick addresses the right row.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, flat);
		Intent view = shadowOf(dir).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Catalogue urls are used exactly as the XML gives them, with no base put in front.
		assertEquals(backend.get(at[0]).get(at[1])[0], view.getDataString());
	}

	/**
	 * Clicks each information tab in turn and checks its list against the matching backend path,
	 * then opens an item from the last tab.
	 */
	@Test
	public void informationShowsEachListAndOpensItem() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.star_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class, next).setup().get();
		final ExpandableListView list = (ExpandableListView) info.findViewById(R.id.information_listview);
		// tabs and paths are parallel: the tab at index i shows the list at paths[i].
		int[] tabs = { R.id.information_fishing, R.id.information_sea, R.id.information_river,
				R.id.information_market };
		String[] paths = { PConstant.URL_FISHING, PConstant.URL_SEA, PConstant.URL_RIVER, PConstant.URL_MARKET };
		List<List<String[]>> backend = null;
		for (int i = 0; i < tabs.length; i++) {
			info.findViewById(tabs[i]).performClick();
			backend = backendList(paths[i]);
			// The wait compares whole contents instead of a group count, because the previous
			// tab's groups are still showing when the next tab is clicked.
			final List<List<String>> expected = texts(backend, "");
			assertFalse(expected.isEmpty());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return expected.equals(shown(list));
				}
			});
			// The tab whose list is on show is expected to be disabled.
			assertFalse(info.findViewById(tabs[i]).isEnabled());
		}
		// an item's address is relative to the config url
		int[] at = firstWithUrl(backend);
		// backend now holds the last tab's list, which is still on screen, so positions found in
		// it match the rows.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, flat);
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Information urls are relative: the expected address is the stored base followed by the
		// item's url, and the adapter's ContentInfor child must hold that same absolute url.
		assertEquals(baseUrl() + backend.get(at[0]).get(at[1])[0], view.getDataString());
		assertEquals(view.getDataString(),
				((ContentInfor) list.getExpandableListAdapter().getChild(at[0], at[1])).getURL());
	}

	/**
	 * Points the stored base at a path without lists, then checks that parseCatalog fails both
	 * through its return value and through a message to the parser's handler.
	 */
	@Test
	public void catalogFailureReachesHandlerAndGivesNull() throws Exception {
		// the applications' own config loads (this test's and any earlier one's) end first, then a
		// base without lists is stored
		waitFor(new Callable<Boolean>() {
			// Succeeds only once no thread has a frame in FishingApplication and the url
			// preference exists, so the url written below is not replaced by a load still running.
			public Boolean call() {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().startsWith(FishingApplication.class.getName())) {
							return false;
						}
					}
				}
				return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
						.contains("url");
			}
		});
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("url", "http://fishing.example/no-such-path/").commit();
		final List<Integer> got = new ArrayList<Integer>();
		// The handler runs on the main looper, so its messages only arrive when that looper is
		// idled. The callback records each msg.what and returns true to consume the message.
		XMLParser.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				got.add(msg.what);
				return true;
			}
		}));
		// The result must be null, and after idling exactly one message, CATALOG_FAILED, must have
		// been recorded.
		assertNull(XMLParser.parseCatalog());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(XMLParser.CATALOG_FAILED), got);
		// Clears the static handler so that later parser calls do not post into this test's list.
		XMLParser.setHandler(null);
	}

	@Test
	public void accountAndUploadFailuresGiveNull() throws Exception {
		// refused create, edit without a stored account, edit of an unknown account
		assertNull(XMLParser.parseAccountWithMode(1, "", null));
		assertNull(XMLParser.parseAccountWithMode(2, "Name", null));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("jid", "nosuchaccount1@chat.example").commit();
		assertNull(XMLParser.parseAccountWithMode(2, "Name", null));
		// a photo that is not there uploads nothing; one that is comes back under the photo prefix
		assertNull(XMLParser.parseUpload(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.jpg")
				.getPath()));
		// The written bytes are fetched back from the returned url and compared, so the upload
		// must keep the file's content byte for byte.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catch.jpg");
		byte[] bytes = "catalog-test-photo".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(bytes);
		out.close();
		String url = XMLParser.parseUpload(photo.getPath());
		assertTrue(url, url.startsWith("http://photos.example/system/images/photo/"));
		assertEquals(new String(bytes, "UTF-8"), get(url));
	}

	/**
	 * Writes the name with a synchronous commit before the activity is built, so the name is
	 * already stored when MainActivity sets up.
	 */
	private MainActivity startMain() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", "Tester").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Fails the test when no config url is stored yet, instead of sending requests to an empty
	 * base.
	 */
	private static String baseUrl() {
		String url = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("url", "");
		assertFalse(url.isEmpty());
		return url;
	}

	/** Groups of {url, text} pairs, read straight from the backend's XML. */
	private static List<List<String[]>> backendList(String path) throws Exception {
		// Parses with regexes, not an XML parser. Group bodies match lazily with DOTALL so they
		// can span lines, item text must contain no tags, and entities are not decoded. An item
		// without a url attribute gets null in slot 0, e.g. <item>Pier</item> gives {null,
		// "Pier"}.
		String xml = get(baseUrl() + path);
		List<List<String[]>> groups = new ArrayList<List<String[]>>();
		Matcher g = Pattern.compile("<group[^>]*>(.*?)</group>", Pattern.DOTALL).matcher(xml);
		while (g.find()) {
			List<String[]> items = new ArrayList<String[]>();
			Matcher m = Pattern.compile("<item([^>]*)>([^<]*)</item>").matcher(g.group(1));
			while (m.find()) {
				Matcher url = Pattern.compile("url=\"([^\"]*)\"").matcher(m.group(1));
				items.add(new String[] { url.find() ? url.group(1) : null, m.group(2) });
			}
			groups.add(items);
		}
		return groups;
	}

	/** The texts per group that contain query (any case); groups left empty are dropped. */
	private static List<List<String>> texts(List<List<String[]>> groups, String query) {
		// Lower-cases both sides before matching. Example: groups [["Ab"], []] give [["Ab"], []]
		// for "" but [["Ab"]] for "a", since an empty group is kept only when the query is empty.
		List<List<String>> result = new ArrayList<List<String>>();
		for (List<String[]> group : groups) {
			List<String> texts = new ArrayList<String>();
			for (String[] item : group) {
				if (item[1].toLowerCase().contains(query.toLowerCase())) {
					texts.add(item[1]);
				}
			}
			if (query.isEmpty() || !texts.isEmpty()) {
				result.add(texts);
			}
		}
		return result;
	}

	/**
	 * Walks groups, then items, in order and returns {group, child} for the first item whose url
	 * is neither null nor empty; it throws when no item has one.
	 */
	private static int[] firstWithUrl(List<List<String[]>> groups) {
		for (int i = 0; i < groups.size(); i++) {
			for (int j = 0; j < groups.get(i).size(); j++) {
				String url = groups.get(i).get(j)[0];
				if (url != null && !url.isEmpty()) {
					return new int[] { i, j };
				}
			}
		}
		throw new AssertionError("no item with a url");
	}

	/** What the list's rows show, per group. */
	private static List<List<String>> shown(ExpandableListView list) {
		// Builds each child row fresh by passing a null convertView and casts it to TextView, so a
		// child layout that is not a TextView fails here.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<List<String>> result = new ArrayList<List<String>>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			List<String> texts = new ArrayList<String>();
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				TextView row = (TextView) adapter.getChildView(i, j, false, null, list);
				texts.add(row.getText().toString());
			}
			result.add(texts);
		}
		return result;
	}

	/**
	 * Makes up to 300 tries 50 ms apart, about 15 seconds in all. Each try first runs queued
	 * main-looper work, so results posted to the UI are applied before the check.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Asserts status 200 before reading, so a missing resource fails the test right here; the body
	 * is copied in 1024-byte chunks and decoded as UTF-8.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
