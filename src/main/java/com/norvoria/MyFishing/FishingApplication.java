/*
 * Holds app-wide chat state and, at startup, signs in to an XMPP connection on a background
 * thread. onCreate clears the saved room list and starts getcon, which logs in when a name is
 * saved, loads the roster and friend profiles (fetching avatars into the app's files directory),
 * installs a packet filter, announces presence and listens for room invitations. The filter queues
 * incoming one-to-one and group messages in maps keyed by sender or room, and posts a
 * notification, whenever the chat room screen is not on top. A Handler set by a screen gets
 * message 2 on each queued message. After the login steps, parseXmlConfig fetches a remote XML
 * config and saves its URLs in shared preferences.
 */
package com.norvoria.MyFishing;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.norvoria.MyFishing.client.ChatRoomActivity;
import com.norvoria.MyFishing.client.FriendListActivity;
import com.norvoria.MyFishing.client.dao.OfflineMessage;
import com.norvoria.MyFishing.client.dao.UserInfo;
import com.norvoria.MyFishing.client.util.XMPPParser;
import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishingFree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.xmlpull.v1.XmlPullParser;

public class FishingApplication extends Application {

	/**
	 * One-to-one message texts not yet shown, keyed by bare sender JID (the part before "/");
	 * filled by chatoffline.
	 */
	HashMap<String, ArrayList<String>> offlineInfo = new HashMap<String, ArrayList<String>>();

	/**
	 * Group messages not yet shown, keyed by room address without resource; each OfflineMessage
	 * keeps the sender's nickname part.
	 */
	HashMap<String, ArrayList<OfflineMessage>> chat_offlineInfo = new HashMap<String, ArrayList<OfflineMessage>>();

	/**
	 * The list chatoffline made for the most recent new sender; it is replaced each time a sender
	 * without a queue arrives.
	 */
	ArrayList<String> info = new ArrayList<String>();

	ArrayList<OfflineMessage> chat_info = new ArrayList<OfflineMessage>();

	/**
	 * getFriendList appends every roster user on each call; it does not clear earlier entries.
	 */
	ArrayList<String> jidList = new ArrayList<String>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> friendsList = new ArrayList<String>();

	/**
	 * Bare JIDs of one-to-one senders in order of their first queued message, each listed once.
	 */
	ArrayList<String> offlineMsgFrom = new ArrayList<String>();

	/**
	 * Room names (text before "@") in order of their first queued message, each listed once;
	 * unlike chat_offlineInfo, these are not full addresses.
	 */
	ArrayList<String> chat_offlineMsgFrom = new ArrayList<String>();

	
	ArrayList<LayerInfor> diayInfor = new ArrayList<LayerInfor>();
	
	
	ArrayList<View> selectedViewList = new ArrayList<View>();
	
	
	ArrayList<HashMap<String, UserInfo>> infoList;
	HashMap<String, UserInfo> friends;

	/**
	 * Shared by getcon, getFriendList and receiveInfo, each of which takes it from
	 * XmppTool.getConnection().
	 */
	Connection connection;

	Context context;

	private Handler mHandler;

	/**
	 * Static and assigned only in onCreate, so it is null before the application is created.
	 */
	public static SharedPreferences share;

	private String roomDistinc = "";

	/**
	 * GROUP and CHAT choose the branch in nofitify and also serve as notification ID and
	 * PendingIntent request code.
	 */
	final static int GROUP = 1;
	final static int CHAT = 2;
	/**
	 * ROOMLIST and FREIDNLIST are sent to ChatRoomActivity as the "which" extra.
	 */
	static final int ROOMLIST = 2;
	static final int FREIDNLIST = 1;
	/**
	 * Matches the tail of a ComponentName string, which has the form
	 * "ComponentInfo{package/class}".
	 */
	static final String CHATACTIVITY = "/" + ChatRoomActivity.class.getName();
	int index = 0;

