package com.norvoria.MyFishing.client;

import static com.norvoria.MyFishing.client.FriendListTest.account;
import static com.norvoria.MyFishing.client.FriendListTest.app;
import static com.norvoria.MyFishing.client.FriendListTest.await;
import static com.norvoria.MyFishing.client.FriendListTest.freshConnection;
import static com.norvoria.MyFishing.client.FriendListTest.idle;
import static com.norvoria.MyFishing.client.FriendListTest.login;
import static com.norvoria.MyFishing.client.FriendListTest.node;
import static com.norvoria.MyFishing.client.FriendListTest.openFriendList;
import static com.norvoria.MyFishing.client.FriendListTest.row;
import static com.norvoria.MyFishing.client.FriendListTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.MainActivity;
import com.norvoria.MyFishing.client.dao.MessageInfo;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 13 against the running backend and chat server: one-to-one chat with history, emoticons
 * and photos; group chat rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	/**
	 * Copy-on-write lists: Smack listener threads add to them while the test thread iterates over
	 * them.
	 */
	private final List<String> bobGot = new CopyOnWriteArrayList<String>();
	private final List<Message> bobRoomGot = new CopyOnWriteArrayList<Message>();

	@Before
	public void freshStart() throws Exception {
		freshConnection();
	}

	@After
	public void closeConnection() {
		XmppTool.setConnection(null);
	}

	@Test
	public void oneToOneBothWaysWithEmoticonPhotoAndHistory() throws Exception {
		HashMap<String, String> ann = account("Ann");
		HashMap<String, String> bob = account("Bob");
		HashMap<String, String> cat = account("Cat");
		friends(ann, bob, cat);
		// Bob's own client, outside the app, records every body he receives.
		XMPPConnection bobCon = login(bob);
		bobCon.getChatManager().addChatListener(new ChatManagerListener() {
			public void chatCreated(Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {
					public void processMessage(Chat chat, Message message) {
						bobGot.add(message.getBody());
					}
				});
			}
		});
		signIn(ann);
		ActivityController<FriendListActivity> list = openFriendList();
		// Row 1 is Bob and row 2 is Cat in the list built from these rosters.
		ActivityController<ChatRoomActivity> chat = openRow(list, 1);

		send(chat.get(), "hello Bob");
		awaitBob("hello Bob");
		// Cat's message meanwhile is not Bob's: it stays out of this chat and its history
		XMPPConnection catCon = login(cat);
		catCon.getChatManager().createChat(ann.get("jid"), null).sendMessage("not for Bob");
		// A disco round trip on Cat's stream: its answer comes after the server has taken the
		// message sent before it, so disconnecting next does not drop it.
		ServiceDiscoveryManager.getInstanceFor(catCon).discoverInfo("chat.example");
		catCon.disconnect();
		// Bob types (a message without text), then writes: only his text is a row
		Chat bobChat = bobCon.getChatManager().createChat(ann.get("jid"), null);
		// A message with no body, as typing sends; it must not become a row.
		bobChat.sendMessage(new Message());
		bobChat.sendMessage("hi Ann");
		MessageInfo in = awaitRow(chat.get(), "hi Ann");
		// "hi Ann" sits right after "hello Bob", so neither the empty message nor Cat's text made
		// a row between them.
		assertEquals(find(chat.get(), "hello Bob") + 1, find(chat.get(), "hi Ann"));
		assertEquals("IN", in.getFrom());
		assertEquals(node(bob.get("jid")), in.getUsername());

		// emoticon: tools, emoticon grid, the third icon
		chat.get().findViewById(R.id.add).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_forum_icon).performClick();
		Dialog icons = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) icons.findViewById(R.id.icoView);
		// Position 2 is the third icon; the same number is passed as position and id.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		idle();
		EditText text = (EditText) chat.get().findViewById(R.id.formclient_text);
		assertEquals("[icon_3.png]", text.getText().toString());
		chat.get().findViewById(R.id.formclient_btsend).performClick();
		awaitBob("[icon_3.png]");
		TextView icon = (TextView) rowView(chat.get(), "[icon_3.png]").findViewById(R.id.msg);
		assertEquals(1, ((Spanned) icon.getText()).getSpans(0, icon.length(), ImageSpan.class).length);

		// photo: tools, photo, camera; the shot is uploaded and its link sent
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		chat.get().findViewById(R.id.add).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_forum_photo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		// The camera result carries the shot as a bitmap in the "data" extra.
		shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		final String link = await(new Callable<String>() {
			public String call() {
				for (String body : bobGot) {
					if (body.startsWith("[http://photos.example/system/images/photo/")) {
						return body.substring(1, body.length() - 1);
					}
				}
				return null;
			}
		});
		HttpURLConnection photo = (HttpURLConnection) new URL(link).openConnection();
		assertEquals(200, photo.getResponseCode());
		photo.disconnect();
		awaitImage(chat.get(), "[" + link + "]");
		// photo from the gallery, a file uri no provider answers for: sent as well
		File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		chat.get().findViewById(R.id.add).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_forum_photo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		shadowOf(chat.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Two photo links in all means the gallery file was sent as well.
		await(() -> bobGot.stream().filter(b -> b.startsWith("[http://photos.example/")).count() == 2 ? true : null);
		// a shot the camera hands back as a file uri: that shot is sent, not the photo before
		File taken = new File(Environment.getExternalStorageDirectory(), "taken.png");
		out = new FileOutputStream(taken);
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		chat.get().findViewById(R.id.add).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_forum_photo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		camera = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(taken)));
		// The third photo link; its width of 60 proves the 60x80 file was sent and not the 120x90
		// shot before.
		String third = await(() -> bobGot.stream().filter(b -> b.startsWith("[http://photos.example/")).skip(2).findFirst().orElse(null));
		assertEquals(60, BitmapFactory.decodeStream(new URL(third.substring(1, third.length() - 1)).openStream()).getWidth());
		// the same link from Bob: Ann's chat downloads the photo and shows it
		new File(Environment.getExternalStorageDirectory(), link.substring(link.lastIndexOf("/") + 1)).delete();
		final ChatRoomActivity shown = chat.get();
		// The newest row with the link so far; the wait below needs a newer one, Bob's.
		final int sent = find(shown, "[" + link + "]");
		bobCon.getChatManager().createChat(ann.get("jid"), null).sendMessage("[" + link + "]");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return find(shown, "[" + link + "]") > sent ? true : null;
			}
		});
		assertEquals("IN", awaitImage(shown, "[" + link + "]").getFrom());

		// back, and the chat opened again shows what was said
		chat.get().findViewById(R.id.back).performClick();
		// Pausing and resuming refreshes the list after the chat closes.
		list.pause().resume();
		idle();
		ActivityController<ChatRoomActivity> again = openRow(list, 1);
		assertEquals("OUT", awaitRow(again.get(), "hello Bob").getFrom());
		assertEquals("IN", awaitRow(again.get(), "hi Ann").getFrom());
		awaitRow(again.get(), "[icon_3.png]");
		// Cat's message never entered Bob's history.
		assertEquals(-1, find(again.get(), "not for Bob"));
		// it waits for Cat's chat, her row marked
		again.get().findViewById(R.id.back).performClick();
		list.pause().resume();
		idle();
		// Cat's row stays marked until her chat is opened.
		assertEquals(View.VISIBLE, row(list.get(), 2).findViewById(R.id.status).getVisibility());
		assertEquals("IN", awaitRow(openRow(list, 2).get(), "not for Bob").getFrom());
		bobCon.disconnect();
	}

	@Test
	@Config(application = LaterStart.class)
	public void groupRoomMadeFromAChatWithTwoFriends() throws Exception {
		XMPPConnection bobCon = login(LaterStart.bob);
		final List<String> invited = new CopyOnWriteArrayList<String>();
		final MultiUserChat[] bobRoom = new MultiUserChat[1];
		// Bob's client joins on the invitation, with his jid as nickname like the app
		MultiUserChat.addInvitationListener(bobCon, new InvitationListener() {
			public void invitationReceived(Connection con, String room, String inviter,
					String reason, String password, Message message) {
				MultiUserChat muc = new MultiUserChat(con, room);
				muc.addMessageListener(new PacketListener() {
					public void processPacket(Packet packet) {
						bobRoomGot.add((Message) packet);
					}
				});
				try {
					// Joins with his full jid as nickname, the way the app joins.
					muc.join(con.getUser());
					bobRoom[0] = muc;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		XMPPConnection catCon = login(LaterStart.cat);
		MultiUserChat.addInvitationListener(catCon, new InvitationListener() {
			public void invitationReceived(Connection con, String room, String inviter,
					String reason, String password, Message message) {
				invited.add(room);
			}
		});
		ActivityController<FriendListActivity> list = laterStartList();
		ActivityController<ChatRoomActivity> chat = openRow(list, 1);
		send(chat.get(), "hello Bob");

		// members dialog, "+", pick Bob and Cat, confirm
		chat.get().findViewById(R.id.add_to_muliRoom).performClick();
		LinearLayout members = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The last child of the members list is the "+" entry.
		members.getChildAt(members.getChildCount() - 1).performClick();
		Intent pick = shadowOf(chat.get()).getNextStartedActivity();
		assertEquals(FriendListActivity.class.getName(), pick.getComponent().getClassName());
		FriendListActivity picker = Robolectric.buildActivity(FriendListActivity.class, pick).setup().get();
		ListView friends = (ListView) picker.findViewById(R.id.friend_list_online);
		// Only Bob and Cat are offered to be picked.
		assertEquals(2, friends.getAdapter().getCount());
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		friends.performItemClick(friends.getAdapter().getView(1, null, friends), 1, 1);
		picker.findViewById(R.id.confirm).performClick();
		// Resuming delivers the pick; the dialog that follows is confirmed with its negative
		// button.
		chat.pause().resume();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		String room = ((TextView) chat.get().findViewById(R.id.talk_to)).getText().toString();
		// The name joins the picked friends in no fixed order.
		assertTrue(room.equals("Bob,Cat") || room.equals("Cat,Bob"));

		await(new Callable<MultiUserChat>() {
			public MultiUserChat call() {
				return bobRoom[0];
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				// await polls until the callable returns non-null, hence null for "not yet".
				return invited.isEmpty() ? null : true;
			}
		});
		// Compared without case; the room jid is its name plus "@fishing.chat.example".
		assertEquals((room + "@fishing.chat.example").toLowerCase(), invited.get(0).toLowerCase());
		// back at once; Bob's message meanwhile marks the room's row, its name in capitals
		chat.get().findViewById(R.id.back).performClick();
		list.pause().resume();
		idle();
		bobRoom[0].sendMessage("hello room");
		awaitNotification("hello room");
		// The room's row follows the friends' rows at position 4.
		View roomRow = row(list.get(), 4);
		assertEquals(room, ((TextView) roomRow.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, roomRow.findViewById(R.id.status).getVisibility());

		// the room reopens with the message that waited
		onTop(ChatRoomActivity.class);
		ChatRoomActivity reopened = openRow(list, 4).get();
		assertEquals(room, ((TextView) reopened.findViewById(R.id.talk_to)).getText().toString());
		MessageInfo in = awaitRow(reopened, "hello room");
		assertEquals("IN", in.getFrom());
		assertEquals(node(LaterStart.bob.get("jid")), in.getUsername());
		// Opening the room used up every waiting message.
		assertTrue(((FishingApplication) app()).getChat_offlineInfo().isEmpty());
		send(reopened, "hi all");
		Message got = await(new Callable<Message>() {
			public Message call() {
				for (Message message : bobRoomGot) {
					if ("hi all".equals(message.getBody())) {
						return message;
					}
				}
				return null;
			}
		});
		// the nickname carries Dora's jid, which the other members' app reads the sender from
		assertTrue(got.getFrom().toLowerCase().startsWith(
				(room + "@fishing.chat.example/" + LaterStart.dora.get("jid")).toLowerCase()));

		// the chat with Bob kept its own history
		reopened.findViewById(R.id.back).performClick();
		list.pause().resume();
		idle();
		assertEquals("OUT", awaitRow(openRow(list, 1).get(), "hello Bob").getFrom());
		// a room message's notification opens the room with its record
		onTop(FriendListActivity.class);
		bobRoom[0].sendMessage("still here");
		ChatRoomActivity noted = Robolectric.buildActivity(ChatRoomActivity.class,
				shadowOf(awaitNotification("still here").contentIntent).getSavedIntent()).setup().get();
		assertEquals("OUT", awaitRow(noted, "hi all").getFrom());
		bobCon.disconnect();
		catCon.disconnect();
	}

	@Test
	@Config(application = LaterStart.class)
	public void messageWhileOnTheFriendListWaitsForTheChat() throws Exception {
		ActivityController<FriendListActivity> list = laterStartList();
		XMPPConnection bobCon = login(LaterStart.bob);
		bobCon.getChatManager().createChat(LaterStart.dora.get("jid"), null).sendMessage("psst");
		awaitNotification("psst");
		// a text with marks that XML escapes: notified and kept as he wrote it
		bobCon.getChatManager().createChat(LaterStart.dora.get("jid"), null).sendMessage("it's me & <Cat>");
		awaitNotification("it's me & <Cat>");
		View bobRow = row(list.get(), 1);
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.status).getVisibility());
		list.get().getListView().performItemClick(bobRow, 1, 1);
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, open).setup().get();
		assertEquals("IN", awaitRow(chat, "psst").getFrom());
		awaitRow(chat, "it's me & <Cat>");
		// Opening the chat clears the row's mark.
		assertEquals(View.INVISIBLE, row(list.get(), 1).findViewById(R.id.status).getVisibility());

		// back (the phone's key) on the list; Bob only types, then Cat writes: the latest
		// notification opens Cat's chat, Bob's row stays unmarked
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		// A bodiless message from Bob must neither notify nor mark his row.
		bobCon.getChatManager().createChat(LaterStart.dora.get("jid"), null).sendMessage(new Message());
		XMPPConnection catCon = login(LaterStart.cat);
		catCon.getChatManager().createChat(LaterStart.dora.get("jid"), null).sendMessage("meow");
		Notification latest = awaitNotification("meow");
		ChatRoomActivity catChat = Robolectric.buildActivity(ChatRoomActivity.class,
				shadowOf(latest.contentIntent).getSavedIntent()).setup().get();
		assertEquals("Cat", ((TextView) catChat.findViewById(R.id.talk_to)).getText().toString());
		catCon.disconnect();
		bobCon.disconnect();
		assertEquals(View.INVISIBLE, row(list.get(), 1).findViewById(R.id.status).getVisibility());
		// Bob's chat kept the message that waited
		assertEquals("IN", awaitRow(openRow(list, 1).get(), "psst").getFrom());
	}

	@Test
	@Config(application = LaterStart.class)
	public void messageWhileNoScreenIsOpenIsNotified() throws Exception {
		XMPPConnection bobCon = login(LaterStart.bob);
		bobCon.getChatManager().createChat(LaterStart.dora.get("jid"), null).sendMessage("anyone?");
		awaitNotification("anyone?");
		bobCon.disconnect();
	}

	@Test
	public void sendInARoomOpenedOfflineKeepsTheText() throws Exception {
		signIn(account("Ann"));
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("chatRoom", "pond" + ChatRoomActivity.SPLITSTR).commit();
		ActivityController<FriendListActivity> list = openFriendList();
		// the room opened with no network is not joined; the network back, the user writes
		ConnectivityManager net = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// No active network while the room opens, so the app does not join it.
		shadowOf(net).setActiveNetworkInfo(null);
		ChatRoomActivity chat = openRow(list, 2).get();
		shadowOf(net).setActiveNetworkInfo(online);
		send(chat, "anyone?");
		assertEquals("anyone?", ((EditText) chat.findViewById(R.id.formclient_text)).getText().toString());
		// The text stays in the field and no row is added: nothing was sent.
		assertEquals(0, ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter().getCount());
	}

	@Test
	@Config(application = LaterStart.class)
	public void invitationAndRoomMessageBeforeTheFriendListIsFirstOpened() throws Exception {
		onTop(MainActivity.class);
		// Bob makes a room and invites Dora: her app joins it
		XMPPConnection bobCon = login(LaterStart.bob);
		// A new room name each run, so rooms left by earlier runs are not reused.
		final String room = "pond" + System.currentTimeMillis();
		MultiUserChat muc = new MultiUserChat(bobCon, room + "@fishing.chat.example");
		muc.create(bobCon.getUser());
		// An empty submitted form accepts the default configuration; until then a new MUC room
		// stays locked and others cannot join.
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		muc.invite(LaterStart.dora.get("jid"), "come");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the app has stored the room it joined on the invitation.
				return PreferenceManager.getDefaultSharedPreferences(app()).getString("chatRoom", "").contains(room)
						? true : null;
			}
		});
		muc.sendMessage("fish here");
		awaitNotification("fish here");

		// the friend list then lists the room, and its row opens the group chat with the message
		ActivityController<FriendListActivity> list = laterStartList();
		assertEquals(room, ((TextView) row(list.get(), 4).findViewById(R.id.name)).getText().toString());
		ChatRoomActivity chat = openRow(list, 4).get();
		assertEquals(node(LaterStart.bob.get("jid")), awaitRow(chat, "fish here").getUsername());
		// each message once, the room's replay of its history no second row; opened again, all kept
		onTop(ChatRoomActivity.class);
		muc.sendMessage("bite?");
		awaitRow(chat, "bite?");
		assertEquals(Arrays.asList("fish here", "bite?"), texts(chat));
		chat.findViewById(R.id.back).performClick();
		list.pause().resume();
		idle();
		chat = openRow(list, 4).get();
		muc.sendMessage("still?");
		awaitRow(chat, "still?");
		assertEquals(Arrays.asList("fish here", "bite?", "still?"), texts(chat));
		bobCon.disconnect();
	}

	/**
	 * A later start of the app: Dora's account, made on an earlier day with Bob and Cat as
	 * friends, is stored, so the app logs in and listens from its start.
	 */
	public static class LaterStart extends FishingApplication {
		/**
		 * Static so the tests can reach the accounts made when the application starts.
		 */
		static HashMap<String, String> dora, bob, cat;

		@Override
		public void onCreate() {
			dora = account("Dora");
			bob = account("Bob");
			cat = account("Cat");
			try {
				// onCreate cannot throw checked exceptions, so a failure becomes an
				// AssertionError.
				friends(dora, bob, cat);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// Stored before super.onCreate, so the app finds a signed-in account from its start.
			signIn(this, dora);
			// Clears XmppTool's connection before the app's own start runs.
			XmppTool.setConnection(null);
			super.onCreate();
		}
	}

	/** The friend list of the later start, the device reporting it as the top screen. */
	private static ActivityController<FriendListActivity> laterStartList() {
		onTop(FriendListActivity.class);
		return openFriendList();
	}

	/** The screen the device reports as the top one. */
	public static void onTop(Class<?> screen) {
		// A single running task whose top activity is the given screen.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app(), screen);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
	}

	/** The notification whose text ends with this message, once it is there. */
	public static Notification awaitNotification(final String message) throws Exception {
		final NotificationManager notes = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return await(new Callable<Notification>() {
			public Notification call() {
				for (Notification note : shadowOf(notes).getAllNotifications()) {
					// String.valueOf turns a missing text into "null"; the match is on the end of
					// the text.
					if (String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(message)) {
						return note;
					}
				}
				return null;
			}
		});
	}

	/** Ann has these users in her roster already (added on an earlier day). */
	private static void friends(HashMap<String, String> user, HashMap<String, String>... others)
			throws Exception {
		XMPPConnection con = login(user);
		for (HashMap<String, String> other : others) {
			// Adds each other user to this user's roster, then disconnects.
			con.getRoster().createEntry(other.get("jid"), null, null);
		}
		con.disconnect();
	}

	/** Taps a row of the friend list and opens the chat it starts. */
	public static ActivityController<ChatRoomActivity> openRow(ActivityController<FriendListActivity> list,
			int position) {
		ListView view = list.get().getListView();
		// The position doubles as the item id.
		view.performItemClick(row(list.get(), position), position, position);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		ActivityController<ChatRoomActivity> chat = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
		idle();
		return chat;
	}

	private static void send(ChatRoomActivity chat, String text) {
		((EditText) chat.findViewById(R.id.formclient_text)).setText(text);
		chat.findViewById(R.id.formclient_btsend).performClick();
	}

	private void awaitBob(final String body) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return bobGot.contains(body) ? true : null;
			}
		});
	}

	/** The newest message row with this text, or -1. */
	private static int find(ChatRoomActivity chat, String msg) {
		ListAdapter rows = ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter();
		// Searches from the last row back, so the newest match wins.
		for (int i = rows.getCount() - 1; i >= 0; i--) {
			if (msg.equals(((MessageInfo) rows.getItem(i)).getMsg())) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> texts(ChatRoomActivity chat) {
		ListAdapter rows = ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			texts.add(((MessageInfo) rows.getItem(i)).getMsg());
		}
		return texts;
	}

	private static View rowView(ChatRoomActivity chat, String msg) {
		ListView rows = (ListView) chat.findViewById(R.id.formclient_listview);
		return rows.getAdapter().getView(find(chat, msg), null, rows);
	}

	/** The message row with this text, once it is in the chat. */
	public static MessageInfo awaitRow(final ChatRoomActivity chat, final String msg) throws Exception {
		return await(new Callable<MessageInfo>() {
			public MessageInfo call() {
				int i = find(chat, msg);
				return i < 0 ? null : (MessageInfo) ((ListView) chat.findViewById(R.id.formclient_listview))
						.getAdapter().getItem(i);
			}
		});
	}

	/** The newest row with this text, once it shows as an image. */
	private static MessageInfo awaitImage(final ChatRoomActivity chat, final String msg) throws Exception {
		// The row must exist before its view can be asked for.
		awaitRow(chat, msg);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// An image row shows the picture as the message view's background.
				return rowView(chat, msg).findViewById(R.id.msg).getBackground() instanceof BitmapDrawable ? true : null;
			}
		});
		return (MessageInfo) ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter()
				.getItem(find(chat, msg));
	}
}
