/*
 * Robolectric tests that run the home screen against a live backend and chat server. setUp waits
 * up to 20 seconds for the application's start thread to store the config url. Tests share the
 * default SharedPreferences and the static XmppTool connection. tearDown clears that connection
 * and puts back the default uncaught-exception handler, which the crash test needs the app to have
 * replaced. The helpers click, next and waitFor idle the main looper so dialog callbacks and
 * posted starts run before assertions; waitFor also sleeps between polls so background threads can
 * progress.
 */
package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvoria.MyFishing.activity.DiaryActivity;
import com.norvoria.MyFishing.activity.DirectoryActivity;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.activity.InformationActivity;
import com.norvoria.MyFishing.activity.PhotoActivity;
import com.norvoria.MyFishing.activity.SettingsActivity;
import com.norvoria.MyFishing.client.ChatRoomTest;
import com.norvoria.MyFishing.client.FriendListActivity;
import com.norvoria.MyFishing.client.FriendListTest;
import com.norvoria.MyFishing.client.util.URLCollection;
import com.norvoria.MyFishing.client.util.XMPPParser;
import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Home screen against the running backend (backend/start): first-start account, chat login on a
 * later start, crash report, home buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Default preferences of the test application, where the tests read and seed url, name, jid,
	 * password, chatRoom and isFirst.
	 */
	private SharedPreferences sp;
	private Thread.UncaughtExceptionHandler savedHandler;

	@Before
	public void setUp() throws Exception {
		// Saved before any activity starts, so tearDown can undo whatever handler the app
		// installs.
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// FishingApplication's start thread (chat connection, then config.xml) ends storing the url
		waitFor(() -> !sp.getString("url", "").isEmpty());
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
		XmppTool.setConnection(null);
	}

	@Test
	public void firstStartCreatesAccountThenLaterStartLogsInToChat() throws Exception {
		// the config url is where ContentInfor and XMLParser read it
		assertTrue(sp.getString("url", "").startsWith("http://"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// an empty name asks again
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		// Confirming with empty text raises a new dialog instead of keeping the first one open.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(prompt, again);
		assertTrue(again.isShowing());
		// The nanoTime suffix modulo a million keeps the name short yet unlikely to clash with
		// other accounts on the backend.
		final String name = "Home" + System.nanoTime() % 1000000;
		((EditText) shadowOf(again).getView()).setText(name);
		click(again, DialogInterface.BUTTON_POSITIVE);
		final TextView screenName = (TextView) main.findViewById(R.id.screen_name);
		// Account creation runs in the background; the name reaches the screen only once it is
		// done.
		waitFor(() -> name.equals(screenName.getText().toString()));
		String jid = sp.getString("jid", "");
		assertTrue(jid, jid.endsWith("@chat.example"));
		assertFalse(sp.getString("password", "").isEmpty());
		// The user id is the jid's local part before the @; the backend's find-by-id answer must
		// carry the chosen name.
		String id = jid.substring(0, jid.indexOf("@"));
		HashMap<String, String> user = XMPPParser.parseUser(XMPPService.httpGet(URLCollection.FIND_USER_BY_ID + id));
		assertEquals(name, user.get("username"));
		// the first session logs in to chat and joins a room it is invited to
		waitFor(() -> String.valueOf(XmppTool.getConnection().getUser()).startsWith(jid + "/"));
		// A second account logs in on its own connection to create a room and invite this user;
		// the app records joined rooms in the chatRoom preference.
		HashMap<String, String> friendAccount = XMLParser.parseAccountWithMode(1, "Friend", null);
		XMPPConnection friendCon = FriendListTest.login(friendAccount);
		String room = "home" + System.nanoTime();
		MultiUserChat muc = new MultiUserChat(friendCon, room + "@fishing.chat.example");
		muc.create(friendCon.getUser());
		// Submitting a blank form accepts the room's default configuration so the room becomes
		// usable.
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		muc.invite(jid, "come");
		waitFor(() -> sp.getString("chatRoom", "").contains(room));
		// the friend list on screen, a friend added meanwhile writes: a notification, his row
		// marked, and his chat shows the message
		main.findViewById(R.id.bbs_button).performClick();
		// Confirms the tip the BBS button shows before the friend list starts.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ActivityController<FriendListActivity> list = Robolectric.buildActivity(FriendListActivity.class, next(main)).setup();
		ChatRoomTest.onTop(FriendListActivity.class);
		final String friend = friendAccount.get("jid");
		// Adding the friend to this user's roster while the list is showing must produce exactly
		// one friend row.
		XmppTool.getConnection().getRoster().createEntry(friend, "Friend", null);
		waitFor(() -> FriendListTest.friendRows(list.get()) == 1);
		friendCon.getChatManager().createChat(jid, null).sendMessage("welcome");
		ChatRoomTest.awaitNotification("welcome");
		// Row 1 is the friend's row; its status view becomes visible once his message arrives.
		assertEquals(View.VISIBLE, FriendListTest.row(list.get(), 1).findViewById(R.id.status).getVisibility());
		assertEquals("IN", ChatRoomTest.awaitRow(ChatRoomTest.openRow(list, 1).get(), "welcome").getFrom());
		friendCon.disconnect();

		// next start: the application logs in with the stored account, reads the roster with the
		// names from the backend, and shows no prompt
		XmppTool.setConnection(null);
		// Clearing the connection and the dialogs, then calling onCreate again, acts as a fresh
		// start that uses the stored jid and password.
		ShadowAlertDialog.reset();
		final FishingApplication application = (FishingApplication) RuntimeEnvironment.getApplication();
		application.onCreate();
		// Waits until the roster is loaded with the friend's username fetched from the backend.
		waitFor(() -> application.getFriends().containsKey(friend));
		assertEquals("Friend", application.getFriends().get(friend).getUsername());
		XMPPConnection connection = XmppTool.getConnection();
		assertTrue(connection.getUser(), connection.getUser().startsWith(jid + "/"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The name is stored, so no prompt is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(name, ((TextView) main.findViewById(R.id.screen_name)).getText().toString());
	}

	@Test
	public void crashReportShownOnceOnNextStart() throws Exception {
		// A stored name keeps the first-start prompt away, so the only dialog can be the crash
		// report.
		sp.edit().putString("name", "Tester").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The exception escapes a plain thread and goes to the default uncaught-exception handler;
		// join makes sure it has run before the next start.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("home test crash");
		});
		worker.start();
		worker.join();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(report.isShowing());
		assertTrue(shadowOf(report).getMessage().toString().contains("home test crash"));
		// After one showing, the report is cleared: a third start shows no dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		sp.edit().putString("name", "Angler").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each button's started intent is checked for its target class and the extra it forwards.
		assertEquals("Angler", started(main, R.id.diary_button, DiaryActivity.class).getStringExtra("screen_name"));
		assertEquals("Angler",
				started(main, R.id.view_button, FishingListViewActivity.class).getStringExtra("screen_name"));
		assertEquals("main", started(main, R.id.photo_button, PhotoActivity.class).getStringExtra("which"));
		assertEquals("Angler", started(main, R.id.settings_button, SettingsActivity.class).getStringExtra("name"));
		started(main, R.id.catalogue_button, DirectoryActivity.class);
		started(main, R.id.star_button, InformationActivity.class);

		// BBS: the tip shows until it is ticked and confirmed; the friend list opens either way
		main.findViewById(R.id.bbs_button).performClick();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		click(tip, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FriendListActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.bbs_button).performClick();
		AlertDialog tip2 = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(tip, tip2);
		// Ticking the check box before confirming stores isFirst=false; after that the button
		// starts the list without a new dialog, so the latest dialog is still tip2.
		shadowOf(tip2).getView().findViewById(R.id.check).performClick();
		click(tip2, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FriendListActivity.class.getName(), next(main).getComponent().getClassName());
		assertFalse(sp.getBoolean("isFirst", true));
		started(main, R.id.bbs_button, FriendListActivity.class);
		assertSame(tip2, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutNetworkOnlyOfflineScreensOpenAndFreeLimitHolds() throws Exception {
		sp.edit().putString("name", "Angler").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no active network, the four online screens show a fixed notice and start nothing,
		// while the diary still opens.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.settings_button, R.id.catalogue_button, R.id.star_button, R.id.bbs_button }) {
			ShadowAlertDialog.reset();
			main.findViewById(id).performClick();
			assertNull(next(main));
			assertEquals("请连接网络!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		started(main, R.id.diary_button, DiaryActivity.class);

		// the free version keeps at most 10 catch records: the 11th shows the notice instead
		SQLiteDatabase db = new DBDataHandler(main, "Diary.db").getWritableDatabase();
		// Ten rows holding only a title fill the limit; the photo button then shows a dialog and
		// starts nothing.
		for (int i = 0; i < 10; i++) {
			db.execSQL("insert into hunt(title) values(?)", new Object[] { "fish " + i });
		}
		db.close();
		ShadowAlertDialog.reset();
		main.findViewById(R.id.photo_button).performClick();
		assertNull(next(main));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Clicks, idles, and fails unless an activity of exactly the given class was started; returns
	 * that intent for extra checks.
	 */
	private static Intent started(Activity from, int button, Class<?> screen) {
		from.findViewById(button).performClick();
		Intent intent = next(from);
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Idling first runs click work posted to the main looper; the result is null when nothing
	 * started, and each call consumes the intent it returns.
	 */
	private static Intent next(Activity from) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Idles after the click so the dialog's listener and any dialog or start it posts have run.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the condition, idling the main looper and sleeping 50 ms between tries, for up to 20
	 * seconds. A condition true on the first call returns at once, and it fails with "timed out"
	 * only on a false result past the deadline.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
