/*
 * Shows the signed-in user's XMPP friends and saved chat rooms in one sectioned list, or, when
 * started with "which" equal to 2, a plain multiple-choice list for picking friends to add to a
 * chat room. Friend data lives in the FishingApplication maps; the Smack roster listener adds new
 * contacts there and then posts FREIDNLIST to handler, which rebuilds the sections on the
 * handler's thread. onResume registers handler with the application and onStop clears it, so
 * outside code can only reach it while the screen is visible. init must run before initView,
 * because the room-mode click handler and onDestroy use the roster it sets.
 */
package com.norvoria.MyFishing.client;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.client.adapter.FriendListAdapter;
import com.norvoria.MyFishing.client.adapter.RoomListAdapter;
import com.norvoria.MyFishing.client.dao.UserInfo;
import com.norvoria.MyFishing.client.util.PinyinComparator;
import com.norvoria.MyFishing.client.util.SectionedAdapter;
import com.norvoria.MyFishing.client.util.XMPPParser;
import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishingFree.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class FriendListActivity extends ListActivity implements
		View.OnClickListener {

	private ArrayAdapter<?> listAdapter;
	private ImageButton back, cancel, confirm;
	private TextView title, title1;
	private Button friend_new;
	private ListView friend_list;
	/**
	 * Starts empty so the adapters and the room index arithmetic still work before any friend is
	 * loaded.
	 */
	private String[] userNames = new String[] {};
	private String[] roomNames = new String[] {};
	private ArrayList<String> list = new ArrayList<String>();
	private Connection connection;
	private Context context;
	private Roster ro;
	private RosterListener rosterListener;
	private String ns, room;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private SectionedAdapter adapter = null;
	private RoomListAdapter adapter_room;
	private FriendListAdapter adapter_online;
	private ArrayList<String> selectedJids = new ArrayList<String>();
	private FishingApplication application;
	/**
	 * ROOMLIST and ADD_FRIENDS_TO_CHATROOM share the value 2, so an intent "which" of 2 and a
	 * handler message of 2 are both that number.
	 */
	private static final int FREIDNLIST = 1, ROOMLIST = 2,
			ADD_FRIENDS_TO_CHATROOM = 2;
	/**
	 * Replaced by the instance handler in initView; getHandler returns whichever was assigned
	 * last.
	 */
	private static Handler mhandler = new Handler(Looper.getMainLooper());
	/**
	 * Separator between room names inside the single "chatRoom" preference string.
	 */
	final static String SPLITSTR = "1@#kembo%&fishing";

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message message) {
			switch (message.what) {
			// Rebuilds the sections from scratch: friend names are reloaded, rooms are re-read
			// from preferences, and old sections are dropped so they are not appended twice.
			case FREIDNLIST:
				getUserNames();
				room = share.getString("chatRoom", null);
				try {
					if (adapter.getSections().size() != 0) {
						adapter.resetSection();
					}
					if (room != null) {
						roomNames = room.split(SPLITSTR);
						adapter_room = new RoomListAdapter(context, roomNames);
					}
					adapter_online = new FriendListAdapter(context, userNames);
					// Order matters: the unnamed friend section comes first, which the room click
					// index relies on.
					adapter.addSection("", adapter_online);
					adapter.addSection("Group", adapter_room);
					getListView().setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Only tells the existing adapters to redraw; no data is reloaded here.
			case ROOMLIST:
				if (adapter_online != null) {
					adapter_online.notifyDataSetChanged();
				}
				if (adapter_room != null) {
					adapter_room.notifyDataSetChanged();
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chat_friend_list);
		// Keep before init, which reads shared friend data from this application object.
		application = (FishingApplication) getApplication();
		init();
		initView();

	}

	private void initView() {
		friend_new = (Button) findViewById(R.id.add);
		back = (ImageButton) findViewById(R.id.back);
		confirm = (ImageButton) findViewById(R.id.confirm);
		cancel = (ImageButton) findViewById(R.id.cancle);
		title = (TextView) findViewById(R.id.title);
		title1 = (TextView) findViewById(R.id.title1);
		friend_list = (ListView) findViewById(R.id.friend_list_online);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		back.setOnClickListener(this);
		friend_new.setOnClickListener(this);
		context = this.getApplicationContext();
		share = PreferenceManager.getDefaultSharedPreferences(this);
		editor = share.edit();
		mhandler = handler;
		room = share.getString("chatRoom", null);

		// Without the preference, roomNames stays the empty array.
		if (room != null) {
			roomNames = room.split(SPLITSTR);
		}
		// The default 0 means normal list mode; only 2 switches to friend-picking mode via
		// add_list.
		if (getIntent().getIntExtra("which", 0) != ADD_FRIENDS_TO_CHATROOM) {
			getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								// The ImageView tag carries the friend name or a room marker; a
								// visible status icon means pending messages, so tapping clears
								// both the icon and that sender's entry in the application's
								// offline-message set.
								ns = Context.NOTIFICATION_SERVICE;
								ImageView iv = (ImageView) view
										.findViewById(R.id.status);
								String tag = (String) iv.getTag();
								if (iv.getVisibility() == View.VISIBLE) {
									iv.setVisibility(View.INVISIBLE);
									application.getOfflineMsgFrom().remove(
											iv.getTag());
								}
								Intent intent = new Intent(
										getApplicationContext(),
										ChatRoomActivity.class);
								// Room rows sit after every friend row and two more positions;
								// e.g. with 3 friends, position 6 gives 6 - 3 - 2 = 1, the second
								// room.
								if (tag.contains("room")) {
									if (userNames != null) {
										intent.putExtra(
												"room",
												roomNames[position
														- userNames.length - 2]);
									}
									intent.putExtra("which", ADD_FRIENDS_TO_CHATROOM);
								} else {
									Bundle bundle = new Bundle();
									intent.putExtra("which", FREIDNLIST);
									bundle.putString("name",
											(String) iv.getTag());
									intent.putExtras(bundle);
								}
								startActivity(intent);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
			getUserNames();
			adapter = new SectionedAdapter() {
				protected View getHeaderView(String caption, int index,
						View convertView, ViewGroup parent) {
					TextView result = (TextView) convertView;
					if (convertView == null) {
						result = (TextView) getLayoutInflater().inflate(
								R.layout.header, null);
					}
					// The header shows only for the named room section and only when a room string
					// exists; otherwise it is hidden with zero height, so the unnamed friend
					// section never shows a caption.
					if (!"".equals(caption) && !TextUtils.isEmpty(room)) {
						DisplayMetrics dm = new DisplayMetrics();
						WindowManager w = (WindowManager) getApplicationContext()
								.getSystemService(Context.WINDOW_SERVICE);
						w.getDefaultDisplay().getMetrics(dm);
						// 18 scaled pixels, e.g. a scaledDensity of 2.0 gives a 36 pixel header.
						result.setHeight((int) (18 * dm.scaledDensity));
						result.setVisibility(View.VISIBLE);
					} else {
						result.setVisibility(View.GONE);
						result.setHeight(0);
					}
					result.setText(caption);
					return (result);
				}
			};
			adapter_online = new FriendListAdapter(context, userNames);
			adapter.addSection("", adapter_online);
			adapter_room = new RoomListAdapter(context, roomNames);
			adapter.addSection("Group", adapter_room);
			setListAdapter(adapter);
		} else {
			add_list();
		}
	}

	/**
	 * Builds "username,jid" strings and sorts them with PinyinComparator. When the friend map is
	 * empty, userNames keeps its previous value, so removed friends would still be listed.
	 */
	private void getUserNames() {
		HashMap<String, UserInfo> fri = application.getFriends();
		if (fri.size() > 0) {
			userNames = new String[fri.size()];
			int i = 0;
			for (UserInfo friend : fri.values()) {
				userNames[i] = friend.getUsername() + "," + friend.getJid();
				i++;
			}
			Arrays.sort(userNames, new PinyinComparator());
		}
	}

	protected void onResume() {
		super.onResume();
		application.setHandler(handler);
		// Another screen sets this preference to ask for a reload; the flag is cleared right after
		// one refresh is posted.
		boolean isRefresh = share.getBoolean("needRefresh", false);
		if (isRefresh) {
			listChange();
			editor.putBoolean("needRefresh", false).commit();
		}
	}

	protected void onStop() {
		// Stops background code from posting to this screen once it is no longer visible.
		application.setHandler(null);
		super.onStop();
	}

	protected void onDestroy() {
		ro.removeRosterListener(rosterListener);
		super.onDestroy();
	}

	/**
	 * Swaps the header buttons for cancel and confirm and hides the sectioned list. names and list
	 * are filled in the same loop, so index i of both refers to the same friend.
	 */
	private void add_list() {
		back.setVisibility(View.GONE);
		title.setVisibility(View.GONE);
		cancel.setVisibility(View.VISIBLE);
		confirm.setVisibility(View.VISIBLE);
		title1.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
		list.clear();
		application.getNames().clear();
		for (UserInfo fri : application.getFriends().values()) {
			application.getNames().add(fri.getUsername());
			list.add(fri.getJid());
		}

		friend_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					String jid = list.get(position);
					// Entries are stored as "jid:position", so the same jid at a different row
					// counts as a separate selection; a second tap on a row removes it.
					if (selectedJids.contains(jid + ":" + position)) {
						selectedJids.remove(jid + ":" + position);
					} else {
						selectedJids.add(jid + ":" + position);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// The application gets the selection list before any tap; later taps change this same
		// list.
		application.setFriendsList(selectedJids);
		listAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				application.getNames());
		friend_list.setAdapter(listAdapter);
	}

	private void init() {
		connection = XmppTool.getConnection();
		ro = connection.getRoster();
		// accept_all makes the roster accept every incoming subscription request without asking
		// the user.
		ro.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		ro.addRosterListener(rosterListener = new RosterListener() {
			@Override
			public void presenceChanged(Presence arg0) {
			}

			@Override
			public void entriesUpdated(Collection<String> arg0) {
			}

			@Override
			public void entriesDeleted(Collection<String> arg0) {
			}

			// Runs on Smack's listener thread. For each jid not yet known it creates a roster
			// entry, looks the user up by the part before "@", stores a UserInfo, and starts the
			// avatar download. One failing jid is logged and skipped; the list refresh is still
			// posted once after the loop.
			@Override
			public void entriesAdded(Collection<String> arg0) {
				Roster roster = connection.getRoster();
				Iterator<String> iter = arg0.iterator();
				while (iter.hasNext()) {
					String jid = iter.next();
					if (!application.getFriends().containsKey(jid)) {
						try {
							String str;
							roster.createEntry(jid, jid, null);
							str = XMPPService
									.httpGet("http://api.example/find_user_by_jid/"
											+ jid.substring(0, jid.indexOf("@")));
							HashMap<String, String> map = XMPPParser
									.parseUser(str);
							UserInfo u = new UserInfo();
							u.setJid(jid);
							u.setUrl(map.get("image_url"));
							u.setUsername(map.get("username"));
							application.getFriends().put(jid, u);
							application.getJidList().add(jid);
							downloadFile(map.get("image_url"), jid);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				listChange();
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add:
			// With no network, isConnected shows a dialog and returns false, so nothing else
			// happens.
			if (isConnected()) {
				// Not logged in: reLogin logs in on a thread and taps add again once it is done.
				if (connection.getUser() == null) {
					reLogin();
					break;
				}
				Intent i = new Intent(FriendListActivity.this,
						AddFriendsActivity.class);
				// Passes picking mode on to AddFriendsActivity.
				if (getIntent().getIntExtra("which", 0) == ADD_FRIENDS_TO_CHATROOM) {
					i.putExtra("which", ADD_FRIENDS_TO_CHATROOM);
				}
				startActivity(i);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.cancle:
			finish();
			break;
		case R.id.confirm:
			// Only sets a preference flag; the selected jids were already handed to the
			// application.
			editor.putBoolean("createRoom", true).commit();
			finish();
			break;
		}
	}

	private void reLogin() {
		// Expects the stored "jid" preference to contain "@"; the login name is the part before
		// it.
		String user_name = share.getString("jid", "");
		final String login_name = user_name.substring(0, user_name.indexOf("@"));
		connection = XmppTool.getConnection();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Waits 900 ms before logging in on the background thread.
					Thread.sleep(900);
					connection.login(login_name, share.getString("password", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Switches back to handler's thread to touch the UI; on success it re-enters
				// onClick for the add button, which now sees a user and opens AddFriendsActivity.
				handler.post(new Runnable() {
					public void run() {
						if (connection.getUser() != null) {
							onClick(friend_new);
						} else {
							Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Reloading is done through a message so callers on other threads, such as the roster
	 * listener, never touch the views themselves.
	 */
	private void listChange() {
		Message m = handler.obtainMessage();
		m.what = FREIDNLIST;
		m.obj = ro;
		m.sendToTarget();
	}

	/**
	 * Downloads one avatar on a new thread and saves it as a private app file named after the jid.
	 * Failures are only logged, so callers get no result and no error.
	 */
	public void downloadFile(final String urlPath, final String jid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream oss = null;
				System.out.println("start:" + jid);
				InputStream inputStream = null;
				ByteArrayOutputStream outputStream = null;
				byte[] data = null;
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					// Six-second connect limit; a non-200 reply leaves data null and nothing is
					// written.
					conn.setConnectTimeout(6000);
					conn.connect();
					// 得到输入流
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inputStream = conn.getInputStream();
						outputStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
						}
						data = outputStream.toByteArray();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				if (data != null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decodes at a quarter of each side, e.g. a 400x400 image becomes 100x100,
						// which lowers memory use.
						options.inSampleSize = 4;
						Bitmap cap = BitmapFactory.decodeByteArray(data, 0,
								data.length, options);
						// decodeByteArray gives null for bytes that are no image: then no file is
						// made, so no empty avatar file is left.
						if (cap != null) {
							oss = openFileOutput(jid, Context.MODE_PRIVATE);
							// PNG ignores the quality value, so 100 only fills the parameter.
							cap.compress(Bitmap.CompressFormat.PNG, 100, oss);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} catch (Error ex) {
						ex.printStackTrace();
					} finally {
						if (oss != null) {
							try {
								oss.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

				}
			}
		}).start();
	}

	private boolean isConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null active network means no connection at all; only that case shows the dialog.
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		} else {
			new AlertDialog.Builder(FriendListActivity.this).setTitle("提示")
					.setMessage("请连接网络!").setPositiveButton("确定", null).show();
			return false;
		}
	}

	public static Handler getHandler() {
		return mhandler;
	}

	/**
	 * The back key always reports false, whatever the superclass returned; other keys keep the
	 * superclass result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return handled;
	}
}
