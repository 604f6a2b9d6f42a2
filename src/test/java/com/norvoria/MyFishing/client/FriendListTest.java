package com.norvoria.MyFishing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.MainActivity;
import com.norvoria.MyFishing.client.util.URLCollection;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 12 against the running backend and chat server: the friend list from the home BBS button,
 * adding a friend by ID, friends added on the server side, pinyin order.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

	@Before
	public void freshStart() throws Exception {
		freshConnection();
	}

	@After
	public void closeConnection() {
		XmppTool.setConnection(null);
	}

	@Test
	public void addFriendByIdListsHimAndOpensTheChat() throws Exception {
		HashMap<String, String> ann = account("Ann");
		// Bob's avatar is a file that is no image, which decodes to null as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File notAnImage = File.createTempFile("face", ".png");
		Files.write(notAnImage.toPath(), "no image".getBytes());
		HashMap<String, String> bob = account("Bob", notAnImage.getPath());
		String bobJid = bob.get("jid");
		signIn(ann);
		ActivityController<FriendListActivity> list = openFriendList();
		assertEquals(0, friendRows(list.get()));

		list.get().findViewById(R.id.add).performClick();
		Intent addIntent = shadowOf(list.get()).getNextStartedActivity();
		AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class, addIntent).setup().get();
		TextView notify = (TextView) add.findViewById(R.id.notify);
		// empty ID: the dialog asks for one
		add.findViewById(R.id.add).performClick();
		AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(empty.isShowing());
		assertNotNull(shadowOf(empty).getMessage());
		// an ID nobody has: not found; the lookups run on a thread
		final AddFriendsActivity adding = add;
		final Intent[] started = new Intent[1];
		assertEquals("[]", mainThreadRequests(() -> {
			((EditText) adding.findViewById(R.id.ID)).setText("nobody" + System.nanoTime());
			adding.findViewById(R.id.add).performClick();
			await(() -> notify.length() > 0 ? true : null);
			assertEquals(adding.getString(R.string.not_find_user), notify.getText().toString());

			((EditText) adding.findViewById(R.id.ID)).setText(node(bobJid));
			adding.findViewById(R.id.add).performClick();
			return started[0] = await(() -> shadowOf(adding).getNextStartedActivity());
		}).toString());
		Intent chatIntent = started[0];
		assertEquals(ChatRoomActivity.class.getName(), chatIntent.getComponent().getClassName());
		// his avatar could not be decoded: no empty file is left to stop a later download
		assertFalse(new File(add.getFilesDir(), bobJid).exists());
		assertEquals(bobJid, chatIntent.getStringExtra("name"));
		assertNotNull(XmppTool.getConnection().getRoster().getEntry(bobJid));
		ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, chatIntent).setup().get();
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.talk_to)).getText().toString());

		chat.findViewById(R.id.back).performClick();
		list.pause().resume();
		idle();
		assertEquals(1, friendRows(list.get()));
		View row = row(list.get(), 1);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(bobJid, row.findViewById(R.id.status).getTag());
		list.get().getListView().performItemClick(row, 1, 1);
		Intent again = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(bobJid, again.getStringExtra("name"));
		assertEquals(1, again.getIntExtra("which", 0));

		// the same ID once more: already added
		add = Robolectric.buildActivity(AddFriendsActivity.class, addIntent).setup().get();
		((EditText) add.findViewById(R.id.ID)).setText(node(bobJid));
		add.findViewById(R.id.add).performClick();
		assertEquals(add.getString(R.string.add_exist),
				((TextView) add.findViewById(R.id.notify)).getText().toString());
		assertEquals(null, shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void friendsFromTheRosterAndAddedOnTheServerShowInPinyinOrder() throws Exception {
		HashMap<String, String> ann = account("Ann");
		File face = File.createTempFile("face", ".png");
		ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", face);
		final HashMap<String, String> zhang = account("张三", face.getPath());
		HashMap<String, String> amin = account("阿明");
		XMPPConnection annBefore = login(ann);
		annBefore.getRoster().createEntry(zhang.get("jid"), null, null);
		annBefore.disconnect();
		signIn(ann);
		// a list opened and closed before is not kept by the roster
		ActivityController<FriendListActivity> closed = Robolectric.buildActivity(FriendListActivity.class).setup();
		WeakReference<FriendListActivity> gone = new WeakReference<FriendListActivity>(closed.get());
		closed.pause().stop().destroy();
		closed = null;
		// Ann's friends are looked up on the login's thread, not on the main thread
		final List<ActivityController<FriendListActivity>> opened = new CopyOnWriteArrayList<ActivityController<FriendListActivity>>();
		assertEquals("[]", mainThreadRequests(() -> opened.add(openFriendList())).toString());
		final ActivityController<FriendListActivity> list = opened.get(0);
		for (int i = 0; i < 50 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(gone.get());
		assertEquals(1, friendRows(list.get()));

		// 阿明 puts Ann in his roster; the entry reaches Ann's roster and her list
		XMPPConnection aminCon = login(amin);
		aminCon.getRoster().createEntry(ann.get("jid"), "Ann", null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return friendRows(list.get()) == 2 ? true : null;
			}
		});
		aminCon.disconnect();
		assertEquals("阿明", ((TextView) row(list.get(), 1).findViewById(R.id.name)).getText().toString());
		assertEquals("张三", ((TextView) row(list.get(), 2).findViewById(R.id.name)).getText().toString());
		ImageView marker = (ImageView) row(list.get(), 1).findViewById(R.id.status);
		assertEquals(amin.get("jid"), marker.getTag());
		assertEquals(View.INVISIBLE, marker.getVisibility());
		// 张三's avatar, downloaded from the backend (a quarter of its size), is in his row
		await(new Callable<Boolean>() {
			public Boolean call() {
				return new File(app().getFilesDir(), zhang.get("jid")).length() > 0 ? true : null;
			}
		});
		ImageView avatar = (ImageView) row(list.get(), 2).findViewById(R.id.head_image);
		assertEquals(100, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void chatLoginRunsOnAThreadAndARefusedOneIsShown() throws Exception {
		signIn(account("Ann"));
		// home closed during its BBS login: no tip is put up in its gone window
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog before = ShadowDialog.getLatestDialog();
		home.get().findViewById(R.id.bbs_button).performClick();
		home.get().finish();
		home.pause().stop().destroy();
		await(() -> XmppTool.getConnection().getUser());
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(before == ShadowDialog.getLatestDialog());
		final ActivityController<FriendListActivity> list = openFriendList();
		// the chat connection drops: the add tap returns at once, logs in again, then opens
		XmppTool.setConnection(null);
		list.get().findViewById(R.id.add).performClick();
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		Intent add = await(() -> shadowOf(list.get()).getNextStartedActivity());
		assertEquals(AddFriendsActivity.class.getName(), add.getComponent().getClassName());
		assertNotNull(XmppTool.getConnection().getUser());

		// a refused login says so, and neither the add screen nor the friend list opens
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("password", "wrong").commit();
		XmppTool.setConnection(null);
		list.get().findViewById(R.id.add).performClick();
		assertEquals("请检查网络", await(() -> ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		ShadowToast.reset();
		XmppTool.setConnection(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bbs_button).performClick();
		assertEquals("请检查网络", await(() -> ShadowToast.getTextOfLatestToast()));
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void addListShowsTheFriendsAndOpensTheirChatAndAddFriends() throws Exception {
		HashMap<String, String> ann = account("Ann");
		HashMap<String, String> bob = account("Bob");
		XMPPConnection annBefore = login(ann);
		annBefore.getRoster().createEntry(bob.get("jid"), null, null);
		annBefore.disconnect();
		signIn(ann);
		openFriendList();
		AddListActivity addList = Robolectric.buildActivity(AddListActivity.class).setup().get();
		ListView friends = (ListView) addList.findViewById(R.id.friend_list_online);
		assertEquals(1, friends.getAdapter().getCount());
		View row = friends.getAdapter().getView(0, null, friends);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
		friends.performItemClick(row, 0, 0);
		Intent chat = shadowOf(addList).getNextStartedActivity();
		assertEquals(bob.get("jid"), chat.getStringExtra("name"));
		assertEquals(XmppTool.getConnection().getUser(), chat.getStringExtra("loginName"));
		addList.findViewById(R.id.add).performClick();
		assertEquals(AddFriendsActivity.class.getName(),
				shadowOf(addList).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- shared with ChatRoomTest ----

	/** The http addresses the main thread asked for while action ran: network work belongs on threads. */
	public static List<String> mainThreadRequests(Callable<?> action) throws Exception {
		final List<String> asked = new CopyOnWriteArrayList<String>();
		final ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getScheme().startsWith("http") && Looper.getMainLooper().isCurrentThread()) {
					asked.add(uri.toString());
				}
				return system.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		try {
			action.call();
		} finally {
			ProxySelector.setDefault(system);
		}
		return asked;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits for the app's start-up thread (it ends by storing the config url). A connection an
	 * earlier test left logged in or closed is dropped, as a new process would not have it.
	 */
	static void freshConnection() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app().getSharedPreferences("shared", 0).contains("url")
						|| PreferenceManager.getDefaultSharedPreferences(app()).contains("url") ? true : null;
			}
		});
		XMPPConnection con = XmppTool.getConnection();
		String stored = PreferenceManager.getDefaultSharedPreferences(app()).getString("jid", "");
		if (!con.isConnected() || con.getUser() != null && (stored.isEmpty() || !con.getUser().startsWith(stored))) {
			XmppTool.setConnection(null);
			Field field = FishingApplication.class.getDeclaredField("connection");
			field.setAccessible(true);
			field.set(app(), null);
		}
	}

	/** A new account made by the backend: jid, password and username. */
	static HashMap<String, String> account(String name) {
		return account(name, null);
	}

	static HashMap<String, String> account(String name, String avatar) {
		HashMap<String, String> account = XMLParser.parseAccountWithMode(1, name, avatar);
		assertNotNull(account);
		return account;
	}

	/** The account as the app stores it once created. */
	static void signIn(HashMap<String, String> account) {
		signIn(app(), account);
	}

	static void signIn(Context context, HashMap<String, String> account) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("jid", account.get("jid")).putString("name", account.get("username"))
				.putString("password", account.get("password")).commit();
	}

	static String node(String jid) {
		return jid.substring(0, jid.indexOf("@"));
	}

	/** Another user's own chat client. */
	public static XMPPConnection login(HashMap<String, String> account) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(URLCollection.SERVER,
				URLCollection.PORT, "chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		con.login(node(account.get("jid")), account.get("password"));
		return con;
	}

	/** Home, BBS button, the first-time tip ticked and confirmed: the friend list. */
	static ActivityController<FriendListActivity> openFriendList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Dialog before = ShadowDialog.getLatestDialog();
		long start = System.nanoTime();
		main.findViewById(R.id.bbs_button).performClick();
		// the tap returns at once (a login on the main thread slept 1.9 s first): a chat login runs
		// on a thread, the tip comes after it
		assertTrue(System.nanoTime() - start < 1500000000L);
		AlertDialog tip;
		try {
			tip = (AlertDialog) await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		tip.findViewById(R.id.check).performClick();
		tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendListActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FriendListActivity> list = Robolectric.buildActivity(FriendListActivity.class, intent).setup();
		idle();
		return list;
	}

	/** Rows of the friends' section (the list starts with its header). */
	public static int friendRows(FriendListActivity list) {
		ListAdapter adapter = list.getListView().getAdapter();
		for (int i = 1; i < adapter.getCount(); i++) {
			if (!adapter.isEnabled(i)) {
				return i - 1;
			}
		}
		return adapter.getCount() - 1;
	}

	public static View row(FriendListActivity list, int position) {
		ListView view = list.getListView();
		return view.getAdapter().getView(position, null, view);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the answer is not null (at most 20 s). */
	static <T> T await(Callable<T> answer) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			T value = answer.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		fail("timed out");
		return null;
	}
}