	/**
	 * Set in onCreate; getInstance returns null before then.
	 */
	static FishingApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		infoList = new ArrayList<HashMap<String, UserInfo>>();
		friends = new HashMap<String, UserInfo>();
		context = getApplicationContext();
		share = PreferenceManager.getDefaultSharedPreferences(context);
		// Empties the saved room list on each start, so only invitations received in this process
		// are listed.
		share.edit().putString("chatRoom", "").commit();
		// Network work runs off the main thread, since Android rejects network calls there.
		new Thread(new Runnable() {
			public void run() {
				getcon();
			}
		}).start();

	}

	void getcon() {

		connection = XmppTool.getConnection();
		boolean isconnect = connection.isConnected();

		// Login needs a saved non-empty name and a live connection; otherwise only the config is
		// fetched.
		if (!"".equals(share.getString("name", "")) && isconnect) {
			try {
				// Logs in with the saved JID's local part, e.g. "ann@host" gives "ann".
				connection.login(getLoginName(share.getString("jid", "")),
						share.getString("password", ""));
				getFriendList();
				// The listener does nothing; all handling is in the filter's accept, which sees
				// every packet and always returns true.
				PacketListener pl = new PacketListener() {
					public void processPacket(Packet packet) {
					}
				};
				PacketFilter pf = new PacketFilter() {

					public boolean accept(Packet packet) {
						String body = packet.toXML();
						String from = packet.getFrom();

						if (from != null && from.contains("@fishing")) {
							if (!roomDistinc.equals(from)) {
								FriendListActivity.getHandler().sendEmptyMessage(1);
								roomDistinc = from;
							}
						}
						// Matches on the packet's raw XML text rather than parsed fields.
						if (body.contains("message") && body.contains("<body>")) {
							// get group info
							if (body.contains("groupchat")) {
								// Messages are queued and notified only while the chat room screen
								// is not in front.
								if (!isTopActivy(getPackageName()
										+ CHATACTIVITY)) {
									groupchat(from, body);
									nofitify(GROUP, body, from);
								}

							} else if (body.contains("type=\"chat\"")) {
								if (!isTopActivy(getPackageName()
										+ CHATACTIVITY)) {
									// Queues under the bare JID, e.g. "bob@host/phone" gives
									// "bob@host".
									chatoffline(
											from.split("/")[0],
											body);
									nofitify(CHAT, body, from);
								}
							}
						}

						return true;
					}
				};
				// The listener is added before available presence is sent, so messages the server
				// pushes after that presence are seen.
				connection.addPacketListener(pl, pf);
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);
				receiveInfo();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		//parse xml file to get configuration
		parseXmlConfig();
	}

	//xml config interface
	public void parseXmlConfig(){
		String config = XMPPService.httpGet("http://fishing.example/xml/config.xml");
		XmlPullParser parser = Xml.newPullParser();
		try {
			String domainUrl = null;
			String xml_path = null;
			
			//terms url
			String terms_url = null;
			//about url
			String about_url = null;
			//company url
			String company_url = null;
			
			parser.setInput(new StringReader(config));
			int eventType = parser.getEventType();
			// nextText reads a tag's text and moves to its end tag, so each value is read once.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					
					if("domain".equals(parser.getName())){
						domainUrl = parser.nextText();
					}
					
					if("xml_path".equals(parser.getName())){
						xml_path = parser.nextText();
					}
					
					if("terms_url".equals(parser.getName())){
						terms_url = parser.nextText();
					}
					
					if("about_url".equals(parser.getName())){
						about_url = parser.nextText();
					}
					
					if("company_url".equals(parser.getName())){
						company_url = parser.nextText();
					}
					break;

				default:
					break;
				}// ~ end switch
				eventType = parser.next();
			}// ~ end while
			
			// All five values must be present; if any is missing, the saved preferences stay as
			// they were.
			if(domainUrl != null && xml_path != null && terms_url != null
					&& about_url != null && company_url != null){
				String url = "http://" + domainUrl + xml_path + "/";
				
				SharedPreferences sp = share;
				sp.edit().putString("url", url).commit();
				sp.edit().putString("terms_url", terms_url).commit();
				sp.edit().putString("about_url", about_url).commit();
				sp.edit().putString("company_url", company_url).commit();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isTopActivy(String activityName) {
		boolean istrue = false;

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is read, and its top activity is compared.
		List<ActivityManager.RunningTaskInfo> runningTaskList = manager
				.getRunningTasks(1);

		String cmpNameTemp = null;
		if (null != runningTaskList && !runningTaskList.isEmpty()) {
			cmpNameTemp = runningTaskList.get(0).topActivity.toString();
		}

		istrue = null == cmpNameTemp ? false : true;

		if (istrue) {

			System.out.println(cmpNameTemp + "-----------" + activityName);
			// A substring test, so the activity name has to appear within the component string.
			istrue = cmpNameTemp.contains(activityName) ? true : false;
		}
		return istrue;
	}

	@SuppressWarnings("deprecation")
	private void nofitify(int which, String content, String from) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager noManager = (NotificationManager) getSystemService(ns);

		int icons = R.drawable.ic_launcher;
		CharSequence tickerText = getString(R.string.notify_msg);
		long when = System.currentTimeMillis();

		Notification notice = new Notification(icons, tickerText, when);
		notice.flags = Notification.FLAG_AUTO_CANCEL;
		Context context = getApplicationContext();

		CharSequence contentTitle = "";
		// Body text between the tags; 6 is the length of "<body>".
		CharSequence contentText = unescape(content.substring(
				content.indexOf("<body>") + 6, content.indexOf("</body>")));

		String where = "";
		Intent notificationIntent = null;
		switch (which) {
		case GROUP:

			contentTitle = getString(R.string.app_name);
			notificationIntent = new Intent(this, ChatRoomActivity.class);
			String room = from.substring(0, from.indexOf("@"));
			// The saved room list is split on the separator that receiveInfo appends after each
			// name.
			for (String name : share.getString("chatRoom", "").split("1@#kembo%&fishing")) {
				if (name.equalsIgnoreCase(room)) {
					room = name;// the server writes the room in lower case; its record file has the room's own name
				}
			}
			notificationIntent.putExtra("room", room);
			notificationIntent.putExtra("which", ROOMLIST);
			index = GROUP;
			where = "Group";
			break;

		case CHAT:

			contentTitle = getString(R.string.app_name);
			notificationIntent = new Intent(this, ChatRoomActivity.class);
			notificationIntent.putExtra("name",
					from.split("/")[0]);
			notificationIntent.putExtra("which", FREIDNLIST);
			index = CHAT;
			where = "Chat";
			break;
		}

		// One request code per kind plus FLAG_UPDATE_CURRENT means the newest message's extras
		// replace earlier ones for that kind.
		PendingIntent contentIntent = PendingIntent.getActivity(this, index,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notice = new Notification.Builder(context).setSmallIcon(icons).setTicker(tickerText).setWhen(when)
				.setAutoCancel(true).setContentTitle(contentTitle).setContentText(where + ":"
				+ contentText).setContentIntent(contentIntent).build();
		// Reusing the ID replaces the earlier notification, so at most one group and one chat
		// notice are shown.
		noManager.notify(index, notice);
	}

	public void getFriendList() {
		if (connection == null) {
			connection = XmppTool.getConnection();
		}
		Roster roster = connection.getRoster();
		Collection<RosterEntry> entrys = roster.getEntries();
		// With an empty roster nothing is fetched and friends keeps its prior value.
		if (entrys.size() != 0) {
			String jids = "";
			String jid = "";
			for (RosterEntry rosterEntry : entrys) {

				jid = rosterEntry.getUser();
				jidList.add(jid);
				// Builds ",a,b" from local parts; substring(1) below drops the leading comma to
				// give "a,b".
				jids += "," + jid.substring(0, jid.indexOf("@"));

				System.out.println(entrys);
			}
			String str_user = XMPPService.httpGet("http://fishing.example/find_user_by_jid/"
					+ jids.substring(1, jids.length()));
			// The parsed map replaces friends entirely.
			friends = XMPPParser.parseUsers(str_user);
			setJidList(jidList);

			Set<Entry<String, UserInfo>> set = friends.entrySet();
			for (Entry<String, UserInfo> s : set) {
				UserInfo u = s.getValue();
				String url = u.getUrl();
				jid = u.getJid();
				File file = new File(getFilesDir() + File.separator + jid);
				// An avatar is fetched only when its path stays inside the files directory and no
				// file exists yet.
				if (isInFilesDir(file) && !file.exists()) {
					if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(jid)) {
						downloadFile(url, jid);

					}
				}
			}
		}
	}

	public void chatoffline(String from, String body) {

		// Tracks first arrival order separately from the map, which has no order.
		if (!offlineMsgFrom.contains(from)) {
			offlineMsgFrom.add(from);
		}

		String s = unescape(body.substring(body.indexOf("<body>") + 6,
				body.indexOf("</body>")));

		if (offlineInfo.containsKey(from)) {
			offlineInfo.get(from).add(s);
		} else {
			info = new ArrayList<String>();
			info.add(s);
			offlineInfo.put(from, info);
		}

		if (mHandler != null) {
			mHandler.sendEmptyMessage(2);
		}
	}

	protected void groupchat(String roomname, String body) {

		String rname = roomname.substring(0, roomname.indexOf("@"));
		String[] arry = roomname.split("/");
		String keyname = arry[0];
		String jid = arry.length > 1 ? arry[1] : keyname;

		if (!chat_offlineMsgFrom.contains(rname)) {
			chat_offlineMsgFrom.add(rname);
		}

		String s = unescape(body.substring(body.indexOf("<body>") + 6,
				body.indexOf("</body>")));

		OfflineMessage om = new OfflineMessage();
		om.setContent(s);
		om.setJid(jid);

		if (chat_offlineInfo.containsKey(keyname)) {
			chat_offlineInfo.get(keyname).add(om);
		} else {
			chat_info = new ArrayList<OfflineMessage>();
			chat_info.add(om);
			chat_offlineInfo.put(keyname, chat_info);
		}

		if (mHandler != null) {

			mHandler.sendEmptyMessage(2);
		}
	}

	/** The text of a body taken from a packet's XML, as its sender wrote it. */
	private static String unescape(String xml) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private String getLoginName(String name) {
		String userName = null;
		try {
			// With no "@", indexOf gives -1, substring throws, and null is returned.
			userName = name.substring(0, name.indexOf("@"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userName;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	public ArrayList<HashMap<String, UserInfo>> getInfoList() {
		return infoList;
	}

	public void setInfoList(ArrayList<HashMap<String, UserInfo>> infoList) {
		this.infoList = infoList;
	}

	public HashMap<String, UserInfo> getFriends() {

		return friends;
	}

	public void setFriends(HashMap<String, UserInfo> friends) {
		this.friends = friends;
	}

	public HashMap<String, ArrayList<OfflineMessage>> getChat_offlineInfo() {
		return chat_offlineInfo;
	}

	public ArrayList<OfflineMessage> getChat_info() {
		return chat_info;
	}

	public ArrayList<String> getChat_offlineMsgFrom() {
		return chat_offlineMsgFrom;
	}

	public ArrayList<String> getFriendsList() {
		return friendsList;
	}

	public ArrayList<String> getOfflineMsgFrom() {
		return offlineMsgFrom;

	}

	public void setOfflineMsgFrom(ArrayList<String> offlineMsgFrom) {
		this.offlineMsgFrom = offlineMsgFrom;
	}

	public void setFriendsList(ArrayList<String> friendsList) {
		this.friendsList = friendsList;
	}

	public ArrayList<String> getNames() {
		return names;
	}

	public void setNames(ArrayList<String> names) {
		this.names = names;
	}

	public void downloadFile(final String urlPath, final String jid) {

		// Each call starts its own thread; the caller does not wait for the file.
		new Thread(new Runnable() {
			public void run() {
				InputStream is = null;
				ByteArrayOutputStream baos = null;
				byte[] datas = null;

				System.out.println("start:" + jid);
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(6000);
					conn.connect();
					int code = conn.getResponseCode();
					// Any other status leaves datas null, so nothing is written.
					if (code == HttpURLConnection.HTTP_OK) {

						is = conn.getInputStream();
						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);

						}
						datas = baos.toByteArray();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (baos != null) {
						try {
							baos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (datas != null) {
					FileOutputStream fos = null;
					try {
						BitmapFactory.Options option = new BitmapFactory.Options();
						// Decodes at a quarter of each side, e.g. 400x400 becomes 100x100.
						option.inSampleSize = 4;
						Bitmap src = BitmapFactory.decodeByteArray(datas, 0,
								datas.length, option);
						// decodeByteArray gives null for bytes that are no image: then no file is
						// made, so no empty avatar file stops a later download.
						if (src != null) {
							// The file is named by the JID, matching the existence check in
							// getFriendList.
							fos = openFileOutput(jid, MODE_WORLD_WRITEABLE);
							// PNG is lossless, so the quality value 100 has no effect on the
							// output.
							src.compress(Bitmap.CompressFormat.PNG, 100, fos);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error ee) {
						ee.printStackTrace();
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}).start();

	}

	public HashMap<String, ArrayList<String>> getOfflineInfo() {
		return offlineInfo;
	}

	public void setOfflineInfo(
			HashMap<String, ArrayList<String>> offlineInfo) {
		this.offlineInfo = offlineInfo;
	}

	public ArrayList<String> getInfo() {
		return info;
	}

	public void setInfo(ArrayList<String> info) {
		this.info = info;
	}

	public ArrayList<String> getJidList() {
		return jidList;
	}

	public void setJidList(ArrayList<String> jidList) {
		this.jidList = jidList;
	}

	public void receiveInfo() {
		connection = XmppTool.getConnection();
		// Every invitation is accepted without asking the user.
		MultiUserChat.addInvitationListener(connection,
				new InvitationListener() {

					public void invitationReceived(Connection connection,
							String room, String inviter, String reason,
							String password, Message message) {

						MultiUserChat muc = new MultiUserChat(connection, room);
						String roomname = room
								.substring(0, room.indexOf("@"));
						try {
							// Joins with the full user address as nickname.
							muc.join(connection.getUser());
							// Creates an empty "room.obj" marker file for the room if none exists.
							File file = new File(getFilesDir()
									+ File.separator + roomname + ".obj");
							if (isInFilesDir(file) && !file.exists()) {
								file.createNewFile();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(context);
						// Appends the name plus separator, e.g. an empty list and room "lake" give
						// "lake" followed by the separator.
						String rooms = sp.getString("chatRoom", "") + roomname
								+ "1@#kembo%&fishing";
						sp.edit().putString("chatRoom", rooms).commit();
					}
				});
	}

	private boolean isInFilesDir(File file) {
		try {
			String base = getFilesDir().getCanonicalPath();
			// Canonical paths resolve "..", so a JID like "../x" falls outside and gives false;
			// the added separator excludes the directory itself.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The handler receives message 2 whenever chatoffline or groupchat queues a message.
	 */
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public static FishingApplication getInstance() {

		return instance;
	}

	public ArrayList<LayerInfor> getDiayInfor() {
		return diayInfor;
	}

	public void setDiayInfor(ArrayList<LayerInfor> diayInfor) {
		this.diayInfor = diayInfor;
	}

	public ArrayList<View> getSelectedView() {
		return selectedViewList;
	}

	public void setSelectedView(ArrayList<View> selectedView) {
		this.selectedViewList = selectedView;
	}

}
