package com.norvoria.MyFishing.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.client.dao.MessageInfo;
import com.norvoria.MyFishing.client.dao.OfflineMessage;
import com.norvoria.MyFishing.client.dao.UserInfo;
import com.norvoria.MyFishing.client.dialog.ChatIcoDialog;
import com.norvoria.MyFishing.client.util.TimeRender;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.utils.ImageUtils;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatRoomActivity extends Activity implements OnClickListener {
	private List<MessageInfo> listMsg = new ArrayList<MessageInfo>();
	private ListView content_view;

	private LinearLayout layout;

	private AlertDialog.Builder addDialog = null;

	/**
	 * 1 means room, set when a room is joined or created, or when the screen opens for a room or
	 * inviting.
	 */
	private int mode = 0;// 控制消息的来源的，默认为个人

	private Chat newchat = null;

	private String username;
	private EditText edit_message;
	private ImageButton back, add;
	private ImageButton add_to_muliRoom;
	private TextView talk_to;

	private String service = "";
	private String[] jidArra;
	private String from;
	private MyAdapter adapter;
	/**
	 * Separates room names in the "chatRoom" preference.
	 */
	static final String SPLITSTR = "1@#kembo%&fishing";
	private FileOutputStream fos = null;
	private FileInputStream fis = null;
	private ObjectOutputStream oos = null;
	private ObjectInputStream ois = null;

	/**
	 * Incoming records are chatname + SEPRATOR + text; outgoing records are the bare text.
	 * readRecordFromFile tells them apart by whether chatname occurs in the record.
	 */
	private ArrayList<String> chatMsg = new ArrayList<String>();
	/**
	 * Records are sender local part + SEPRATOR + text, or "me" + SEPRATOR + text for our own
	 * messages.
	 */
	private ArrayList<String> groupChatMsg = new ArrayList<String>();

	private Connection connection;
	private ChatManagerListener chatListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fishing_bbs_chat);
		// initView must run before fromWhich, which needs chatname, share, application and
		// talk_to.
		connection=XmppTool.getConnection();
		initView();
		fromWhich();
		resizeViews();
	}
	
	private void resizeViews() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		LinearLayout top_area = (LinearLayout) this.findViewById(R.id.chat_top_area_container);
		
		// fill parent
		top_area.getLayoutParams().width = screenWidth;

		// Height is 180/480 of the width, for example 720 px wide gives 270 px.
		top_area.getLayoutParams().height = screenWidth * 180 / 480;
	}
	
	/**
	 * A "room" extra wins and joins that room. ADD_FRIENDS_TO_CHATROOM opens the invite dialog.
	 * Anything else opens a one-to-one chat with chatname, loading its history only for
	 * FREIDNLIST.
	 */
	private void fromWhich() {
		int flag = this.getIntent().getIntExtra("which", 0);
		
		if (flag == FREIDNLIST) {
			
			final FishingApplication application = (FishingApplication) getApplication();
			UserInfo user = application.getFriends().get(chatname);
			// Stored history is queued to the handler before the offline messages below, so it is
			// listed first.
			getChatToList();
			String title = user == null ? chatname : user.getUsername();
			talk_to.setText(title);
			if (chatMsg.size() > 0) {
				readRecordFromFile();
			}
			
			if (application.getOfflineInfo().size() != 0) {
				HashMap<String, ArrayList<String>> offlineInfo = application.getOfflineInfo();
				if (offlineInfo.containsKey(chatname)) {
					ArrayList<String> msgList = offlineInfo.get(chatname);
					for (int i = 0; i < msgList.size(); i++) {
						String msg = msgList.get(i);
						// chatname must contain "@", or substring(0, -1) throws.
						String array[] = { chatname.substring(0, chatname.indexOf("@")), 
										msg, TimeRender.getDate(), "IN" };
						chatMsg.add(chatname + SEPRATOR + msg);

						Message loadMessage = handler.obtainMessage();
						loadMessage.what = 1;
						loadMessage.obj = array;
						loadMessage.sendToTarget();
					}
					// Shown once only; from here on they are part of chatMsg and are saved on
					// leaving.
					offlineInfo.remove(chatname);
				}
			}
			
		}
		
		String room = this.getIntent().getStringExtra("room");
		if (!TextUtils.isEmpty(room)) {
			mode = 1;
			joinRoom(room);
		} else if (flag == ADD_FRIENDS_TO_CHATROOM) {
			mode = 1;
			addFriendsInRoom();
		} else {
			// Registered on the shared connection; onDestroy removes it again.
			ChatManager chatManager = XmppTool.getConnection().getChatManager();
			chatManager.addChatListener(chatListener = new ChatManagerListener() {
				@Override
				public void chatCreated(Chat chat, boolean createdLocally) {
					chat.addMessageListener(new MessageListener() {
						@Override
						public void processMessage(Chat chat,
								org.jivesoftware.smack.packet.Message chatMessage) {
							String info = chatMessage.getBody();
							if (info == null) {
								return;// a typing notification has no text
							}
							// getFrom() carries the resource, so contains is used rather than
							// equals.
							if (chatMessage.getFrom().contains(chatname)) {
									// This runs on the Smack thread, so the row is added through
									// the handler.
									chatMsg.add(chatname + SEPRATOR + info);
									String message_in[] = {chatname.substring(0, chatname.indexOf("@")),
											info, TimeRender.getDate(), "IN" };
									Message message = handler.obtainMessage();
									message.what = 1;
									message.obj = message_in;
									message.sendToTarget();
							} else if (!isFinishing()) {
								// another friend's message waits for that friend's chat
								String sender = chatMessage.getFrom();
								// Keyed by the bare JID: "a@host/res" becomes "a@host".
								application.chatoffline(sender.split("/")[0], chatMessage.toXML());
							}
						}
					});
				}
			});
			// Smack reports locally created chats to chatCreated too, so this chat also gets the
			// message listener above.
			newchat = chatManager.createChat(chatname, null);
		}

		ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);

		bt_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isConnected()) {
					// A null user means the connection is not logged in. A failed relogin is only
					// printed, and sending is tried anyway.
					if(connection.getUser()==null){
						reLogin();
					}
					sendMsg();
				}

			}
		});
	}
	private void reLogin() {
		String jid=share.getString("jid", "");
		String user=jid.substring(0, jid.indexOf("@"));
		connection=XmppTool.getConnection();
		try {
			// Blocks the calling thread, here the UI thread, for 900 ms. The stored jid must
			// contain "@".
			Thread.sleep(900);
			connection.login(user,share.getString("password", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean isConnected() {
		// 网络是否可用
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		boolean open = false;
		// No active network shows the dialog; a network that is present but unavailable returns
		// false silently.
		if (mNetworkInfo != null) {
			open = mNetworkInfo.isAvailable();
		} else {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请连接网络!").setPositiveButton("确定", null).show();
		}
		return open;
	}

	private void getChatToList() {
		try {
			// `file` is where saveRecord writes. Whichever of getChatToList, createRoom or
			// joinRoom set it last decides which record file is overwritten on leaving.
			file = new File(getFilesDir() + File.separator + chatname + ".obj");
			if (!file.exists()) {
				// An empty file makes readObject throw EOFException on the next open, which is
				// caught, leaving the list empty.
				file.createNewFile();
			} else {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				ois.close();
				// Content that is not a list is ignored and the current list is kept.
				if (obj instanceof ArrayList<?>) {
					chatMsg = (ArrayList<String>) obj;
				}
				System.out.println(chatMsg + "---------------------read");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getGroupMsgToList(String room) {
		file = new File(getFilesDir() + File.separator + room + ".obj");
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				ois.close();
				if (obj instanceof ArrayList<?>) {
					groupChatMsg = (ArrayList<String>) obj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void readGroupRecordFromFile(String room) {
		for (int i = 0; i < groupChatMsg.size(); i++) {
			String msgRecord = groupChatMsg.get(i);
			String jid = msgRecord.split(SEPRATOR)[0];
			String array[];
			if (!"me".equals(jid)) {
				// The text is taken after the prefix instead of split()[1], so text containing the
				// separator stays whole.
				String msg = msgRecord.substring(jid.length() + SEPRATOR.length());
				// Records keep no time, so every row shows the load time.
				array = new String[] { jid, msg, TimeRender.getDate(), "IN" };
			} else {
				array = new String[] { username.substring(0, username.indexOf("@")),
						msgRecord.substring(jid.length() + SEPRATOR.length()), TimeRender.getDate(), "OUT" };
			}
			Message loadMessage = handler.obtainMessage();
			loadMessage.what = 5;
			loadMessage.obj = array;
			loadMessage.sendToTarget();

		}

	}

	private void readRecordFromFile() {
		for (int i = 0; i < chatMsg.size(); i++) {
			String msgDetailRecord = chatMsg.get(i);
			String[] array;
			if (msgDetailRecord.contains(chatname)) {
				String msg = msgDetailRecord.substring(chatname.length() + SEPRATOR.length());
				array = new String[] { chatname.substring(0, chatname.indexOf("@")), msg, 
						TimeRender.getDate(), "IN" };
			} else {
				array = new String[] { username.substring(0, username.indexOf("@")),
						msgDetailRecord, TimeRender.getDate(), "OUT" };
			}

			Message loadMessage = handler.obtainMessage();
			loadMessage.what = 1;
			loadMessage.obj = array;
			loadMessage.sendToTarget();

		}
	}

	private void initView() {
		share = PreferenceManager.getDefaultSharedPreferences(this);
		editor = share.edit();
		username = XmppTool.getConnection().getUser();
		pb = (ProgressBar) this.findViewById(R.id.formclient_pb);
		content_view = (ListView) this
				.findViewById(R.id.formclient_listview);

		edit_message = (EditText) this.findViewById(R.id.formclient_text);
		back = (ImageButton) this.findViewById(R.id.back);
		add_to_muliRoom = (ImageButton) this.findViewById(R.id.add_to_muliRoom);
		talk_to = (TextView) this.findViewById(R.id.talk_to);
		add = (ImageButton) findViewById(R.id.add);
		chatTopArea = (LinearLayout) findViewById(R.id.chat_top_area_container);

		back.setOnClickListener(this);
		add_to_muliRoom.setOnClickListener(this);
		add.setOnClickListener(this);

		content_view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		adapter = new MyAdapter(this);
		content_view.setAdapter(adapter);

		Bundle params = getIntent().getExtras();
		chatname = params.getString("name");
		
		application = (FishingApplication) getApplication();
		
	}

	protected void sendMsg() {

		String info = edit_message.getText().toString();
		// In room mode nothing is sent before a room is joined, and the text stays in the box.
		if (mode == 1 && muc == null) {
			return;// no room joined yet: the text stays
		}
		if (info.length() > 0 && !TextUtils.isEmpty(username)) {
			chatMsg.add(info);
			listMsg.add(new MessageInfo(username.substring(0, username.indexOf("@")), 
							info, TimeRender.getDate(),"OUT" ));
			adapter.notifyDataSetChanged();
			if (mode == 1) {
				groupChatMsg.add("me" + SEPRATOR + info);
				try {
					// On success the box is cleared and the method returns before the send button
					// is shown again. On failure the text stays.
					muc.sendMessage(info);
					edit_message.setText("");
					return;
				} catch (XMPPException e) {
					e.printStackTrace();
					return;
				}
			} else {
				try {
					// A failed one-to-one send is only printed; the text is still cleared below.
					newchat.sendMessage(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		edit_message.setText("");
		ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
		bt_send.setVisibility(View.VISIBLE);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			showToolDialog();
			break;
		case R.id.back:
			editor.putBoolean("needRefresh", true).commit();// 更新好友列表数据
			application.getFriendsList().clear();
			
			// Both lists go to the same `file`. When both are non-empty, the group write replaces
			// the one-to-one write.
			if(chatMsg.size()!=0)//进行单人的对话记录存储
				saveRecord(chatMsg);
			
						
			if(groupChatMsg.size()!=0) {//群对话
				saveRecord(groupChatMsg);//存储对话的聊天记录
				System.out.println(groupChatMsg+"聊天室--join!");
			}
			
			this.finish();
			
			break;
		case R.id.add_to_muliRoom:
			addFriendsInRoom();
			break;
		case R.id.btn_forum_icon:
			if (dialogTool.isShowing()) {
				dialogTool.dismiss();
			}
			new ChatIcoDialog(this, handler).show();
			break;
		case R.id.btn_forum_photo:
			if (dialogTool.isShowing()) {
				dialogTool.dismiss();
			}
			selectPicDialog();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {

		// what: 1 one-to-one row, 2 show progress, 3 progress in arg1, 4 hide progress, 5 room
		// row, 6 insert an emoticon code, 7 upload result.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String[] array = (String[]) msg.obj;
				listMsg.add(new MessageInfo(array[0], array[1], array[2], array[3]));
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if (pb.getVisibility() == View.GONE) {
					pb.setMax(100);
					pb.setProgress(0);
					pb.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				int bytesRead = msg.arg1;
				pb.setProgress(bytesRead);
				break;
			case 4:
				pb.setVisibility(View.GONE);
				break;
			case 5:
				String[] array2 = (String[]) msg.obj;
				listMsg.add(new MessageInfo(array2[0], array2[1], array2[2], array2[3]));
				adapter.notifyDataSetChanged();
				break;
			case 6:
				String str = (String) msg.obj;
				if (msg.obj == null) {
					str = "[icon_1.png]";
				}
				edit_message.append(str);

				break;
			case 7:
				String imgPath = (String) msg.obj;
				if (!TextUtils.isEmpty(imgPath)) {
					// Sent as a picture message; getView shows it as a picture only if the
					// returned path starts with `uri`.
					edit_message.setText("[" + imgPath + "]");
					sendMsg();
				} else {
					Toast.makeText(getApplicationContext(), "图片太大", Toast.LENGTH_SHORT).show();
					ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
					bt_send.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
		}

	

	};

	private File file = null;

	public Drawable resizeBit(String path) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wmManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wmManager.getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		float desinty = dm.scaledDensity;
		try {
			Bitmap bit = BitmapFactory.decodeFile(path);

			if (bit != null) {
				Drawable d;
				int bitmapWidth = bit.getWidth();
				int bitmapHeight = bit.getHeight();
				// Small pictures grow by 1.5, for example 200x100 on a 720 px screen gives
				// 300x150. Larger ones get the screen width less 95 scaled dp, keeping the ratio:
				// at density 2 that is 530 px, so 1000x500 becomes 530x265.
				if (bitmapWidth < (screenWidth / 2)) {
					int width1 = (int) (bitmapWidth * 1.5);
					int height1 = (int) (bitmapHeight * 1.5);
					Bitmap bit2 = Bitmap
							.createScaledBitmap(bit, width1, height1, true);
					d = new BitmapDrawable(bit2);
				} else {
					double scale = (bitmapHeight * 1.0 / bitmapWidth * 1.0);
					int bitmapWidth1 = (int) (screenWidth - 95 * desinty);
					int bitmapHeight1 = (int) (bitmapWidth1 * scale);
					Bitmap bit2 = Bitmap.createScaledBitmap(bit, bitmapWidth1,
							bitmapHeight1, true);
					System.out.println("::BitmapWidth:" + bit2.getWidth() + " BitmapHeight:" + bit2.getHeight());
					d = new BitmapDrawable(bit2);
				}
				return d;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
		return null;
	}

	private void saveRecord(ArrayList<String> chatMsg2) {

		if (file == null) {
			return;
		}
		try {
			System.out.println(chatMsg2+"------------write");
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(chatMsg2);
			// The object stream buffers, so oos.flush() must run before fos is closed below.
			// Otherwise the buffered tail would never reach the file.
			fos.flush();
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	
	

	private String chatname;
	private HorizontalScrollView sv;


	

	private FishingApplication application;
	private SharedPreferences share;
	private android.content.SharedPreferences.Editor editor;

	private Uri url;
	private String img_path;
	
	

	private View.OnClickListener listener() {
		final OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ChatRoomActivity.this
						.getApplicationContext(), FriendListActivity.class);
				intent.putExtra("talk_to", talk_to.getText().toString());
				intent.putExtra("which", ADD_FRIENDS_TO_CHATROOM);
				startActivity(intent);
			}
		};

		return listener;
	}
	
	
	private LinearLayout chatTopArea;
	private AlertDialog dialogTool;
	private ProgressBar pb;
	private MultiUserChat muc;
	


	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context cxt;

		public MyAdapter(ChatRoomActivity formClient) {
			cxt = formClient;
		}

		public int getCount() {
			return listMsg.size();
		}

		public Object getItem(int position) {
			return listMsg.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated each time; convertView is never reused.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			inflater = (LayoutInflater) cxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (listMsg.get(position).getFrom().equals("IN")) {
				convertView = inflater.inflate(R.layout.message_in, null);
			} else {
				convertView = inflater.inflate(R.layout.message_out, null);
			}
			
			TextView text = (TextView) convertView.findViewById(R.id.msg);
			ImageView head_img=(ImageView) convertView.findViewById(R.id.head_image);
			if (listMsg.get(position).getFrom().equals("IN")) {
				try {
					Bitmap bit=null;
					// A null chatname falls back to an avatar file named sender@service, and to
					// the default picture when that file is missing.
					if(!(chatname==null)){
						bit=BitmapFactory.decodeFile(getFilesDir()+File.separator+chatname);
						
					}
					else {
						String path=getFilesDir()+File.separator+listMsg.get(position).getUsername()+"@"+service;
						File file=new File(path);
						if(!file.exists()){
						 bit=BitmapFactory.decodeResource(getResources(), R.drawable.list_default);
						}
						else {
							bit=BitmapFactory.decodeFile(path);
						}
					}
					if (bit != null) {
						head_img.setImageBitmap(bit);
					}
					
				
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				catch (Error ee) {
					ee.printStackTrace();
				}
				}
			String msg = listMsg.get(position).getMsg();
			// A picture message is "[" + url + "]" with the url starting with `uri`. The local
			// copy lives under external storage at the part of the url after "photo/".
			if (msg.contains("[" + uri) && msg.endsWith("]")) {

				String name = msg.substring(1, msg.length() - 1);
				File baseDir = Environment.getExternalStorageDirectory();
				String path = baseDir
						+ File.separator
						+ name.substring(name.indexOf("photo/") + 6,
								name.length());

				// Canonical paths resolve ".." and links, so a name leading outside external
				// storage is shown as plain text instead of being read or downloaded.
				if (!isInsideDirectory(baseDir, new File(path))) {
					text.setText(msg);
				} else if (fileExist(path)) {
					Drawable drawable = resizeBit(path);
					if (drawable != null) {
						Bitmap bit2 = ((BitmapDrawable) drawable).getBitmap();

						int width2 = bit2.getWidth();
						int height2 = bit2.getHeight();
						text.setWidth(width2);
						text.setHeight(height2);
						text.setBackgroundDrawable(drawable);
					}
					ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
					bt_send.setVisibility(View.VISIBLE);
				} else {
					downloadFile(name, path, text);
				}
			} else {
				SpannableString spannableString = new SpannableString(msg);
				// Matches codes like "[icon_12.png]" and shows drawable "icon_12s". The name is
				// cut between "[" and the first ".".
				Pattern pattern = Pattern.compile("\\[icon_\\d*.png\\]*");
				Matcher matcher = pattern.matcher(msg);
				while (matcher.find()) {
					String temp = matcher.group();
					int start = matcher.start();
					int end = matcher.end();
					temp = temp.substring(temp.indexOf("[") + 1,
							temp.indexOf("."));
					temp += "s";
					int id = getResources().getIdentifier(temp, "drawable",
							getPackageName());

					ImageSpan span = new ImageSpan(getApplicationContext(), id,
							ImageSpan.ALIGN_BASELINE);
					

					spannableString.setSpan(span, start, end, 0);
				}
				text.setText(spannableString);

			}
			return convertView;
		}

	}

	private boolean isInsideDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/sdcard2" from counting as inside
			// "/sdcard". An IOException counts as outside.
			return targetPath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean fileExist(String path) {
		File file = new File(path);

		if (file.exists()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (resultCode == Activity.RESULT_CANCELED) {

		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == SELECT_PIC_BY_PICK_PHOTO) // 从相册选择图片后上传
		{
			Uri uri = data.getData();

			String[] proj = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(uri, proj, null,
					null,
					null);

			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				img_path = cursor.getString(column_index);
				cursor.close();
			} else {
				img_path = uri.getPath();
			}
			try {
				Bitmap bit = BitmapFactory.decodeFile(img_path, options);
				// The picked file is rotated and overwritten in place as PNG before upload.
				bit = ImageUtils.rotaingImageView(img_path, bit);// 根据相片方向，旋转到合适方向
				if (bit != null) {
					FileOutputStream out = new FileOutputStream(img_path);
					bit.compress(Bitmap.CompressFormat.PNG, 100, out);// 将bit重保存到img_path中;
					out.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			catch (Error ee) {
				ee.printStackTrace();
			}
			
			ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
			// Hidden until the upload result arrives through what 7.
			bt_send.setVisibility(View.INVISIBLE);

			uploadImage(img_path);

		} else {// 拍照
			url = data.getData();
			Bitmap bit=null;
			// With a content URI the photo is scaled, rotated and saved as a new PNG named by time
			// stamp, on external storage when mounted, else in app files.
			if (url != null) {
				try {
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(url, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					if (cursor != null) {
						int colomnIndex = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						img_path = cursor.getString(colomnIndex);
						cursor.close();
					} else {
						img_path = url.getPath();
					}
					String pathString = null;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						pathString = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
					} else {
						pathString = getFilesDir().getAbsolutePath();
					}
					String time_stamp = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
					
					String imgPath = time_stamp + ".png";
					FileOutputStream fos2 = null;
					if (pathString != null) {
						bit = BitmapFactory.decodeFile(img_path,options);
						bit=ImageUtils.checkAndScaleIfNeeded(bit);
						bit = ImageUtils.rotaingImageView(img_path, bit);
						if (bit != null) {
							img_path = pathString + File.separator + imgPath;
							fos2 = new FileOutputStream(img_path);
							bit.compress(Bitmap.CompressFormat.PNG, 100, fos2);
							fos2.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				catch (Error ee) {
					ee.printStackTrace();
				}

			} else {
				// / sdcard中
				String pathString = null;
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}

				String name = DateFormat.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";
				Bitmap camera_ico = null;
				Bundle bundle = data.getExtras();
				
				String path_data = getFilesDir().getAbsolutePath();
				String path_sdcard = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				if (bundle != null) {
					camera_ico = (Bitmap) bundle.get("data");
					camera_ico=ImageUtils.checkAndScaleIfNeeded(camera_ico);
				}

				// External storage is preferred when it exists; when neither directory exists, the
				// external one is created.
				if (checkDirectory(path_data) || checkDirectory(path_sdcard)) {

					if (checkDirectory(path_sdcard)) {
						pathString = path_sdcard + File.separator + name;

					} else {
						pathString = path_data + File.separator + name;
					}
				} else {
					Log.v("checkResult", "check");
					File file = new File(path_sdcard);
					file.mkdirs();
					pathString = path_sdcard + "/" + name;
				}
				FileOutputStream fos2 = null;
				try {
					fos2 = new FileOutputStream(pathString);

					camera_ico.compress(Bitmap.CompressFormat.JPEG, 100, fos2);

					img_path = pathString;

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos2 != null) {
						try {
							fos2.flush();
							fos2.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
			bt_send.setVisibility(View.INVISIBLE);
			uploadImage(img_path);
		}
	}

	private void uploadImage(final String path2) {
		Thread uploadImage = new Thread(new Runnable() {
			@Override
			public void run() {

				// Runs off the UI thread; the result comes back as what 7.
				String upload_return = XMLParser.parseUpload(path2);
				System.out.println(upload_return + "return mesage!");
				Message msg = new Message();
				msg.obj = upload_return;
				msg.what = 7;
				handler.sendMessage(msg);
			}
		});
		uploadImage.start();

	}

	private void showToolDialog() {
		// Built once and reused; each button is a quarter of the screen width, for example 180 px
		// on 720.
		if (dialogTool == null) {
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.fishing_chat_dialog, null);
			int btnSize = getResources().getDisplayMetrics().widthPixels / 4;
			Button btn_icon = (Button) view.findViewById(R.id.btn_forum_icon);
			btn_icon.setOnClickListener(this);
			Button btn_photo = (Button) view.findViewById(R.id.btn_forum_photo);
			btn_photo.setOnClickListener(this);
			btn_icon.getLayoutParams().width = btnSize;
			btn_icon.getLayoutParams().height = btnSize;
			btn_photo.getLayoutParams().width = btnSize;
			btn_photo.getLayoutParams().height = btnSize;
			dialogTool = new AlertDialog.Builder(this).setTitle("工具").setIcon(0).setView(view)
					.setNegativeButton("取消", null).create();
		}
		dialogTool.show();
	}

	private final static int SELECT_PIC_BY_PICK_PHOTO = 1;

	/**
	 * 选择拍照或从相册中选择
	 */
	private void selectPicDialog() {
		AlertDialog.Builder selectPic = new AlertDialog.Builder(this);
		String[] arrPic = getResources().getStringArray(R.array.pic_choose);

		selectPic.setTitle(" ");
		selectPic.setIcon(R.drawable.camera);

		selectPic.setItems(arrPic, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Item order must match R.array.pic_choose. Camera uses request code 0, which
				// onActivityResult handles in its last branch.
				case 0:
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);// action is
																// capture
					startActivityForResult(intent, 0);
					break;
				case 1:
					openSelectPic();
					break;
				}
			}

		});
		AlertDialog dialogSelect = selectPic.create();
		dialogSelect.show();

	}

	/**
	 * 选择图库中的图片
	 */
	private void openSelectPic() {
		Intent intentpickphotos = new Intent();
		intentpickphotos.setType("image/*");
		intentpickphotos.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentpickphotos, SELECT_PIC_BY_PICK_PHOTO);
	}

	private boolean checkDirectory(String pathSdCard) {
		File file = new File(pathSdCard);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private void downloadFile(final String urlPath, final String filePath,
			final TextView textView) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				InputStream inputStream = null;
				ByteArrayOutputStream bos = null;
				byte[] array = null;
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					// Only the connect time is limited. A non-200 reply leaves array null, so
					// nothing is drawn and the send button is left as it is.
					conn.setConnectTimeout(6000);
					conn.connect();
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						inputStream = conn.getInputStream();
						bos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];

						int len = 0;
						while ((len = inputStream.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						array = bos.toByteArray();

					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (bos != null) {
						try {
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (array != null) {
					File file = new File(filePath);

					FileOutputStream fos2 = null;
					try {
						fos2 = new FileOutputStream(file);
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inSampleSize = 1;
						// Re-encoded as PNG at the local path. Bytes that do not decode leave bp
						// null, and the exception takes the toast path.
						Bitmap bp = BitmapFactory.decodeByteArray(array, 0,
								array.length, option);
						bp.compress(Bitmap.CompressFormat.PNG, 100, fos2); // 压缩为png

						// View changes must run on the UI thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								Drawable dr = resizeBit(filePath);
								if (dr != null) {
									Bitmap bit = ((BitmapDrawable) dr)
											.getBitmap();
									int width = bit.getWidth();
									int height = bit.getHeight();
									textView.setWidth(width);
									textView.setHeight(height);
									textView.setBackgroundDrawable(dr);

								}
								ImageButton bt_send = (ImageButton) findViewById(R.id.formclient_btsend);
								bt_send.setVisibility(View.VISIBLE);
							}
						});

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						// Toast must be shown on the UI thread
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "图片太大内存溢出!",
										Toast.LENGTH_LONG).show();
							}
						});
						e.printStackTrace();
					} catch (Error ee) {
						ee.printStackTrace();
					}
					finally {
						if (fos2 != null) {
							try {
								fos2.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set when the invite selection changes; the dialog is rebuilt from the new selection,
		// then the flag is reset.
		boolean isCreate = share.getBoolean("createRoom", false);
		if (isCreate) {//刷新
			if (dialog != null) {
				dialog.dismiss();
			}
			addFriendsInRoom();
			editor.putBoolean("createRoom", false).commit();
		}
	}

	static final int FREIDNLIST = 1;
	private Dialog dialog;

	static final int ADD_FRIENDS_TO_CHATROOM = 2;

	@SuppressLint("NewApi")
	private void addFriendsInRoom() {
		sv = (HorizontalScrollView) getLayoutInflater().inflate(R.layout.chat_friend_to_room, null);
		layout = (LinearLayout) sv.findViewById(R.id.list);
		int iconSize = getResources().getDisplayMetrics().widthPixels / 5;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		ImageView view = new ImageView(this);
		view.setPadding(5, 5, 5, 5);
		view.setLayoutParams(params);
		view.setOnClickListener(listener());
		view.setImageDrawable(getResources().getDrawable(R.drawable.forum_chat_room_add));
		// addDialog is reset after show, so each call builds a fresh dialog around the freshly
		// inflated sv.
		if (addDialog == null) {
			addDialog = new AlertDialog.Builder(this).setTitle("聊天信息").setView(sv)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						ArrayList<String> invitList = application.getFriendsList();

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// At least two friends must be picked, since the caller makes the
							// third member.
							if (invitList.size() + 1 > 2) {
								String room = "";

								int count = invitList.size();

								jidArra = new String[count];

								for (int i = 0; i < count; i++) {

									// Friend entries look like "jid:index". No SEPRATOR occurs in
									// them, so the whole entry lands in jidArra and createRoom
									// cuts it at ":". The index picks a display name; for names
									// "A" and "B" the room is "A,B".
									jidArra[i] = invitList.get(i).split(SEPRATOR)[0];
									int nameId = Integer.parseInt(invitList.get(i).split(":")[1]);
									room = room + application.getNames().get(nameId) + ",";
								}
								if (!TextUtils.isEmpty(room)) {
									createRoom(room.substring(0, room.length() - 1));

									listMsg.clear();
									adapter.notifyDataSetChanged();
								}
								
							} else {
								finish();
								dialog.dismiss();
							}
						}
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel closes the screen only when it was opened just for inviting.
							if (getIntent().getIntExtra("which", 0) == ADD_FRIENDS_TO_CHATROOM) {
								ChatRoomActivity.this.finish();
							}
							dialog.dismiss();
						}
					});

			if (getIntent().getIntExtra("which", 0) != ADD_FRIENDS_TO_CHATROOM) {
			
				try {
					ImageView avatar = new ImageView(this);
					avatar.setPadding(5, 5, 5, 5);
					avatar.setLayoutParams(params);
					Bitmap own = BitmapFactory.decodeFile(getFilesDir() + File.separator + chatname);
					if (own == null) {
						avatar.setImageDrawable(getResources().getDrawable(R.drawable.list_default));
					} else {
						avatar.setImageBitmap(own);
					}
					
					layout.addView(avatar);

					ArrayList<String> list = application.getFriendsList();
					for (int i = 0; i < list.size(); i++) {
						// The current partner is skipped here because that avatar was already
						// added first.
						if (!list.get(i).contains(chatname)) {
							ImageView img = new ImageView(this);
							Bitmap bit = BitmapFactory.decodeFile(getFilesDir()
									+ File.separator + list.get(i).split(":")[0]);
							
							if (bit == null) {
								img.setImageDrawable(getResources().
										getDrawable(R.drawable.list_default));
							} else {
								img.setImageBitmap(bit);
							}
							img.setLayoutParams(params);
							layout.addView(img);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}

			}
			layout.addView(view);
			
		}
		dialog = addDialog.show();
		addDialog = null;
	}
	/**
	 * Splits every stored record into sender and text. Changing it leaves existing record files
	 * unreadable as sender/text pairs, and split() reads it as a regular expression.
	 */
	private static final String SEPRATOR = "7da_8db-9cc@f12_89";// 用来分割用户名 和用户 发送的信息
	/**
	 * A message counts as a picture only when it contains "[" followed by this prefix and ends
	 * with "]".
	 */
	private static final String uri = "http://photos.example/system/images/photo/";// 图片消息的地址前缀

	protected void createRoom(String room_id) {
		// Saved before `file` is switched to the room file, so the one-to-one history still goes
		// to the partner's file.
		saveRecord(chatMsg);// the one-to-one record stays in its own file
		chatMsg.clear();
		file = new File(getFilesDir() + File.separator + room_id + ".obj");
		if (!file.exists()) {
			try {
				// Room names are appended with SPLITSTR, and only when the room file is first
				// created.
				String chatRoom = share.getString("chatRoom", "");
				editor.putString("chatRoom", chatRoom + room_id + SPLITSTR).commit();
				file.createNewFile();// 聊天对象的文件
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		talk_to.setText(room_id);
		connection = XmppTool.getConnection();
		// With fewer than two friends picked, the title changes but no room is made.
		if (application.getFriendsList().size() < 2) {
			return;
		}
		if (isConnected()) {
			if (connection.getUser() == null) {
				reLogin();
			}
			try {
				
				service = connection.getServiceName();

				muc = new MultiUserChat(connection, room_id  + "@fishing."+service);// 动态设置聊天室属性
				
				
				muc.addMessageListener(new PacketListener() {

					@Override
					public void processPacket(Packet packet) {
						org.jivesoftware.smack.packet.Message message_packet = (org.jivesoftware.smack.packet.Message) packet;
						String from = message_packet.getFrom();
						String username_rp;
						// The nickname is the full JID, so a room sender looks like
						// "room@host/me@host/res" and split("/")[1] gives "me@host". That is
						// compared with the own JID cut at "/", so the room's echo of our own
						// messages is dropped.
						if (from.contains("/") && !from.split("/")[1].equals(username.substring(0, username.indexOf("/")))) {
							Message message=new Message();

							if(message_packet.getBody()!=null){
								
								username_rp = from.split("/")[1];
								String info = message_packet.getBody();
								groupChatMsg.add(username_rp.substring(0,username_rp.indexOf("@"))
										+ SEPRATOR + info);
							
								String message_in[] = {
										username_rp.substring(0,
												username_rp.indexOf("@")),
										info, TimeRender.getDate(), "IN" };
								
							 message = handler.obtainMessage();
								message.what = 5;
								message.obj = message_in;
								message.sendToTarget();
							}

						}
					}
				});

				muc.create(connection.getUser());

				Form submitForm;

				Form form = muc.getConfigurationForm();
				
				submitForm = form.createAnswerForm();

				for (Iterator<?> fields = form.getFields(); fields.hasNext();) {
					FormField field = (FormField) fields.next();

					// Every visible field keeps the server default. The room stays locked to
					// others until this form is sent, so it must go before the invites.
					if (!FormField.TYPE_HIDDEN.equals(field.getType())
							&& field.getVariable() != null) {
						submitForm.setDefaultAnswer(field.getVariable());
					}
				}

				List<String> owners = new ArrayList<String>();
				owners.add(connection.getUser());
				muc.sendConfigurationForm(submitForm);

				for (int i = 0; i < jidArra.length; i++) {
					String user = jidArra[i];
					muc.invite(user.substring(0, user.indexOf(":")),
							"Let's Chat!");
				}
				
				adapter.notifyDataSetChanged();
				mode = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void joinRoom(String room) {//加入一个聊天室
		connection = XmppTool.getConnection();
		if (isConnected()) {
			if (connection.getUser() == null) {
				reLogin();
			}
			talk_to.setText(room);

			file = new File(getFilesDir() + File.separator + room + ".obj");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
			
				service = connection.getServiceName();
				// Lower-cased because the waiting room messages are looked up by this exact
				// string.
				String room_now = (room + "@fishing." + service).toLowerCase();
				muc = new MultiUserChat(connection, room_now);
				DiscussionHistory history = new DiscussionHistory();
				// Existing comment aside, the own nickname is the full JID, which the listener
				// relies on.
				history.setMaxStanzas(0);// the room's record is its file and the waiting messages: no replay of them
				muc.join(connection.getUser(), null, history, SmackConfiguration.getPacketReplyTimeout());

				// Stored history first, then waiting messages, then the live listener. The handler
				// queue is first in, first out, so the list shows them in that order.
				getGroupMsgToList(room);// 读取聊天记录

				readGroupRecordFromFile(room);
				
				HashMap<String, ArrayList<OfflineMessage>> chat_offlineInfo = application.getChat_offlineInfo();
				if (chat_offlineInfo.size() > 0 && chat_offlineInfo.keySet().contains(room_now)) {
					ArrayList<OfflineMessage> messageList = chat_offlineInfo.get(room_now);
					for (int i = 0; i < messageList.size(); i++) {
						OfflineMessage offlineMessage = messageList.get(i);
						String username = offlineMessage.getJid().substring(0, offlineMessage.getJid().indexOf("@"));
						String[] array;
						if (connection.getUser().contains(username)) {
							array = new String[] { username, offlineMessage.getContent(), TimeRender.getDate(), "OUT" };
						} else {
							array = new String[] { username, offlineMessage.getContent(), TimeRender.getDate(), "IN" };
						}
						// Stored in the same form as live room records, so the next load reads
						// them back.
						groupChatMsg.add(("OUT".equals(array[3]) ? "me" : username) + SEPRATOR + array[1]);

						Message loadMessage = handler.obtainMessage();
						loadMessage.what = 5;
						loadMessage.obj = array;
						loadMessage.sendToTarget();

					}
					// Removed so that the waiting messages are shown only once; they now live in
					// groupChatMsg.
					chat_offlineInfo.remove(room_now);
				}

				muc.addMessageListener(new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						String username_rp;
						org.jivesoftware.smack.packet.Message message_packet = (org.jivesoftware.smack.packet.Message) packet;
						from = message_packet.getFrom();

						System.out.println(message_packet.getBody());
						if (message_packet.getBody() != null && from.contains("/")
								&& !from.split("/")[1].equals(username.substring(0,
										username.indexOf("/")))) {

							username_rp = from.split("/")[1];
							String info = message_packet.getBody();
							groupChatMsg.add(username_rp.substring(0, username_rp.indexOf("@"))
										+ SEPRATOR + info);
							String array[] = { 
									username_rp.substring(0, username_rp.indexOf("@")),
									info, TimeRender.getDate(), "IN" };

							Message loadMessage = handler.obtainMessage();
							loadMessage.what = 5;
							loadMessage.obj = array;
							loadMessage.sendToTarget();
						}
					}
				});

				adapter.notifyDataSetChanged();
				mode = 1;
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before the activity goes, as the listener holds this screen.
		if (chatListener != null) {// the shared connection keeps no finished chat screen
			connection.getChatManager().removeChatListener(chatListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back follows the same path as the back button, so the history is saved; false is
			// returned after the screen finishes.
			onClick(back);// leaves like the back button, the history saved
			return false;
		} else {
			return handled;
		}
	}

}
