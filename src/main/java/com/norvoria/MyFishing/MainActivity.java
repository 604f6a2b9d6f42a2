/*
 * Home screen of the fishing app. It sizes its buttons from the display and sends each tap to the
 * diary, list, photo, directory, information, settings or friend-list screen, checking for an
 * active network first where the screen needs one. On first start it asks for a name, creates an
 * account on a worker thread, saves jid, name and password in the default shared preferences, and
 * then has the application log in through the handler. The BBS button logs in again from the
 * stored jid when needed and shows a tip before opening the friend list.
 */
package com.norvoria.MyFishing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anhuioss.sdk.bugreport.BugReportHandler;
import com.norvoria.MyFishing.activity.DiaryActivity;
import com.norvoria.MyFishing.activity.DirectoryActivity;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.activity.InformationActivity;
import com.norvoria.MyFishing.activity.PhotoActivity;
import com.norvoria.MyFishing.activity.SettingsActivity;
import com.norvoria.MyFishing.client.FriendListActivity;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Opens the local diary database; its hunt table is counted to cap photo records.
	 */
	private DBDataHandler data_handler;
	private RelativeLayout bar;
	private TextView screenName;
	private ImageButton starButton, settingsButton, bbsButton, photoButton,
			diaryButton, viewButton;
	private LinearLayout button_layout, button_layout_dfs,name_layout;
	private RelativeLayout star_layout;
	private View view;
	private Button catalogueButton;
	private Connection connection;
	/**
	 * Written to preferences under isFirst on first launch only, so the BBS tip dialog appears
	 * until the user opts out.
	 */
	boolean isFirstTime = true;
	String name = "";
	/**
	 * Set by the account-creation worker thread and read by the handler once message 0 arrives;
	 * null means creation failed.
	 */
	private HashMap<String, String> dataMap;
	private static FishingApplication application;
	/**
	 * Static, so every instance shares the preferences and editor assigned in the latest onCreate.
	 */
	public static SharedPreferences share;
	public static SharedPreferences.Editor editor;
	boolean flag = true;
	/**
	 * Checkbox state of the first-time tip dialog; only a checked box stops the tip from showing
	 * on later BBS taps.
	 */
	boolean ischecked = false;
	private ImageView check;

	/**
	 * Runs on the main thread. what 0 delivers the account created on a worker thread; what 1
	 * starts the application's start-up chat setup (login, listeners, invitations) with the
	 * stored jid and password on a thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A null result re-opens the name dialog so the user can try again.
				if (dataMap != null) {
					String jid = dataMap.get("jid");
					String password = dataMap.get("password");
					String userName = dataMap.get("username");
					editor.putString("jid", jid);
					editor.putString("name", userName);
					editor.putString("password", password);
					editor.commit();
					screenName.setText(share.getString("name", ""));
					// Credentials are committed before message 1 starts the login, so the login
					// reads the new jid and password.
					mHandler.sendEmptyMessage(1);

					try {
						String user_name = share.getString("jid", "");
						String login_name = user_name.substring(0,
								user_name.indexOf("@"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					dialog();
				}
				break;
			case 1:
				// On a thread, as the application's own start runs it, so the UI does not freeze
				// for the sleep and the login that follows.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(900);
							application.getcon();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;

			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fishing_main);
		crashHandler();
		share = PreferenceManager.getDefaultSharedPreferences(this);
		editor = share.edit();
		// Store the first-time flag if it has never been set
		if (!share.getAll().containsKey("isFirst")) {
			editor.putBoolean("isFirst", isFirstTime)
					.commit();
		}

		application = (FishingApplication) getApplication();

		// No stored name means no account yet; the dialog cannot be cancelled and leads to account
		// creation.
		if (share.getString("name",null) == null) {
			// No account name yet: ask for one
			dialog();
		} 

		data_handler = new DBDataHandler(this, "Diary.db");
		// 初始化
		bbsButton = (ImageButton) findViewById(R.id.bbs_button);
		photoButton = (ImageButton) findViewById(R.id.photo_button);
		catalogueButton = (Button) findViewById(R.id.catalogue_button);
		diaryButton = (ImageButton) findViewById(R.id.diary_button);
		viewButton = (ImageButton) findViewById(R.id.view_button);
		star_layout = (RelativeLayout) findViewById(R.id.star_layout);
		name_layout=(LinearLayout) findViewById(R.id.name_layout);
		button_layout = (LinearLayout) findViewById(R.id.button_layout);
		button_layout_dfs = (LinearLayout) findViewById(R.id.button_layout_dfs);
		starButton = (ImageButton) findViewById(R.id.star_button);
		settingsButton = (ImageButton) findViewById(R.id.settings_button);
		bar = (RelativeLayout) findViewById(R.id.bar);
		screenName = (TextView) findViewById(R.id.screen_name);
		screenName.setText(share.getString("name", ""));
		view = (View) findViewById(R.id.space);
		// 监听点击
		
		bbsButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		catalogueButton.setOnClickListener(this);
		diaryButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		starButton.setOnClickListener(this);
		bar.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		// Cached here; aftercheck and the BBS branch decide between login paths by whether this is
		// null and whether it has a user.
		connection = XmppTool.getConnection();
        resizeViews();

	}

	private void resizeViews(){
		   /**
	     * Resize button layout
	     * 1.Diary
	     * 2.View
	     * 3.Catalogue
	     * 4.BBS
	     * 5.Picture
	     * Above elements resize according to Display Width.
	     */
		int width = getResources()
				.getDisplayMetrics().widthPixels;
		int height=getResources().getDisplayMetrics().heightPixels;
		 // Sizes scale with display width. On a 640-pixel-wide screen, 0.2484375 × 640 × 1.2 =
		 // 190.8, so these buttons become 190 pixels square, and width/5 gives 128-pixel heights
		 // below.
		 bbsButton.getLayoutParams().width =(int)(0.2484375*width*1.2);
		 bbsButton.getLayoutParams().height = (int)(0.2484375*width*1.2);
		 photoButton.getLayoutParams().width =(int) (0.2484375*width*1.2);
		 photoButton.getLayoutParams().height = (int)(0.2484375*width*1.2);;
		 diaryButton.getLayoutParams().height = width/5;
		 viewButton.getLayoutParams().height =width/5;
		 settingsButton.getLayoutParams().height = width/5;
		 /**
	     * Resize Star button ,Star Layout and Star's Margin.
	     * According to Display Width.
	     */
		 star_layout.setPadding(0, 2*(int)(0.0234375*width), (int)(0.0234375*width), 0);
		 starButton.getLayoutParams().height =(int)(0.15*width);
		 starButton.getLayoutParams().width = (int)(0.178125*width);
		 // Fresh params replace the layout's own, so the margin set here is button_layout's only
		 // placement: about a third of the width from the left and about a third of the height
		 // from the top.
		 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 int l_l=(int)(0.334375*width);
		  int top=(int)(0.3489583333333333*height);
		 lp.setMargins(l_l, top, 0, 0);
		 button_layout.setLayoutParams(lp);
		 /**
		  * Resize View and View's Margin.
		  * According to Display Height and Width.
		  */
		 view.getLayoutParams().height=(int)(0.03125*height);
		 view.getLayoutParams().width=(int)(0.2484375*width*1.2);
		 /**
		  * Resize Catalogue Button and Catalogue Button's Margin.
		  */
		 catalogueButton.getLayoutParams().height=(int)(0.0953125*width);
		 catalogueButton.getLayoutParams().width=(int)(0.1734375*width);
		 RelativeLayout.LayoutParams lp_dfs=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		 // Puts the catalogue row at about 85% of the screen height, whatever its position in the
		 // layout file.
		 int tt=(int)(0.8541666666666666*height);
		 lp_dfs.setMargins(0, tt, 0, 0);
		 button_layout_dfs.setLayoutParams(lp_dfs);
		 /**
		  * Resize Name_layout's Margin, just have top, the others are 0.
		  */
		 LinearLayout.LayoutParams lp_name= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		 // Negative top margin, about one percent of the height, which pulls the name row upward.
		 int mt=(int)(-0.010416666666666666*height);
		 lp_name.setMargins(0, mt, 0, 0);
		 name_layout.setLayoutParams(lp_name);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.diary_button:
			// Diary and list screens get the name currently shown, under screen_name.
			Intent intent = new Intent(MainActivity.this, DiaryActivity.class);
			Bundle bundle = new Bundle();
			name = screenName.getText().toString();
			bundle.putString("screen_name", name);
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		case R.id.star_button:
			if (isConnected()) {
				startActivity(new Intent(MainActivity.this,
						InformationActivity.class));
			}
			break;
		case R.id.view_button:
			Intent intent1 = new Intent(MainActivity.this,
					FishingListViewActivity.class);
			Bundle bundle1 = new Bundle();
			name = screenName.getText().toString();
			bundle1.putString("screen_name", name);
			intent1.putExtras(bundle1);
			startActivity(intent1);
			break;
		case R.id.settings_button:
			if (isConnected()) {
				Intent intent2 = new Intent(MainActivity.this,
						SettingsActivity.class);
				Bundle settings_bundle = new Bundle();
				settings_bundle.putString("name", screenName.getText()
						.toString());
				intent2.putExtras(settings_bundle);
				startActivity(intent2);
			}

			break;

		case R.id.bbs_button:
			if (isConnected()) {
				// A connection with no user has not logged in; with a stored jid reLogin logs in and
				// looks up the friends on a thread and taps BBS again once it is done.
				if (connection.getUser() == null && reLogin()) {
					break;
				}

				if (application.getFriends().size() == 0) {
					application.getFriendList();
				}

				// isFirst defaults to true, so the tip also shows if the key is missing.
				if (share.getBoolean("isFirst",
						true)){
					showFirstTimeDialog();
				}
					
				else{
					aftercheck();
				}

			}
			break;
		case R.id.photo_button:
			create();
			break;
		case R.id.catalogue_button:
			if (isConnected()) {
				startActivity(new Intent(MainActivity.this,
						DirectoryActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/** Returns true when a login was started; its end is handled on the main thread. */
	private boolean reLogin() {
		String user_name = share.getString("jid", "");
		if (!TextUtils.isEmpty(user_name)) {
			// The login name is the jid before its @. For example, "angler@host" gives "angler".
			final String login_name = user_name.substring(0,
					user_name.indexOf("@"));
			connection = XmppTool.getConnection();
			new Thread(new Runnable() {
				public void run() {
					try {
						// Sleeps on this thread before logging in.
						Thread.sleep(1900);
						connection.login(login_name,
								share.getString("password", ""));
						// The friends' lookup is network work too, so it runs here before the tap.
						if (application.getFriends().size() == 0) {
							application.getFriendList();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Posting to the handler brings the result back to the main thread. The
					// repeated tap now finds a connection with a user and so passes the login
					// check in onClick.
					mHandler.post(new Runnable() {
						public void run() {
							// A home screen closed meanwhile has no window left for the tip.
							if (isFinishing()) {
								return;
							}
							if (connection.getUser() != null) {
								onClick(bbsButton);
							} else {
								Toast.makeText(application, "请检查网络", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
			// True means the login has only started. The caller stops, and the posted runnable
			// handles the rest.
			return true;
		} else {
			Toast.makeText(application, "请检查网络", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void create() {
		// At ten or more rows in hunt, a notice about the free version's limit is shown instead of
		// the photo screen.
		if (getCountOfFishingRecord()>=10) {
			TextView msg=new TextView(this);
			msg.setTextColor(Color.WHITE);
			msg.setTextSize(18);
			msg.setText(Html.fromHtml("感谢用户的使用。<br>本应用程序是免费版的,鱼获日记只能使用10页。<br>如继续使用鱼获日记的用户,请下载收费版的(18元)。<br>除鱼获日记另有收费外,其他可自由使用。<br>谢谢您的使用。<br><a href=\"http://store-site.example/\">http://store-site.example/</a><br>钓友日记"));
	        msg.setMovementMethod(LinkMovementMethod.getInstance());
	        CharSequence text = msg.getText();
	        // Rebuilds the HTML text's spans: all are cleared, and each link gets a new URLSpan
	        // plus red colour over the same range. With LinkMovementMethod, the links stay
	        // tappable.
	        if (text instanceof Spannable) {
	            int end = text.length();
	            Spannable sp = (Spannable) msg.getText();
	            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	            SpannableStringBuilder style = new SpannableStringBuilder(text);
	            style.clearSpans();
	            for (URLSpan url : urls) {
	                URLSpan myURLSpan = new URLSpan(url.getURL());
	                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
	                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	                style.setSpan(new ForegroundColorSpan(Color.RED),
	                        sp.getSpanStart(url), sp.getSpanEnd(url),
	                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	            }
	            msg.setText(style);
	        }
	        AlertDialog dialog=new AlertDialog.Builder(MainActivity.this).setView(msg).setPositiveButton("OK", null).show();
		} else {
			Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
			Bundle bundle = new Bundle();
			// Tells PhotoActivity it was opened from this screen.
			bundle.putString("which", "main");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private int getCountOfFishingRecord() {
		int count=0;
		try {
			
			// Any failure, such as a missing hunt table, leaves the count at 0, so the photo
			// screen opens.
			SQLiteDatabase dr=data_handler.getReadableDatabase();
			Cursor c=dr.rawQuery("select count(*) from hunt;", null);
			c.moveToFirst();
			count=c.getInt(0);
			c.close();
			dr.close();
		} catch (Exception e) {
			e.printStackTrace();
			count=0;
		}
		return count;
	}

	private void showFirstTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.first_time_tip_layout, null);
		check = (ImageView) layout.findViewById(R.id.check);
		// Tapping the image flips ischecked and switches between the check_on and check_off
		// pictures.
		check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ischecked){
					check.setImageResource(R.drawable.check_off);
					ischecked=false;
				}else{
					ischecked=true;
					check.setImageResource(R.drawable.check_on);
					
				}
				
			}
		});
		
		builder.setView(layout)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK proceeds to aftercheck either way. The isFirst flag is
								// cleared only if the box was ticked.
								if(ischecked){
									editor.putBoolean("isFirst", false).commit();
								}
								aftercheck();

							}
						});
		builder.show();
	}

	private void dialog() {
		final EditText input=new EditText(this);
		input.setSingleLine(true);
		AlertDialog.Builder commonDialog = new AlertDialog.Builder(this);
		commonDialog.setTitle(getString(R.string.main_title)).setView(input);
		// 設置點擊響應
		commonDialog.setPositiveButton(getString(R.string.btn_this), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try {
					name =input.getText().toString();
					// An empty entry re-opens the same dialog, so the flow only goes on with a
					// non-empty name.
					if("".equals(name)){
						dialog();
					}else{
					createAccount(name, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		commonDialog.setCancelable(false);
		// 顯示
		commonDialog.show();

	}

	
	 /** 创建帐号
	 * @param userName  用户名
	 * @param filePath  头像图片路径
	 */
	 private void createAccount(final String userName, final String filePath) {
	 new Thread(new Runnable() {
	 @Override
	 public void run() {
	 // Mode 1 with no avatar path. The call runs on this worker thread, and the result reaches the
	 // handler as message 0.
	 dataMap = XMLParser.parseAccountWithMode(1, userName, filePath);
	 mHandler.sendEmptyMessage(0);
	 }
	 }).start();
	 }

	@Override
	protected void onResume() {

		// Re-reads the name from preferences, so a name saved by another screen shows after
		// returning.
		screenName.setText(share.getString("name", ""));
		// The bar is hidden on every return here; aftercheck shows it again just before opening
		// the friend list.
		bar.setVisibility(View.GONE);
		super.onResume();
	}

	/**
	 * 錯誤日志的管理
	 * 
	 */
	private void crashHandler() {
		// Created on each onCreate. If a saved crash report exists, it offers the report dialog.
		BugReportHandler bugreport = new BugReportHandler(this);
		bugreport.setAppName("MyFishing-Android");
		bugreport.showBugReportDialogIfExist(this);
	}

	/**
	 * Connects and logs in if needed, then opens the friend list.
	 */
	private void aftercheck() {

		// With no cached connection, it fetches one. If that one is not connected, it warns and
		// clears the shared connection so the next call builds a new one.
		if (connection==null) {

			connection = XmppTool.getConnection();

			if (!connection.isConnected()) {
				new AlertDialog.Builder(MainActivity.this).setTitle("提示")
						.setMessage("请连接网络!").setPositiveButton("确定", null).show();
				XmppTool.setConnection(null);

			} else {
				if (connection.getUser() == null) {
					String jid = share.getString("jid", "");
					String pwd = share.getString("password", "");

					// This login runs on the calling thread. The friend list opens only when a
					// stored jid exists and the login does not throw; a fresh connection that
					// already has a user opens nothing.
					if (!TextUtils.isEmpty(jid)) {
						try {
							connection.login(
									jid.substring(0, jid.indexOf("@")), pwd);
						} catch (XMPPException e) {
							e.printStackTrace();
							Toast.makeText(application, "请检查网络", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(MainActivity.this,
								FriendListActivity.class);
						startActivity(intent);
					}
				}
			}
		} else {
			
			// With a cached connection, the friend list opens at once, without a login check here.
			bar.setVisibility(View.VISIBLE);
			Intent intent = new Intent(MainActivity.this,
					FriendListActivity.class);
			startActivity(intent);

		}

	}
	/**
	 * Checks whether a network connection is available; shows a hint if not.
	 */
	private boolean isConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) MainActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// No active network shows the warning and returns false. An active but unavailable network
		// also returns false, with no warning.
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		} else {
			new AlertDialog.Builder(MainActivity.this).setTitle("提示")
					.setMessage("请连接网络!").setPositiveButton("确定", null).show();
			return false;
		}

	}
}
