package com.norvoria.MyFishing.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.client.dao.UserInfo;
import com.norvoria.MyFishing.client.util.XMPPParser;
import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishingFree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;

public class AddFriendsActivity extends Activity implements View.OnClickListener{
	/**
	 * The connection is taken once, when the activity is built, and reused for the roster and for
	 * the login name passed to the chat room.
	 */
	Connection connection = XmppTool.getConnection();
	private EditText id;
	private ImageButton add,back;
	private TextView notify;
	// Some of the parameter.
	private String ID;
	private RelativeLayout bar;
	private HashMap<String, String> info;
	// The lookup's answer while mHandler taps add again with it.
	private boolean looked;
	private String result;
	FishingApplication application;
	static final int FRIENDLIST = 1;
	static final int ADD_FRIENDS_TO_CHATROOM = 2;
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.chat_friend_add);
			id = (EditText) this.findViewById(R.id.ID);
			notify = (TextView) this.findViewById(R.id.notify);
			add = (ImageButton) this.findViewById(R.id.add);
			back = (ImageButton) this.findViewById(R.id.back);
			bar = (RelativeLayout) this.findViewById(R.id.bar);
			application  = (FishingApplication) getApplication();
			
			bar.setOnClickListener(this);
			add.setOnClickListener(this);
			back.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.add:
					//Add the friend with specific ID to the list from the server.
					ID = id.getText().toString();
					notify.setText("");
					// Judge if the EditText is empty.
					if(!TextUtils.isEmpty(ID)){
						
						if(!application.getFriends().containsKey(ID+"@"+"chat.example")){
							
							bar.setVisibility(View.VISIBLE);
							// Create URL and get the result on a thread; mHandler (what 1) taps add
							// again with it while the bar covers the screen.
							if(!looked){
								new Thread(new Runnable() {
									public void run() {
										mHandler.obtainMessage(1, XMPPService.httpGet("http://api.chat.example" + "/find_user_by_jid/" + ID)).sendToTarget();
									}
								}).start();
								break;
							}
							// The lookup service answers with the literal body "404" when no user
							// has that ID. Any other body is handed to the XML parser.
							if("404".equals(result)){  //Can't find the user.
								notify.setText(R.string.not_find_user);
								bar.setVisibility(View.GONE);
								break;
							}else{
								// Store it to the info.
								info = XMPPParser.parseUser(result);
								Roster ro = connection.getRoster();
								// When the parse gives no map, nothing is added to the roster, and
								// neither of the navigation branches below runs.
								if(info != null){
									try {
										
	            						ro.createEntry(info.get("jid"), info.get("username"), null);
	            						UserInfo u = new UserInfo();
	            						u.setJid(info.get("jid"));
	            						u.setUrl(info.get("image_url"));
	            						u.setUsername(info.get("username"));
										// The local friends map is updated only after the roster
										// entry is created. If createEntry throws, the map is left
										// unchanged.
										application.getFriends().put(info.get("jid"),u);  
									} catch (Exception e) {
										e.printStackTrace();
										// Not added: neither navigation below runs.
										info = null;
										notify.setText("请检查网络");
										bar.setVisibility(View.GONE);
									}

								}
							}
									
						}else {
							notify.setText(this.getResources().getString(R.string.add_exist));
						}
						
						// which == 2: go back to the friend list.
						if(this.getIntent().getIntExtra("which", 0) == ADD_FRIENDS_TO_CHATROOM){
							if (info != null)
							{
							// this list is a globle variable which the activity can share
							// using application method
								boolean exist = this.application.getFriendsList().contains(info.get("username"));
								// The name and JID lists are shared through the application. The
								// contains checks stop the same friend from being listed twice.
								if(!exist)
									this.application.getFriendsList().add(info.get("username"));
								exist = this.application.getJidList().contains(info.get("jid"));
								if(!exist)
									this.application.getJidList().add(info.get("jid"));
								Intent i = new Intent(AddFriendsActivity.this,FriendListActivity.class);
								i.putExtra("which", ADD_FRIENDS_TO_CHATROOM);
								startActivity(i);
								finish();
							}
							break;
						}
						
						/*This is exit the AddFriendActivity and directly go into the ChatRoomActiviy to Chat.*/
						if(info != null){
							String jid = info.get("jid");
							String img_path = info.get("image_url");
							Intent sendIntent = new Intent(this, ChatRoomActivity.class);
							Bundle bundle = new Bundle();
							UserInfo user = new UserInfo();
							user.setJid(jid);
							user.setUrl(img_path);
							user.setUsername(info.get("username"));
							application.getJidList().add(jid);
							// Avatars are cached in the private files directory, named by JID.
							// downloadFile writes the same name through openFileOutput, so this
							// check finds it on a later add.
							String filePath = getFilesDir() + File.separator + jid;
							File img_file = new File(filePath);
							//Is the file exist.
							if(!img_file.exists())
								//Not exists.
								downloadFile(img_path,jid);
							else{
								application.getFriends().put(jid, user);
								bundle.putString("name", jid);
								bundle.putString("loginName", connection.getUser());
								sendIntent.putExtra("which", FRIENDLIST);
								sendIntent.putExtras(bundle);  
								startActivity(sendIntent);
								finish();
							}
							
						}
						
						
							
						
					}else{
						showIllegalDialog();
					}
					
				break;
			case R.id.back:
				finish();
				break;
			}
		}
		
		/**
		 * Runs on a new thread so the network read and the image decode stay off the UI thread. It
		 * always ends by messaging mHandler, even when the download or save failed, so the chat
		 * room opens either way.
		 */
		public void downloadFile(String url_path, String jid){
			
			final String urlPath = url_path;
			final String jid_temp = jid;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					System.out.println("start:"+jid_temp);
					HttpURLConnection conn = null;
					InputStream is = null;
	        		ByteArrayOutputStream bos = null;
	        		URL url;
	        		byte[] data = null;
	        		try {
						url = new URL(urlPath);
						conn = (HttpURLConnection)url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(6000);
						conn.connect();
						// Only a 200 response is read. On any other code, or on an exception, data
						// stays null and no file is written.
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
							is = conn.getInputStream();
							bos = new ByteArrayOutputStream();
		            		byte[] buffer = new byte[1024];
		            		int len = -1;
		            		while((len = is.read(buffer)) != -1){
		            			bos.write(buffer,0,len);
		            		}
		            		data = bos.toByteArray(); 
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(is != null){
							try {
								is.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(bos != null){
							try {
								bos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(conn != null){
							conn.disconnect();
						}
					}
					//Save the bitmap as the file name.
					if(data != null){
						FileOutputStream fos = null;
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();  
						    // inSampleSize 4 shrinks each side to a quarter. For example, an
						    // 800x600 image is decoded as 200x150, which is 1/16 of the pixels.
						    options.inSampleSize = 4;    //Scale width and height down to a quarter.
						    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
						    // decodeByteArray gives null for bytes that are no image: then no file is
						    // made, so no empty file stops a later download.
						    if (bitmap != null) {
								fos = AddFriendsActivity.this.openFileOutput(jid_temp, MODE_PRIVATE);
							    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						    }
						} catch (Exception e) {
							e.printStackTrace();
						}  catch (Error e) {
							e.printStackTrace();
						}finally{
							if(fos != null){
								try {
									fos.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					mHandler.sendEmptyMessage(0);
				}
			}).start();
		}
		
		/**
		 * The Handler is created with the activity, so handleMessage runs on the activity's
		 * thread. what 1 brings the lookup's answer and taps add again with it; any other message
		 * ends a download and reads the info set by the click that started it.
		 */
		private Handler mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == 1){
					looked = true;
					result = (String) msg.obj;
					onClick(add);
					looked = false;
					return true;
				}
				String jid = info.get("jid");
				String img_path = info.get("image_url");
				Intent sendIntent = new Intent(AddFriendsActivity.this, ChatRoomActivity.class);
				Bundle bundle = new Bundle();
				UserInfo user = new UserInfo();
				user.setJid(jid);
				user.setUrl(img_path);
				user.setUsername(info.get("username"));
                if(!application.getJidList().contains(jid))
                	application.getJidList().add(jid);
                application.getFriends().put(jid, user);
				bundle.putString("name", jid);
				bundle.putString("loginName", connection.getUser());
				sendIntent.putExtra("which", FRIENDLIST);
				sendIntent.putExtras(bundle);  
				startActivity(sendIntent);
				finish();
				return true;
			}
		});
		
		private void showIllegalDialog(){
			new AlertDialog.Builder(this)
			.setMessage("请追加您想要追加的人的ID")
			.setNegativeButton("确定", null)
			.show();
		}
		
		protected void onResume() {
			super.onResume();
			// The progress bar is hidden each time the screen comes back, since the add path only
			// shows it.
			bar.setVisibility(View.GONE);
		}
		
		public boolean onKeyDown(int keyCode,KeyEvent e) {
        	// The superclass handles the key first. Back then reports false, and every other key
        	// reports what the superclass did, so volume keys still work.
        	boolean handled = super.onKeyDown(keyCode,e);
            if(keyCode == KeyEvent.KEYCODE_BACK){
                
                return false;
            }
            return handled;
        }


}
