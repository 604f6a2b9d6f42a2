/*
 * Builds, shows and saves one diary page as a stack of layer views on the FrameLayout canvas. Each
 * layer view is tagged with a LayerInfor and paired with a toolbar entry that holds a delete
 * button and an icon. The extras which, mode and from decide whether initView shows a saved page
 * read-only through infoView, restores its layers for editing through editView, loads a camera
 * picture, or starts blank. Saving renders the canvas to a PNG in save(), joins every canvas
 * child's LayerInfor with SEPARATOR in savePicInfor, and writes the fields to the diary or hunt
 * table or to the "shared" preferences draft, as mHandler picks by which. The preference flags
 * isEdit and closeFlag let a screen that saved close the screens of this class beneath it when
 * they resume, and in view mode a grid of share targets sends the rendered picture at sharePath.
 */
package com.norvoria.MyFishing.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.adapter.GridAdapter;
import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishing.adapter.ToolViewAdapter;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.dialog.IcoDialog;
import com.norvoria.MyFishing.dialog.PaperDialog;
import com.norvoria.MyFishing.dialog.TextDialog;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishing.listener.MulitPointTouchListener;
import com.norvoria.MyFishing.listener.ToolBarOnClickListener;
import com.norvoria.MyFishing.listener.TouchDListener;
import com.norvoria.MyFishing.operation.DiaryDrawLine;
import com.norvoria.MyFishing.share.Utils.AccessTokenKeeper;
import com.norvoria.MyFishing.utils.ImageUtils;
import com.norvoria.MyFishing.utils.Util;
import com.norvoria.MyFishing.view.DrawView;
import com.norvoria.MyFishingFree.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Besides click handling, the class is a Session.StatusCallback whose call() opens the feed dialog
 * once the session is open. Its own onItemClick is empty, because the share grid gets a separate
 * anonymous listener in initView.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
@SuppressWarnings("deprecation")
public class DiaryCreateMainActivity extends Activity implements
		OnClickListener, OnItemClickListener,Session.StatusCallback {

	private Cursor cursor;
	private DatePicker datePicker;
	// Canvas of the page. Each child is a layer view whose tag must be a LayerInfor, because
	// savePicInfor casts every child's tag. Child order is drawing order, so the last child is
	// drawn on top.
	public static FrameLayout layout;
	private LinearLayout bottom;

	// Holds one LinearLayout per layer, always inserted at index 0, so toolbar order is the
	// reverse of canvas order. Each entry has the delete button as child 0 and the icon as child
	// 1, and carries the same LayerInfor tag as its canvas view; that shared tag is how up, down
	// and clearBorder find one from the other.
	public static LinearLayout toolBar;
	private LinearLayout tools;

	private LinearLayout dc;
	private LinearLayout title_ly;

	/** 图层信息分隔符 */
	private static String SEPARATOR = "oss-os-051-cjXX";

	// 打开图片
	private ImageButton openPic;
	private ImageButton ico;
	private ImageButton handPaint;
	private ImageButton bgPaper;
	private ImageButton font;
	private ImageButton diary_edit;
	private ImageButton save;
	private ImageButton cancel;
	private ImageButton share;
	private Button out;
	private Button logout;
	// Taken from the extras. "diaryE" or "edit" sends initView to editView; any other value, null
	// included, shows the read-only page when the which/from test passes.
	private String mode;
	private GridView share_view;
	private GridView sListView;
	private GridView cListView;
	private RelativeLayout share_layout;
	private RelativeLayout ly_paint;
	private LinearLayout ly_size;
	private LinearLayout ly_color;
	private Button cancle;
	private Button saveImg;
	private ImageButton delete;
	private ImageButton clear;
	private ImageButton choose;
	private ImageButton rollBack;
	private ImageButton undo;
	private ImageButton paintSize;
	private ImageButton paintColor;
	private RelativeLayout paint_bottom;

	private Button time;

	private ImageButton up;
	private ImageButton down;
	private ListView diary_classify;
	private GridAdapter adapter;
	private DBDataHandler dbHandler;
	private SQLiteDatabase dataBase;
	// 日志内容
	public static HashMap<LayerInfor, String> map = new HashMap<LayerInfor, String>();
	private EditText title;
	private EditText family;
	private Button dismiss;

	private InputMethodManager imm;
	private float scale;
	public static int tag = 0;
	// Type strings written with LayerInfor.setType by saveHp and img2, and compared in showEditPic
	// and clearBorder to pick toolbar icons and icon scaling.
	private static final String FONT = "font";
	private static final String ICON = "icon";
	private static final String HANDPAINT = "handPaint";
	private static final String CAMERA = "camera";
	private static final String QQ_APP_ID ="YOUR_QQ_APP_ID";
	private static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

	private WeiboAuth mWeiboAuth;


	// 画笔view
	private DrawView view;

	// 保存已经新建的view
	public static HashMap<Object, Bitmap> drawList = new HashMap<Object, Bitmap>();
	// Both lists are static, so their entries outlive an activity instance. onCreate clears
	// viewList, while cancel in "diaryE" mode, saveDB and mHandler clear both.
	public static ArrayList<Object> viewList = new ArrayList<Object>();
	private HashMap<String, Object> view_map;

	// Stays -1 when the extras lack "which". In mHandler, 0 and 5 go through saveInfo with the
	// draft path. 1 also goes through saveInfo, which saves the draft only when from is "listView"
	// and otherwise inserts a diary row. 2 inserts a diary row, 3 updates a diary row, and other
	// values update a row through updateDB.
	private int which = -1; 
	// Set by save() to the rendered PNG's path. For hunt rows, updateDB turns it into "first
	// path,new path", and readers then take the part after the comma.
	private String imgPath;
	// The picture infoView shows, which the share targets send.
	private String sharePath;
	private Bundle bundle;
	private SharedPreferences sp;
	// Starts true and is set only by isNetworkAvailable, which makes it false only when there is
	// no ConnectivityManager.
	private boolean isnet = true;
	// Holds the page date. The date dialog writes year, month and day into it, and both getTime
	// and updateDate take the weekday from it.
	private Calendar cal = Calendar.getInstance();
	// 日记创建时间
	private String diaryCreateTime = "";
	// Created only in sina_register, after the client check succeeds; share_sina needs it to be
	// set.
	private IWeiboShareAPI mWeiboShareAPI;
	private Oauth2AccessToken mAccessToken; 
	// Extras value. "listView" changes the routing in initView, editView, saveInfo, updateDB and
	// mHandler.
	private String from;
	// Target size from the extras, which getSmallBitmap scales the camera picture to. Both are 0
	// when absent; createScaledBitmap rejects 0, so getSmallBitmap then returns null.
	int bitWidth;
	int bitHeight;
	int count;
	// Set by showEditPic to the number of layers it restored.
	int index=0;

	// Share icon ids. An icon's position in this list is the position the grid listener switches
	// on.
	private ArrayList<Integer> list = new ArrayList<Integer>();
	DisplayMetrics dm;
	Bitmap bit = null;
	// Concatenated text of all layers. savePicInfor refills it, and it is stored as the row or
	// draft content.
	private String temp;
	// Default for the closeFlag lookup in onResume, used only when that key is absent.
	private boolean flag=true;
	private boolean flagB=true;
	
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	IWXAPI api;
	// true means the size panel is hidden, so the next tap on the size button shows it. colorFlag
	// works the same way for the color panel, and picking an item resets either flag to true.
	private boolean sizeFlag=true;
	private boolean colorFlag=true;
	// Name of the missing client, which showInfo reads when handler receives message 7.
	private String tip_info="";
	private String share_title="";
	private String share_classify="";
	private String share_date="";
	// Share text built on each grid click: the title, a newline, the classification, seven spaces,
	// then the date button's text.
	private String body="";
	// Written as false into preferences by initView. mHandler writes true after a save of a page
	// opened from the list, and onResume finishes any screen that reads it as true.
	private boolean closeFlag=false;
	private SharedPreferences.Editor editor;
	private QQShare q_share=null;
	private QQAuth mQQAuth=null;
	// Makes showInfo show a fixed notice instead of the not-installed message. The dialog's button
	// resets it.
	private boolean isFacebook=false;
	private String fileName="";
	// true from the tap on "out" until the share button opens the panel again. Meanwhile grid
	// clicks are ignored, and repeated taps on "out" do not restart the hide animation.
	private boolean isout=false;
	// Built on the first showTime call and reused afterwards, so it always shows the same
	// datePicker.
	private AlertDialog alertDialog;

	
	@SuppressWarnings({ "deprecation", "static-access", "deprecation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// requestWindowFeature must come before setContentView; the platform throws if it comes
		// after.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fishing_diary_create_main);
		// Real screen metrics. initView, init, show_animation and the gallery decode all size
		// views or images from them.
		dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);
		// Registers with the WeChat SDK once per creation; share_wechat sends through this api.
		api=WXAPIFactory.createWXAPI(this.getApplicationContext(), APP_ID, true);
		api.registerApp(APP_ID);
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		FishingApplication.share.edit().putInt("sysWidth",dm.widthPixels).commit();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 得到dm.scaledDensity
		scale = dm.scaledDensity;
		// One DatePicker serves the whole activity. showTime reinitializes it from cal, and the
		// cached dialog shows it.
		datePicker = new DatePicker(this);
		if (view_map != null) {
			view_map.clear();
		}
		// viewList is static and may still hold entries from an earlier instance.
		if (viewList != null) {
			viewList.clear();
		}
		// The helper receives the empty callback field. Lifecycle calls are forwarded to it in
		// onSaveInstanceState, onPause and onDestroy.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		initView();
		// Only updates isnet.
		isNetworkAvailable(this);
	}
	/**
	 * 初始化Views
	 */
	private void initView() {
		
		
		// All drafts and flags live in the "shared" preferences. editor is reused by every save
		// path, and each path commits after its puts.
		sp = getSharedPreferences("shared", MODE_PRIVATE);	
		editor = sp.edit();
		// Resets closeFlag, so onResume does not close this new screen because of a flag an
		// earlier save left.
		editor.putBoolean("closeFlag",closeFlag).commit();
		layout = (FrameLayout) findViewById(R.id.layout);
		tools = (LinearLayout) findViewById(R.id.top_tools);
		title_ly = (LinearLayout) findViewById(R.id.title_ly);
		bottom = (LinearLayout) findViewById(R.id.bottom_tool);
		toolBar = (LinearLayout) findViewById(R.id.toolBar);
		toolBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		openPic = (ImageButton) findViewById(R.id.pho_ch);
		dc = (LinearLayout) findViewById(R.id.dc);
		ico = (ImageButton) findViewById(R.id.little_ico);
		handPaint = (ImageButton) findViewById(R.id.write_f_hand);
		bgPaper = (ImageButton) findViewById(R.id.bg_paper);
		font = (ImageButton) findViewById(R.id.text_color);
		diary_edit = (ImageButton) findViewById(R.id.view_edit);
		share_view = (GridView) findViewById(R.id.grid);
		share_layout = (RelativeLayout) findViewById(R.id.s_layout);
		out=(Button)findViewById(R.id.out);
		

		title = (EditText) findViewById(R.id.diary_title);
		family = (EditText) findViewById(R.id.classify);
		dismiss = (Button) findViewById(R.id.dismiss);
		time = (Button) findViewById(R.id.diary_time);
		cancel = (ImageButton) findViewById(R.id.cancle);
		save = (ImageButton) findViewById(R.id.view_save);
		share = (ImageButton) findViewById(R.id.share);
		up = (ImageButton) findViewById(R.id.up);
		down = (ImageButton) findViewById(R.id.down);
		out.setOnClickListener(this);
		openPic.setOnClickListener(this);
		font.setOnClickListener(this);
		ico.setOnClickListener(this);
		handPaint.setOnClickListener(this);
		bgPaper.setOnClickListener(this);
		cancel.setOnClickListener(this);
		save.setOnClickListener(this);
		share.setOnClickListener(this);
		diary_edit.setOnClickListener(this);
		time.setOnClickListener(this);
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		
		// The grid listener switches on the position of these nine ids. Adding or reordering icons
		// needs the same change in that switch.
		list.add(R.drawable.sms);
		list.add(R.drawable.email);
		list.add(R.drawable.tencent);
		list.add(R.drawable.wechat);
		list.add(R.drawable.wechat_2);
		list.add(R.drawable.sina);
		list.add(R.drawable.facebook);
		list.add(R.drawable.twitter);
		list.add(R.drawable.line_s);
		adapter = new GridAdapter(this.getBaseContext(), list, dm);
		share_view.setAdapter(adapter);
		// Spacing and sizes are fractions of the screen. On a 1080 by 1920 px screen the vertical
		// spacing is 50 px and the padding 25 px, or 100 px on the panel's sides. The panel is
		// 1360 px high, and the "out" button is 843 by 160 px.
		share_view.setVerticalSpacing((int)(0.026041666666666668*dm.heightPixels));
		share_view.setHorizontalSpacing(0);
		share_view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		share_view.setNumColumns(3); 
		int padding=(int) (0.0234375*dm.widthPixels);
		share_layout.setPadding(padding*4, 0, padding*4, padding);
		share_view.setPadding(padding, 0, padding,padding*2);
		share_layout.getLayoutParams().height=(int)(dm.heightPixels*0.7083333333333334);
		out.getLayoutParams().height=(int)(dm.heightPixels*0.08333333333333333);
		out.getLayoutParams().width=(int)(dm.widthPixels*0.78125);
		share_view.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// While the panel is sliding out, clicks fall through without sharing.
				if(!isout){
				share_layout.setVisibility(share_layout.GONE);
				share_title=title.getText().toString();
				share_classify=family.getText().toString();
				share_date=time.getText().toString();
				body=share_title+"\n"+share_classify+"       "+share_date;
				// Positions 0 to 7 each pick a target. Positions 3 and 4 both go to WeChat,
				// passing 0 for a chat and 1 for the timeline. Position 8, the last icon, reaches
				// default and does nothing.
				switch (position) {
				case 0:
					share_sms();
					break;
				case 1:
					share_email();
					break;
				case 2:
					share_tencent();
					break;
				case 3:
					share_wechat(0);
					break;
				case 4:
					share_wechat(1);
					break;
				case 5:
					sina_register();
					break;
				case 6:
					share_facebook();
					break;
				case 7:
					share_twitter();
					break;
				default:
					break;
				}
			}
			}
		});
		title.setInputType(5);
		family.setInputType(6);
		// Any editor action hides the keyboard and is reported as consumed, so the key's default
		// action does not run.
		family.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView editView, int actionId, KeyEvent event) {
				imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
				return true;
			}
		});
	
		// Starts with today's date and weekday from getTime. infoView and editView overwrite it
		// when they restore a page.
		time.setText(getTime());
		// 需要传过来的值
		count = layout.getChildCount();
		// getExtras returns null when the intent has no extras, so this screen must be started
		// with at least one extra.
		bundle = getIntent().getExtras();
		if (bundle.containsKey("which")) {
			which = bundle.getInt("which");
		}
		from=bundle.getString("from");
		
		
		
		
		mode = bundle.getString("mode");
		// 创建画笔view
		view = (DrawView) findViewById(R.id.pic_paint);
		
		sListView = (GridView)findViewById(R.id.sizeList);
		cListView = (GridView)findViewById(R.id.colorList);
		paint_bottom = (RelativeLayout)findViewById(R.id.paint_bottom);
		ly_size = (LinearLayout)findViewById(R.id.size);
		ly_color = (LinearLayout)findViewById(R.id.color);
		ly_paint = (RelativeLayout)findViewById(R.id.hpaint);
		cancle = (Button)findViewById(R.id.cancel);
		saveImg = (Button)findViewById(R.id.save);
		delete = (ImageButton)findViewById(R.id.paint_delete);
		clear = (ImageButton)findViewById(R.id.paint_clear);
		choose = (ImageButton)findViewById(R.id.paint_choose);
		rollBack = (ImageButton)findViewById(R.id.paint_rollback);
		undo = (ImageButton)findViewById(R.id.undo);
		paintSize = (ImageButton)findViewById(R.id.paint);
		paintColor = (ImageButton)findViewById(R.id.pcolor);
		
		cancle.setOnClickListener(this);
		saveImg.setOnClickListener(this);
		delete.setOnClickListener(this);
		clear.setOnClickListener(this);
		choose.setOnClickListener(this);
		rollBack.setOnClickListener(this);
		undo.setOnClickListener(this);
		paintSize.setOnClickListener(this);
		paintColor.setOnClickListener(this);
		dismiss.setOnClickListener(this);
		
		// 连接数据库
		dbHandler = new DBDataHandler(DiaryCreateMainActivity.this, "Diary.db");
		Log.v("which", which+"");
		// which 3, 4 or 5, or any entry from the list, restores a saved page: for editing in modes
		// "diaryE" or "edit", read-only otherwise. which 0 loads a photo or the draft. Other
		// values, 1 and 2 among them, start with a blank page.
		if (which == 3 || which == 4 || which == 5 || "listView".equals(from)) {
			// 把预览信息加入到view
			if ("diaryE".equals(mode)||"edit".equals(mode)) {
				// 编辑创建过的日志
				editView();

			} else {
				// 查看view
				infoView();
			}
		} else if (which == 0) {
			// firstFromCamera stays true until cancel or a save with which 0 clears it. Until then
			// the picture named by the "path" extra is loaded; after that the draft in preferences
			// is restored.
			if(sp.getBoolean("firstFromCamera",true)){
			String path = bundle.getString("path");
			bitWidth = bundle.getInt("bitWidth");
			bitHeight = bundle.getInt("bitHeight");
			if (!TextUtils.isEmpty(path)) {
				// getSmallBitmap returns null on failure, and img2 still adds a layer, just with
				// no picture.
				Bitmap bitmap = getSmallBitmap(path);
				img2(path,bitmap);
			}
			}else{
				editView();
			}
		}
	}
	

	// share facebook
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		// Does nothing. This is the callback handed to UiLifecycleHelper in onCreate, separate
		// from the activity's own call().
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	};

	// share sina
	protected void sina_register() {
		// getPackageInfo throws NameNotFoundException when the client is missing. That leaves
		// pinfo null, which selects the notice path.
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo("com.sina.weibo", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo == null) {
			tip_info = "sina微博客户端";
			handler.sendEmptyMessage(7);
		} else {
			// The share API is created and registered on every share, and then share_sina sends
			// through it.
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			mWeiboShareAPI.registerApp();
			share_sina();
		}
	}

	// share twitter
	protected void share_twitter() {
		// Same check as in sina_register, against the Twitter client's package.
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(
					"com.twitter.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo == null) {
			tip_info = "Twitter客户端";
			handler.sendEmptyMessage(7);
		} else {
		
			share("twitter", sharePath);
		}
	}

	// Finds every activity that accepts an image send and keeps those whose package or class name,
	// lowercased, contains nameApp. Each kept target gets the body text, the file at imagePath and
	// its own package. The first match becomes the chooser's main intent and the rest become
	// initial intents, so at least one match is needed. When no activity accepts an image send at
	// all, nothing starts. Example: for nameApp "twitter", only the Twitter client's activities
	// remain.
	private void share(String nameApp, String imagePath) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");
		List<android.content.pm.ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			for (android.content.pm.ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShare.setType("image/*");
				if (info.activityInfo.packageName.toLowerCase().contains(
						nameApp)
						|| info.activityInfo.name.toLowerCase().contains(
								nameApp)) {
					targetedShare.putExtra(Intent.EXTRA_TEXT,
							body);
					targetedShare.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(imagePath)));
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			}
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0), "Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}
	}

	// Shows the notice through message 7, with isFacebook switching showInfo to the fixed notice
	// text.
	protected void share_facebook() {
		isFacebook=true;
		handler.sendEmptyMessage(7);
	}

	// Weibo auth result handler. When the parsed token is valid, it is stored through
	// AccessTokenKeeper; cancel and errors are ignored.
	class AuthListener implements WeiboAuthListener {  
		  
        @Override  
        public void onComplete(Bundle values) {  
            // 从 Bundle 中解析 Token  
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);   
            if (mAccessToken.isSessionValid()) {  
            	System.out.println("**********************************789");
                // 保存 Token 到 SharedPreferences  
            	AccessTokenKeeper.writeAccessToken(DiaryCreateMainActivity.this, mAccessToken);  
            }  
        }  
   
        @Override  
        public void onCancel() {  

        }  
   
        @Override  
        public void onWeiboException(WeiboException e) {  
   
        }  
   
    }  
	protected void share_sina() {
		
		  // Sends one multi-message with the body text and the picture at sharePath. The same
		  // decoded bitmap serves as both the image and the text's thumbnail.
		  WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		  TextObject obj=new TextObject();
		  ImageObject imgObj=new ImageObject();
		  Bitmap bitmap=BitmapFactory.decodeFile(sharePath);
		  imgObj.setImageObject(bitmap);
		  obj.setThumbImage(bitmap);	
		  obj.text=body; 
		  weiboMessage.textObject=obj;
		  weiboMessage.mediaObject=imgObj;
		  SendMultiMessageToWeiboRequest  request=new SendMultiMessageToWeiboRequest();
		  // The current time in milliseconds serves as the transaction id.
		  request.transaction     = String.valueOf(System.currentTimeMillis());
		  request.multiMessage    = weiboMessage;
		  mWeiboShareAPI.sendRequest(request);
	}
	// share wechat
	protected void share_wechat(int chat_flag) {
		// Checks that the WeChat client is installed before decoding the picture.
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(
					"com.tencent.mm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo == null) {
			tip_info = "微信客户端";
			handler.sendEmptyMessage(7);
		} else {
			WXMediaMessage msg=new WXMediaMessage();
			Bitmap thumb=BitmapFactory.decodeFile(sharePath);
			WXImageObject imgObj = new WXImageObject(thumb);
	        msg.mediaObject = imgObj;
	       msg.title=share_title;
	       msg.description=share_classify+share_date;
	       // The image object and thumbnail bytes are built from the bitmap before it is recycled.
	       // Moving recycle earlier would hand them a recycled bitmap.
	       msg.thumbData = Util.bmpToByteArray(thumb, true);
	       thumb.recycle();
	       SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// chat_flag 0 sends to a chat session, any other value to the timeline. The grid
			// passes 0 for position 3 and 1 for position 4.
			req.scene = (chat_flag == 0) ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}

	}
	// Created while the activity is constructed, so it runs on that thread's looper. Message 7
	// shows the not-installed notice through showInfo; other messages are ignored.
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				showInfo(tip_info);
				break;
			default:
				break;
			}
			return false;
		}
	});

	// Checks for the QQ client package first.
	protected void share_tencent() {
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(
					"com.tencent.mobileqq", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo == null) {
			tip_info = "QQ客户端";
			handler.sendEmptyMessage(7);
		} else {
			// Builds a QQ image share of the local picture at sharePath with the app name, then
			// shares it from a worker thread.
			mQQAuth = QQAuth.createInstance(QQ_APP_ID, this);
			q_share=new QQShare(this, mQQAuth.getQQToken());
			Bundle params = new Bundle();
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,sharePath);
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
					QQShare.SHARE_TO_QQ_TYPE_IMAGE);
			params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "My Fishing");
			doShare(params);
		}

	}
		// Calls shareToQQ from a new thread with the given params. The listener only prints error
		// messages, so success and cancel pass silently.
		private void doShare(final Bundle params) {
		new Thread(new Runnable() {
		            @Override
		            public void run() {
		        		q_share.shareToQQ(DiaryCreateMainActivity.this, params, new IUiListener() {
					
					@Override
					public void onError(UiError e) {
						System.out.println(e.errorMessage);
					}
					
					@Override
					public void onComplete(Object arg0) {
					}
					
					@Override
					public void onCancel() {
						
					}
				});
		            }
		        }).start();
		    }
	// share email
	protected void share_email() {
		// Attaches the picture as a file URI under the message/rfc822 type, which targets mail
		// apps. Recipients and subject are left empty.
		Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
		email_intent.putExtra(Intent.EXTRA_EMAIL, "");
		email_intent.putExtra(Intent.EXTRA_SUBJECT, "");
		email_intent
				.putExtra(
						Intent.EXTRA_TEXT,
						body);
		email_intent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + sharePath));
		email_intent.setType("message/rfc822");
		startActivity(email_intent);
	}

	// share sms
	protected void share_sms() {
		// Sends the picture as an image send, with the body under the "sms_body" extra, so any app
		// that accepts images may handle it.
		Intent sms_intent = new Intent(Intent.ACTION_SEND);
		sms_intent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + sharePath));
		sms_intent.putExtra("sms_body",
				body);
		sms_intent.setType("image/*");
		startActivity(sms_intent);
	}
	// Example: "webpage" gives "webpage" followed by the current milliseconds; null gives the
	// milliseconds alone.
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
	/**
	 * 读取图片并缩放到bitWidth x bitHeight
	 */
	public Bitmap getSmallBitmap(String filePath) {
		// Decodes the whole file, then scales it to bitWidth by bitHeight without filtering. Any
		// Exception or Error, out-of-memory included, is printed and gives null. A file that fails
		// to decode also ends here, because scaling a null bitmap throws.
		try {
			Bitmap bit = BitmapFactory.decodeFile(filePath);
			bit = Bitmap.createScaledBitmap(bit, bitWidth, bitHeight, false);
			return bit;
		} catch (Exception e) {
			e.printStackTrace();

		} catch (Error ee) {
			ee.printStackTrace();

		}
		return null;
	}

	/**
	 * 载入view
	 */
	@SuppressWarnings("unchecked")
	private void infoView() {
		// Read-only page. The share button is visible, save is hidden, the edit button is shown
		// and the tool areas are hidden. The text fields turn grey and unfocusable, and the saved
		// picture becomes the canvas background.
		share.setVisibility(View.VISIBLE);
		view_map = (HashMap<String, Object>) bundle.getSerializable("info");
		String path;
		// Data comes from the intent's info map unless which is 5 or a previous save left
		// imagePath in preferences; in those cases the preference values are used. A page from
		// the diary list, which 3, always shows its own row.
		if (which == 3 || which != 5 && sp.getString("imagePath", null) == null) {
			Log.v("/.....", view_map.toString());
		    // Stored image paths may take the form "first,second". The part after the comma, the
		    // page rendered by save(), is the one shown and shared.
		    path = view_map.get("image").toString();
			if (path.contains(",")) {
				path = path.split(",")[1];
				}
			
			title.setText(view_map.get("title").toString());

			family.setText(view_map.get("family").toString());
			// Keeps the first 13 characters, turns 年 and 月 into hyphens and drops 日. Example: a
			// value laid out as YYYY年MM月DD日 followed by more text becomes YYYY-MM-DD plus the next
			// two characters. The value must have at least 13 characters.
			String dateTime = view_map.get("date").toString().substring(0, 13).replace("年", "-").replace("月", "-").replace("日", "");
			time.setText(dateTime);

		} else {

			title.setText(sp.getString("title", "").toString());
			family.setText(sp.getString("family", "").toString());
			String date=sp.getString("time", "").toString();
			
			try {
				// Draft times shorter than 13 characters throw here, which leaves the date button
				// as getTime set it.
				time.setText(date.substring(0, 13));
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			path = sp.getString("imagePath", "");
			if(!TextUtils.isEmpty(path)){
				if(path.contains(",")){
					String[] p=path.split(",");
					path=p[1];
				}
			}
		}

		// Shares send this same file, so sharing needs a page that was saved with an image path.
		sharePath = path;
		save.setVisibility(View.GONE);
		diary_edit.setVisibility(View.VISIBLE);

		try {
			// decodeFile returns null for a missing or empty path, and the background is then left
			// unchanged.
			bit = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e2) {
			e2.printStackTrace();
		}
		tools.setVisibility(View.GONE);
		toolBar.setVisibility(View.GONE);
		bottom.setVisibility(View.GONE);

		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.parseColor("#555555"));
		title.setTextSize(40);
		title.setFocusableInTouchMode(false);
		family.setTextColor(Color.WHITE);
		family.setBackgroundColor(Color.parseColor("#555555"));
		family.setFocusableInTouchMode(false);
		time.setTextColor(Color.WHITE);
		time.setBackgroundColor(Color.parseColor("#555555"));
		time.setFocusableInTouchMode(false);
		// Removing the listener keeps the read-only page from opening the date dialog.
		time.setOnClickListener(null);
		if (bit != null) {
			layout.setBackgroundDrawable(new BitmapDrawable(bit));
		}
		family.setGravity(Gravity.LEFT);
		time.setGravity(Gravity.RIGHT);
	}

	private CharSequence getTime() {

		// Returns today as "yyyy-MM-dd" plus a space and a weekday name, and sets diaryCreateTime
		// to now as yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		String dateTime = simpleDateFormat.format(c.getTime());

		String[] week = getResources().getStringArray(R.array.week);
		// The weekday comes from cal, not c. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
		// so R.array.week must hold seven names with Sunday first.
		int index = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);

		diaryCreateTime = format.format(c.getTime());

		return dateTime + " " + week[index];
	}

	@Override
	public void onClick(View v) {
		// Runs first for every click. hideSoftInputKeyboard catches the failure when nothing has
		// focus.
		hideSoftInputKeyboard();
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// R.id.cancle is the top bar's cancel image button; R.id.cancel below is the hand-paint
		// panel's cancel.
		case R.id.cancle:
			// 清空drawList和viewList里面的内容
			if ("diaryE".equals(mode)) {
				drawList.clear();
				viewList.clear();
			}
			// After a which 0 page is cancelled, the next which 0 entry restores the draft instead
			// of loading the picture from the extras.
			if(which==0){
				editor.putBoolean("firstFromCamera", false).commit();
			}
			finish();
			break;
		// Moves the first view in the application's selected list one layer up; down works the
		// opposite way. The list must not be empty.
		case R.id.up:
			up(application.getSelectedView().get(0));
			break;
		case R.id.down:
			down(application.getSelectedView().get(0));
			break;
		case R.id.dismiss:
			dc.setVisibility(View.GONE);
			break;
		// Starts the slide-out. The panel stays where fillAfter leaves it.
		case R.id.out:
			if(!isout){
			isout=true;
			show_animation(false);
			}
			break;
		// Opens a new instance of this activity in "diaryE" mode on the same data. If that
		// instance's save sets isEdit or closeFlag, this read-only screen finishes when it
		// resumes.
		case R.id.view_edit:
			intent = new Intent(this, DiaryCreateMainActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("info", (view_map));
			if("listView".equals(from)){
				bundle.putString("from", from);
			}
			bundle.putInt("which", which);
			bundle.putString("mode", "diaryE");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// 保存
		case R.id.view_save:
			// The saving itself runs in mHandler about 80 ms later, on the same thread; the toast
			// is queued before that.
			Toast.makeText(this, "正在保存数据,请稍候...", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 80);
			break;
		case R.id.share:
			isout=false;
			share_layout.setVisibility(View.VISIBLE);
			show_animation(true);
			break;
		case R.id.pho_ch:
			selectPicDialog();
			break;
		case R.id.text_color:
            TextDialog dialog=new TextDialog(this);
            dialog.show();
			break;
		case R.id.diary_time:
			showTime();
			break;
		case R.id.little_ico:
			IcoDialog iDialog = new IcoDialog(this);
			iDialog.show();
			break;
		// Before the hand-paint panel shows, the DrawView is moved to the canvas's top on screen
		// and given the height from there down to the paint bar. Example: a canvas at y 100 and a
		// bar at y 900 give 800.
		case R.id.write_f_hand:
			init();
			ly_paint.setVisibility(View.VISIBLE);
			paintColor.setImageResource(R.drawable.color_0);	
			int[] location = new int[2];
			int[] location2 = new int[2];
			layout.getLocationOnScreen(location);  
			paint_bottom.getLocationOnScreen(location2);
			RelativeLayout.LayoutParams mpmPlayoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
			mpmPlayoutParams.topMargin=location[1];
			view.init(location2[1]-location[1]);
			break;
		case R.id.bg_paper:
			PaperDialog paperDialog= new PaperDialog(DiaryCreateMainActivity.this);
			paperDialog.show();
			break;
		case R.id.cancel:
			view.redo();
			ly_paint.setVisibility(View.GONE);
			break;
		// saveHp reads the static DrawView.bitmap, so it has to run before redo.
		case R.id.save:
			saveHp();
			view.redo();
			ly_paint.setVisibility(View.GONE);
			break;
		// checkMode restores the saved paint before redo runs.
		case R.id.paint_delete:
			checkMode();
			view.redo();
			break;
		case R.id.paint_clear:
			view.erase();
			break;
		case R.id.paint_choose:
			view.choose();
			break;
		// Leaves erase mode first by restoring the paint saved under "last", then steps the
		// drawing back. Undo and the size and color buttons leave erase mode the same way.
		case R.id.paint_rollback:
			if(view.isErase){
				checkMode();
				view.isErase=false;
			}
			view.cancelDraw();
			break;
		case R.id.undo:
			if(view.isErase){
				checkMode();
				view.isErase=false;
			}
			view.resumeDraw();
			break;
		case R.id.paint:
			if(view.isErase){
				checkMode();
				view.isErase=false;
			}
			// Toggles the size panel. Picking a size also hides it and resets the flag.
			if(sizeFlag){
				ly_size.setVisibility(View.VISIBLE);
				sizeFlag=false;
			}else{
				ly_size.setVisibility(View.GONE);
				sizeFlag=true;
			}
			break;
		case R.id.pcolor:
			if(view.isErase){
				checkMode();
				view.isErase=false;
			}
			if(colorFlag){
				ly_color.setVisibility(View.VISIBLE);
				colorFlag=false;
			}else{
				ly_color.setVisibility(View.GONE);
				colorFlag=true;
			}
			break;
		default:
			break;
		}

	}
	
	private void show_animation(boolean isShow){
		int y;
		int toy;
		if(isShow){
			// Showing slides the panel from two thirds of the screen height, 1280 px on a 1920 px
			// screen, up to its place. Hiding slides it down from its place by its own measured
			// height.
			y = (int) (dm.heightPixels*0.6666666666666666);
			toy = 0;
		}else{
			y = 0;
			toy=share_layout.getMeasuredHeight();
		}
		AnimationSet transset = new AnimationSet(true);	
		// fillAfter holds the panel at the end offset, which keeps the hidden panel out of view
		// without changing its visibility.
		transset.setFillAfter(true); 
		TranslateAnimation translate = new TranslateAnimation(0, 0, y, toy);
		translate.setDuration(400);
		transset.addAnimation(translate);
		share_layout.startAnimation(transset);	
	}
	
	private void checkMode(){
		// Restores the paint stored under "last" when there is one, then empties saveMap in every
		// case.
		Paint p = view.saveMap.get("last");
		if(p != null){
			view.mpaint = p;
		}
		view.saveMap.clear();
	}
	//初始化DrawView视图  
	@SuppressWarnings("deprecation")
	private void init() {
		// Runs on each hand-paint opening and creates new adapters and listeners each time. Both
		// pickers are a seventh of the screen width wide, for example 154 px on a 1080 px screen,
		// and the size panel sits one such width from the right.
		int dw = getResources().getDisplayMetrics().widthPixels/7;
		sListView.setAdapter(new ImageViewAdapter(this,10));
		cListView.setAdapter(new ToolViewAdapter(this));
		cListView.getLayoutParams().width = dw;
		sListView.getLayoutParams().width = dw;
		((RelativeLayout.LayoutParams)ly_size.getLayoutParams()).rightMargin=dw;
		sListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View childView, int position,
					long id) {
				// Positions map to stroke widths 20, 15, 10, 5 and 3, so the size grid must show
				// at most five items.
				int[] size={20,15,10,5,3};	
				view.mpaint.setStrokeWidth(size[position]);
				ly_size.setVisibility(View.GONE);
				sizeFlag=true;
			}
		});
		cListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View childView, int position,
					long id) {
				// Ten colors, in the order of ToolViewAdapter.mThumbIds, which supplies the button
				// image for the same position.
				String[] color={"#000000","#FF0000","#F500C4","#9600F5","#3A00F5","#0079F5","#00F2F5","#00E11A","#BAFF00","#FFC600"};	
				view.mpaint.setColor(Color.parseColor(color[position]));
				ly_color.setVisibility(View.GONE);
				paintColor.setImageResource(ToolViewAdapter.mThumbIds[position]);
				paintColor.setScaleType(ScaleType.FIT_CENTER);
				colorFlag=true;
			}
		});	
	}
	
	/**
	 * 保存手绘的图片
	 */
	private void saveHp() {
		ImageView iv = new ImageView(this);
		ImageView tv = new ImageView(this);
		ImageButton btn = new ImageButton(this);
		LinearLayout lin = new LinearLayout(this);
		lin.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		btn.setBackgroundResource(R.drawable.pp_delete);
		btn.setScaleType(ScaleType.MATRIX);
		btn.setOnClickListener(new TouchDListener(this));
		
		int[] location = new int[2];
		layout.getLocationOnScreen(location);  
		
		// The drawing comes from the static DrawView.bitmap. It is written as a full-quality PNG
		// to the app's files directory, named with the current milliseconds, and the layer stores
		// that file path.
		Bitmap bitmap = DrawView.bitmap;
		String path = getFilesDir() + File.separator+System.currentTimeMillis();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		iv.setScaleType(ScaleType.MATRIX);
		iv.setImageBitmap( bitmap);
		iv.setOnTouchListener(new MulitPointTouchListener(this, iv));
		tv.setImageDrawable(getResources().getDrawable(R.drawable.write_f_hand_right));

		LayerInfor layer = new LayerInfor();
		layer.setType(HANDPAINT);
		layer.setImagePath(path);
		
		// One LayerInfor tags the canvas view, the toolbar icon, the delete button and the toolbar
		// entry, so a lookup by tag from any of them reaches the others.
		iv.setTag(layer);
		tv.setTag(layer);
		btn.setTag(layer);
		lin.setTag(layer);
		// Sizes are in scaled pixels: at scale 2.0 the delete button is 40 px square and the icon
		// 80 by 90 px.
		int btnW = (int) (20 * scale);
		int barW = (int) (40 * scale);
		int barH = (int) (45 * scale);
		btn.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnW));
		tv.setLayoutParams(new LinearLayout.LayoutParams(barW, barH));
		lin.addView(btn);
		lin.addView(tv);
		btn.setVisibility(View.GONE);
		lin.setOnClickListener(new ToolBarOnClickListener(this));
		// The toolbar gets the entry at index 0, while the canvas appends the view on top. This
		// keeps toolbar order the reverse of canvas order.
		toolBar.addView(lin, 0);
		layout.addView(iv);
		drawList.put(layer, bitmap);
		DiaryDrawLine line = new DiaryDrawLine(this);
		// Passes the new entry to DiaryDrawLine.choose, as img2 and showEditPic do for their
		// newest entry.
		line.choose(lin);
	}

	/**
	 * 编辑view
	 */
	@SuppressWarnings("unchecked")
	private void editView() {
		// 接受的值
		view_map = (HashMap<String, Object>) bundle.getSerializable("info");
		// Rows opened normally restore from the intent's info map, or, from a catch record opened
		// from its list, from preferences when the last save raised the update flag. Camera entry,
		// which 5, and list entry without a mode restore only from the draft in preferences.
		if (which != 5&&which!=0&&!("listView".equals(from)&&TextUtils.isEmpty(mode))) {
			// The preferences copy is used only for a page opened from the list while "update" is
			// set, which updateDB sets. The flag is removed once read, so the next opening reads
			// the intent again.
			boolean update = "listView".equals(from) && sp.getBoolean("update", false);
			String layerInfor;
			String paper;
			if (update) {
				title.setText(sp.getString("title", ""));
				family.setText(sp.getString("family", ""));
				time.setText(sp.getString("time", ""));
			    layerInfor = sp.getString("layer", "");
			    paper=sp.getString("paper", "");
			    editor.remove("update").commit();
			} else {
				title.setText(view_map.get("title").toString());
				family.setText(view_map.get("family").toString());
				time.setText(view_map.get("date").toString().substring(0, 13));
			    layerInfor = view_map.get("layer").toString();
			    paper=view_map.get("paper").toString();
			}
			// paper holds a drawable name. getIdentifier returns 0 for an unknown name, and the
			// background then stays as the layout sets it.
			int pid = getResources().getIdentifier(paper, "drawable", getPackageName());
			if(pid!=0){
				layout.setBackgroundResource(pid);
			}
	
			if (!TextUtils.isEmpty(layerInfor)) {
				showEditPic(layerInfor);
			}
		}else {
			String date=sp.getString("time", "").toString();
			title.setText(sp.getString("title", "").toString());
			family.setText(sp.getString("family", "").toString());
			
			if(!TextUtils.isEmpty(date)){
				// Saved dates are cut to 13 characters; a draft with no date gets today's from
				// getTime.
				time.setText(date.substring(0, 13));
			}else{
				time.setText(getTime());
			}
			
			String layer = sp.getString("layer", "");
			if(!TextUtils.isEmpty(layer)){
				showEditPic(layer);
			}
		}
		diary_edit.setVisibility(View.GONE);
		save.setVisibility(View.VISIBLE);
		tools.setVisibility(View.VISIBLE);
		toolBar.setVisibility(View.VISIBLE);
		bottom.setVisibility(View.VISIBLE);
		family.setGravity(Gravity.CENTER);
		time.setGravity(Gravity.CENTER);
	}

	/**
	 * 接取保存的layer 显示所有的图片和字体样式，并设置Touch监听事件
	 */
	@SuppressWarnings("static-access")
	private void showEditPic(String layer) {
		// savePicInfor ends every layer string with SEPARATOR. String.split drops the trailing
		// empty piece, so each piece is exactly one layer.
		String[] pics = layer.split(SEPARATOR);
		ArrayList<LayerInfor> infors = new ArrayList<LayerInfor>();
		if (pics != null && pics.length > 0) {
			for (int i = 0; i < pics.length; i++) {
				String f = pics[i];
				LayerInfor layerInfor = new LayerInfor();
				infors.add(layerInfor.formatWithLayerString(f));
			}
		}
		index=infors.size();
		for (int i = 0; i < infors.size(); i++) {
			LayerInfor layInfor = infors.get(i);
			ImageView view = new ImageView(this);
			ImageView bar = new ImageView(this);
			ImageButton closeBtn = new ImageButton(this);
			LinearLayout lin = new LinearLayout(this);

			view.setTag(layInfor);
			bar.setTag(layInfor);
			closeBtn.setTag(layInfor);
			lin.setTag(layInfor);

			closeBtn.setBackgroundResource(R.drawable.pp_delete);
			closeBtn.setScaleType(ScaleType.FIT_CENTER);
			closeBtn.setOnClickListener(new TouchDListener(this));
			int btnW = (int) (20 * scale);
			int barW = (int) (40 * scale);
			int barH = (int) (45 * scale);
			closeBtn.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnW));
			bar.setLayoutParams(new LinearLayout.LayoutParams(barW, barH));
			lin.addView(closeBtn);
			lin.addView(bar);
			closeBtn.setVisibility(View.INVISIBLE);
			if (ICON.equals(layInfor.getType())) {
				bar.setImageResource(R.drawable.little_ico_right);
			}
			if (FONT.equals(layInfor.getType())) {
				
				bar.setImageResource(R.drawable.text_color_right);
				System.out.println(layInfor+"Diary");
				// Text layers are also recorded in the static map as "text,color,size".
				map.put(layInfor,layInfor.getText()+","+layInfor.getFontColor()+","+layInfor.getFontSize());
			}
			if (CAMERA.equals(layInfor.getType())) {
				bar.setImageResource(R.drawable.pho_ch1);
			}
			if (HANDPAINT.equals(layInfor.getType())) {
				bar.setImageResource(R.drawable.write_f_hand_right);
			}
			lin.setOnClickListener(new ToolBarOnClickListener(this));
			view.setScaleType(ScaleType.MATRIX);
			 // A layer whose image fails to load still gets a canvas view, with no picture and no
			 // touch listener, plus a null entry in drawList.
			 Bitmap bit=layInfor.formatImage();
				if(bit!=null){
					view.setImageBitmap(bit);
					view.setImageMatrix(layInfor.formatMatrix());
					view.setOnTouchListener(new MulitPointTouchListener(this,view));
				}

			 layout.addView(view);
			 // Each entry goes to index 0, so after the loop the toolbar lists the layers in
			 // reverse canvas order, the same as when layers are added one by one.
			 toolBar.addView(lin, 0);
			 drawList.put(layInfor, bit);
			 // Only the last restored layer, the topmost, is passed to DiaryDrawLine.choose.
			 if(i==(infors.size()-1)){
			DiaryDrawLine line = new DiaryDrawLine(this);
			line.choose(lin);
			 }
		}
	}

	/**
	 * 更新数据
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void updateDB() {
		// Re-reads the row map from the extras. The id, date, paper and image below come from it,
		// so it must hold them.
		info = (HashMap<String, Object>) bundle.get("info");
		String titleInfo = title.getText().toString();
		String familyInfo = family.getText().toString();
		if (TextUtils.isEmpty(familyInfo)) {
			familyInfo = getString(R.string.noclassify);
		}

		String timeInfo =null;
		// Date source: the date button for which 3, the row's own date when the row map exists,
		// otherwise now from getTime.
		if (which == 3) {
			timeInfo = time.getText().toString();
		} else if (info != null) {
			timeInfo = info.get("date").toString();
		} else {
			timeInfo = getTime().toString();
		}

		String layer = savePicInfor().toString();
		String content = temp;
		String paper;
		// A tag on the canvas overrides the row's paper name.
		if (layout.getTag() != null) {
			paper = layout.getTag().toString();
		} else {
			paper = info.get("paper").toString();
		}
		// Copies the page into the preferences draft and raises "update", which editView reads for
		// pages opened from the list.
		if (editor != null) {
			editor.putBoolean("update",true);
			editor.putString("title", titleInfo);
			editor.putString("family", familyInfo);
			editor.putString("time", timeInfo);
			editor.putString("paper", paper);
			editor.putString("layer", layer);
			String bg = paper;
			if (layout.getTag() != null) {
				bg = layout.getTag().toString();
			}
			// This writes the "paper" value again; with no canvas tag it keeps the row's paper.
			editor.putString("paper", bg);
			editor.commit();
		}

		// 需要更新的信息
		int id = Integer.parseInt((String) info.get("id"));
		String sql;
		if (which == 4||"listView".equals(from)) {
			// Keeps the row's first image path and pairs it with the new render. Example:
			// "a.jpg,old.png" with a new "b.png" gives "a.jpg,b.png".
			imgPath=info.get("image").toString().split(",")[0]+","+imgPath;
			editor.putString("imagePath", imgPath).commit();
			sql = "update hunt set title=?,family=?,image_path=?,build_date=? ,content=? ,layer=? ,paper=?  where id=?";
		} else {
			sql = "update diary set title=?,family=?,image_path=?,build_date=?,content=? ,layer=? , paper=?  where id=?";
		}

		// Opens a fresh writable database for each update and closes it right after.
		dataBase = dbHandler.getWritableDatabase();
		dataBase.execSQL(sql, new Object[] { titleInfo, familyInfo, imgPath,
				timeInfo, content, layer, paper, id });
		dataBase.close();
	}

	/**
	 * 将日记存入数据库中
	 */
	private void saveDB() {
		
		// Renders the page first, so imgPath names the new PNG when the insert runs.
		save();
		String titleInfo = title.getText().toString();
		String familyInfo = family.getText().toString();
		if (TextUtils.isEmpty(familyInfo)) {
			familyInfo = getString(R.string.noclassify);
		}
		String timeInfo = time.getText().toString();
		String imageInfo = this.imgPath;

		// savePicInfor also refills temp, which is stored as the content.
		String layer = savePicInfor().toString();
		String content = temp;
		String paper = "";
		if (layout.getTag() != null) {
			paper = layout.getTag().toString();
		}
		String sql = "";
		if ("".equals(titleInfo) && "".equals(imageInfo) &&title==null&&imageInfo==null) {
			Toast.makeText(this, getString(R.string.btn_open), Toast.LENGTH_SHORT);
		} else {
			// Inserts a new diary row; the static lists are cleared afterwards.
			sql = "insert into diary(title,family,image_path,build_date,content,layer,paper) values(?,?,?,?,?,?,?);";
		    
			dataBase = dbHandler.getWritableDatabase();
			dataBase.execSQL(sql, new Object[] { titleInfo, familyInfo,
					String.valueOf(imageInfo), timeInfo, content, layer, paper });
			dataBase.close();
			viewList.clear();
			drawList.clear();
		}
	}

	/**
	 * 照片选择
	 */
	@SuppressWarnings("static-access")
	private void selectPicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] item = getResources().getStringArray(R.array.pic_choose);
		builder.setTitle(" ");
		builder.setIcon(R.drawable.camera).setItems(item,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 starts the camera with request 0 and item 1 the gallery with
						// request 1; onActivityResult tells them apart by these codes.
						switch (which) {
						case 0:
							Intent intent = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							startActivityForResult(intent, 0);
							break;
						case 1:
							openSelectPic();
						default:
							break;
						}
					}
				}).create().show();
	}
	private UiLifecycleHelper uiHelper;

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Publishes only once the session reports it is open; other states do nothing.
		if (session.isOpened()) {
			publishFeedDialog();
		}
	}
	
	 @SuppressWarnings("deprecation")
	private void publishFeedDialog() {
		 // Fixed feed content. The listener toasts success when a post id comes back, cancel when
		 // the id is missing or the operation was cancelled, and an error otherwise.
		 Bundle params = new Bundle();
		 params.putString("name", "Facebook SDK for Android");
		 params.putString("caption", "Build great social apps and get more installs.");
		 params.putString("description", "The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
		 params.putString("link", "https://developers.facebook.com/android");
		 params.putString("picture", "https://raw.github.com/fbsamples/ios-3.x-howtos/master/Images/iossdk_logo.png");
		 WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(DiaryCreateMainActivity.this,
		 Session.getActiveSession(),
		 params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
		 @Override
		 public void onComplete(Bundle values,
		 FacebookException error) {
		 if (error == null) {
		 final String postId = values.getString("post_id");
		 if (postId != null) {
			 Toast.makeText(getApplicationContext(),"Publish Successfully!",
					 Toast.LENGTH_SHORT).show();
		 } else {
			 Toast.makeText(getApplicationContext(),"Publish cancelled",
					 Toast.LENGTH_SHORT).show();
		 }
		 } else if (error instanceof FacebookOperationCanceledException) {
			 Toast.makeText(getApplicationContext(),
					 "Publish cancelled", 
					 Toast.LENGTH_SHORT).show();
		 } else {
			 Toast.makeText(getApplicationContext(),
					 "Error posting story",
					 Toast.LENGTH_SHORT).show();
		 }
		 
		 }
		 }).build();
		 feedDialog.show();
		 }

		 @Override
		 protected void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 // Forwards to the Facebook helper after the platform's own handling.
		 uiHelper.onSaveInstanceState(outState);
		 }

		 @Override
		 public void onPause()
		 {
		 super.onPause();
		 uiHelper.onPause();
		 }
		

		 @Override
		 public void onDestroy()
		 {
		 super.onDestroy();
		 uiHelper.onDestroy();
		 }
	 
	 
	/**
	 * 保存信息
	 */
	private void saveInfo() {
		temp="";
		// && binds tighter than ||. The draft path therefore runs when from is "listView", when
		// which is 0, or when which is 5 with an editor. Every other case inserts a diary row and
		// opens the list.
		if ("listView".equals(from)||(which)==0||(which==5)&&editor!=null) {
			save();
			editor.putString("title", title.getText().toString());
			editor.putString("family", family.getText().toString());
			// savePicInfor refills temp, so it must run before temp is stored as the content.
			String picInfor = savePicInfor().toString();
			editor.putString("content", temp);
			editor.putString("time", time.getText().toString());
			editor.putString("imagePath", this.imgPath);
			editor.putString("layer", picInfor);
			if (layout.getTag() != null) {
				editor.putString("paper", layout.getTag().toString());
			}
			editor.commit();
		} else {
			saveDB();
			Intent intent = new Intent(DiaryCreateMainActivity.this,
					DiaryListViewActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 判断是否联网
	 * 
	 * @param context
	 */
	private void isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isnet becomes true only for a connected active network and false only when there is no
		// manager. A missing or disconnected network leaves it unchanged.
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					isnet = true;
				}
			}
		} else {
			isnet = false;
		}
	}

	/**
	 * 拼接所有图层信息，并把文字内容存入temp
	 */

	private StringBuffer savePicInfor() {
		temp="";
		StringBuffer sb = new StringBuffer();
		int count = layout.getChildCount();
		for (int i = 0; i < count; i++) {
		// Every canvas child must carry a LayerInfor tag: any other tag fails the cast, and a
		// missing tag throws on getText.
		LayerInfor infor = (LayerInfor) layout.getChildAt(i).getTag();
		temp=temp+infor.getText();
		System.out.println(infor);
		// Each layer's string form is followed by SEPARATOR, in canvas order. Two layers A and B
		// give A, SEPARATOR, B, SEPARATOR, which showEditPic splits back.
		sb.append(infor + SEPARATOR);	
		}
		
		return sb;

	}

	/**
	 * 保存图片(to SDCard)
	 */
	private void save() {
		// The canvas is always rendered; a page with no layers gives a blank picture.
		{
			// clearBorder first puts the selected layers' plain images back, so the snapshot shows
			// them as loaded.
			clearBorder();
			layout.invalidate();
			layout.setDrawingCacheEnabled(true);
			layout.buildDrawingCache(true);
			Bitmap bitmap = layout.getDrawingCache();

			// path is the fallback when the external storage root pathSD is missing.
			String path = "/stystm/DCIM/camera";
			FileOutputStream b = null;
			String fileName = "";
			File file;
			// 检查sd卡中是否由这个文件directory
			String pathSD = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Nothing is written unless storage is mounted; otherwise imgPath keeps its earlier
			// value.
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				// The file name is based on the timestamp, with the 24-hour "HH".
				fileName = DateFormat.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA))
						+ ".png";

				// Directory choice: if neither exists, pathSD is created and used; if only path
				// exists, path is used; if pathSD exists, it is used.
				if (!checkDirectory(path) && !checkDirectory(pathSD)) {
					file = new File(pathSD);
					file.mkdirs();
					fileName = pathSD + "/" + fileName;
				} else if (!checkDirectory(pathSD)) {
					fileName = path + "/" + fileName;
				} else {
					fileName = pathSD + "/" + fileName;
				}
				try {
					// imgPath is set before the write, so it names the file even if writing fails.
					imgPath = fileName;
					b = new FileOutputStream(fileName);
					// PNG is lossless, so the quality value 80 has no effect.
					bitmap.compress(
							android.graphics.Bitmap.CompressFormat.PNG, 80, b);
					// Broadcasts MEDIA_MOUNTED for the external storage root, asking the media
					// scanner to look there again.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment
											.getExternalStorageDirectory())));

				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e2) {
					e2.printStackTrace();
				} finally {
					if (b != null) {
						try {
							b.flush();
							b.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				layout.destroyDrawingCache();
			}

		}

	}

	/**
	 * 还原选中图层的原始图片
	 */
	private void clearBorder() {

		int count = toolBar.getChildCount();
		// Walks the toolbar from its last entry back. An entry counts as selected when its delete
		// button, child 0, is visible.
		for (int i = count - 1; i >= 0; i--) {
			LinearLayout layout_right = (LinearLayout) toolBar.getChildAt(i);
			if (layout_right.getChildAt(0).getVisibility() == View.VISIBLE) {
				Object tag = layout_right.getTag();
				ImageView view = (ImageView) layout
						.findViewWithTag(tag);
				LayerInfor layer = (LayerInfor) tag;
				try {
					Bitmap bitmap = layer.formatImage();
					if (ICON.equals(layer.getType())) {
						// Icon layers are scaled to 100 by 100 px; other types get the image as
						// formatImage returns it. Load failures are printed and skipped.
						bitmap=bitmap.createScaledBitmap(bitmap, 100, 100, false);
						view.setImageBitmap(bitmap);
					} else {
						view.setImageBitmap(bitmap);
					}
				}catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}

			}
		}
	}

	/**
	 * 打开相册选择图片
	 */
	private void openSelectPic() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request 1 marks the result as coming from the gallery in onActivityResult.
		startActivityForResult(intent, 1);

	}

	/**
	 * 检查是否已经有了该目录
	 */
	private boolean checkDirectory(String path) {
		boolean checkResult = false;
		File dir = new File(path);
		checkResult = dir.exists() ? true : false;
		return checkResult;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		// RESULT_CANCELED means the user cancelled, and nothing is added. Request 1 is the
		// gallery and request 0 the camera.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// 打开相册以后，选择获得图片信息
		else if (resultCode == RESULT_OK && requestCode == 1) {
			uri = data.getData();
			if (uri != null) {
				try {
					
					ContentResolver resolver = getContentResolver();
					// Gallery results first try the DATA column of the returned URI.
					Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					String filePath="";
					String path="";
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					path = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
					cursor.close();
					if(path==null){
						// When that column yields nothing, the URI is read as a document id such
						// as "image:42", and the part after the colon is looked up as a media _ID.
						String wholeID = DocumentsContract.getDocumentId(uri);
		                String id = wholeID.split(":")[1];
		                String[] column = { MediaStore.Images.Media.DATA };
		                String sel = MediaStore.Images.Media._ID + "=?";
		                Cursor cursor1 = this.getBaseContext().getContentResolver().
		                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);
		                int columnIndex = cursor1.getColumnIndex(column[0]);
		                if (cursor1.moveToFirst()) {
		                	path = cursor1.getString(columnIndex);
		                }
					    cursor1.close();
					}
					
					if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
						filePath=Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					else{
						filePath=getFilesDir().getAbsolutePath();
					}	
					if(filePath!=null){
					BitmapFactory.Options opts=new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					Bitmap bitmap=BitmapFactory.decodeFile(path,opts);
					// Decodes only the bounds first. A picture wider than the screen gets
					// inSampleSize 5, which the decoder rounds down to 4, so a 4000 px wide photo
					// on a 1080 px screen loads 1000 px wide.
					if (opts.outWidth > dm.widthPixels) {
						opts.inSampleSize=5;
					}
					opts.inJustDecodeBounds = false;
					bitmap=BitmapFactory.decodeFile(path,opts);
					// Rotated by ImageUtils; the layer then points at the gallery file itself.
					bitmap=ImageUtils.rotaingImageView(path, bitmap);
			        img2(path,bitmap);
				    }
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}

		    }else{
		    	
				String sdStatus = Environment.getExternalStorageState();
				if (sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) {
					String path = getFilesDir().getAbsolutePath();
					// 检查sd卡中是否由这个文件directory
					String pathSD = Environment.getExternalStorageDirectory().getAbsolutePath();
					String fileName = DateFormat.format("yyyyMMdd_HHmmss",Calendar.getInstance(Locale.CHINA))+ ".jpg";
					Bundle bundle = data.getExtras();
					Bitmap bitmap = null;
					// The camera's "data" extra is a small bitmap. When there is none, bitmap
					// stays null, compress throws, and the catch prints the error.
					if (bundle != null) {
						bitmap = (Bitmap) bundle.get("data");
					}
					FileOutputStream b = null;

					// Same directory choice as in save(), between the app's files directory and
					// the external storage root.
					if (!checkDirectory(path) && !checkDirectory(pathSD)) {
						Log.v("checkResult", "check");
						File file = new File(pathSD);
						file.mkdirs();
						fileName = pathSD + "/" + fileName;
					} else if (!checkDirectory(pathSD)) {
						fileName = path + File.separator + fileName;
					} else {
						fileName = pathSD + File.separator + fileName;
					}

					try {
						b = new FileOutputStream(fileName);
						bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, b);
						img2(fileName,bitmap);
					
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (b != null) {
							try {
								b.flush();
							    b.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
		     	}
		    }
	}else{
		// This branch handles every other result, including the camera's RESULT_OK for request 0,
		// and repeats the gallery and camera handling with scaling added.
		uri = data.getData();
		if (uri != null) {
			try {
				
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				String filePath="";
				String path="";
				// This branch uses getColumnIndexOrThrow and has no document-id fallback; any
				// failure is printed by the catch.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					filePath=Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				else{
					filePath=getFilesDir().getAbsolutePath();
				}	
				
				String fileName = DateFormat.format("yyyyMMdd_HHmmss",Calendar.getInstance(Locale.CHINA)) + ".png";
				
				
				if(filePath!=null){
				BitmapFactory.Options opts=new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				Bitmap bitmap=BitmapFactory.decodeFile(path,opts);
				if (opts.outWidth > dm.widthPixels) {
					opts.inSampleSize=5;
				}
				opts.inJustDecodeBounds = false;
				bitmap=BitmapFactory.decodeFile(path,opts);
				// Unlike the gallery branch, the picture goes through checkAndScaleIfNeeded and is
				// saved again as a PNG, so the layer points at that copy.
				bitmap=ImageUtils.checkAndScaleIfNeeded(bitmap);
				bitmap=ImageUtils.rotaingImageView(path, bitmap);
		        if(bitmap!=null){
		        path=filePath+File.separator+fileName;
		        FileOutputStream out = new FileOutputStream(path);
		        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG,100, out);
		        out.close();
		        }
		        // With a null bitmap, path keeps the source file and img2 adds a layer with no
		        // picture.
		        img2(path,bitmap);
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}catch (Error e) {
				e.printStackTrace();
			}

	    }else{
	    	
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) {
				String path = getFilesDir().getAbsolutePath();
				// 检查sd卡中是否由这个文件directory
				String pathSD = Environment.getExternalStorageDirectory().getAbsolutePath();
				String fileName = DateFormat.format("yyyyMMdd_HHmmss",Calendar.getInstance(Locale.CHINA))+ ".jpg";
				Bundle bundle = data.getExtras();
				Bitmap bitmap = null;
				if (bundle != null) {
					// The camera thumbnail passes through checkAndScaleIfNeeded before it is
					// written as a JPEG.
					bitmap = ImageUtils.checkAndScaleIfNeeded((Bitmap) bundle.get("data"));
				}
				FileOutputStream b = null;

				if (!checkDirectory(path) && !checkDirectory(pathSD)) {
					Log.v("checkResult", "check");
					File file = new File(pathSD);
					file.mkdirs();
					fileName = pathSD + "/" + fileName;
				} else if (!checkDirectory(pathSD)) {
					fileName = path + File.separator + fileName;
				} else {
					fileName = pathSD + File.separator + fileName;
				}

				try {
					Log.v("path1235",fileName);
					b = new FileOutputStream(fileName);
					bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, b);
					img2(fileName,bitmap);
				
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (b != null) {
						try {
							b.flush();
						    b.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	     	}
	    }
   }

}
	

	/**
	 * 为imageview设置Touch/ ImageButton点击事件/TouchDListener为ImageButton的点击事件
	 */
	private void img2(String imgPath,Bitmap bitmap) {
		ImageButton btn;
		ImageView view,tv; //tv为工具栏上的imageview
		LinearLayout lin; //btn 和tv的动态布局
		btn = new ImageButton(this);
		lin = new LinearLayout(this);
		
		//保存到数据对象中
		LayerInfor layer=new LayerInfor();
		// Photo layers are of type CAMERA and store imgPath as their file. Views and sizes follow
		// the same tag and toolbar scheme as saveHp.
		layer.setType(CAMERA);
		layer.setImagePath(imgPath);
		lin.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		view = new ImageView(this);
		tv = new ImageView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setImageDrawable(getResources().getDrawable(R.drawable.pho_ch));
		btn.setBackgroundResource(R.drawable.pp_delete);
		view.setScaleType(ScaleType.MATRIX);
		view.setImageBitmap(bitmap);
		view.setOnTouchListener(new MulitPointTouchListener(this,view));
		view.setTag(layer);
		tv.setTag(layer);
		btn.setTag(layer);
		lin.setTag(layer);
		btn.setVisibility(View.GONE);
		lin.addView(btn,p);
		lin.addView(tv,p);

		int btnW = (int) (20 * scale);
		int barW = (int) (40* scale);
		int barH = (int) (45 * scale);
		btn.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnW));
		tv.setLayoutParams(new LinearLayout.LayoutParams(barW, barH));
		btn.setOnClickListener(new TouchDListener(this));
		lin.setOnClickListener(new ToolBarOnClickListener(this));
		// Appending to the canvas puts the new photo on top, while the toolbar entry goes first.
		layout.addView(view);
		toolBar.addView(lin, 0);
		drawList.put(layer, bitmap);
		DiaryDrawLine line=new DiaryDrawLine(this);
		line.choose(lin);
	}

	/**
	 * 时间变化监听器
	 * 
	 * @return
	 */
	private DatePickerDialog.OnDateSetListener dateChangeListener() {
		// Copies the chosen date into cal and refreshes the date button.
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		//每次改变弹出的时间
				updateDate();
			}
		};
		return listener;
	}

	/**
	 * 显示日期 diary_time
	 */
	private void updateDate() {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Same output as getTime, but for cal's date. The weekday comes from cal, and
		// diaryCreateTime keeps cal's time of day.
		String dateTime = simpleDateFormat.format(cal.getTime());

		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);

		String[] week = getResources().getStringArray(R.array.week);
		int index = cal.get(Calendar.DAY_OF_WEEK) - 1;

		diaryCreateTime = format.format(cal.getTime());

		time.setText(dateTime + " " + week[index]);
		}
	
	@SuppressWarnings("static-access")
	private void showTime() {
		// Re-seeds the picker from cal on every show, because the dialog and picker are reused.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),  null);

		// The negative button carries the confirm label and applies the picker's date; the neutral
		// one just closes.
		if (alertDialog == null) {
			System.out.println("创建对日期选择对话框");
			alertDialog = new AlertDialog.Builder(this).setView(datePicker)
					.setTitle("设置日期").setNegativeButton("确定",new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							int year = datePicker.getYear();
							int monthOfYear = datePicker.getMonth();
							int dayOfMonth = datePicker.getDayOfMonth();
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, monthOfYear);
							cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							updateDate();
						}
						
					}).setNeutralButton("取消",null).create();

		}
		alertDialog.show();
		
	}

	// Back returns false after the default handling, so the key is reported as not consumed; every
	// other key is reported as the default handling reported it.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return handled;
		}
	}

	// Does nothing; the share grid has its own listener from initView.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
	

	}
	// Reads the application instance when the activity is constructed; up and down take the
	// selected view from it.
	FishingApplication application=FishingApplication.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
		
		// The share button is hidden for new pages (which 0, 1 and 2) and in edit modes; it is
		// shown only for viewing existing entries.
		if(which==0||which==1||which==2){
			share.setVisibility(View.GONE);
		}else{
			if("diaryE".equals(mode)||"edit".equals(mode)){
				share.setVisibility(View.GONE);
			}else{
				share.setVisibility(View.VISIBLE);
			}

		}
		// isEdit is consumed by the first screen of this class to resume: it clears the flag and
		// finishes, so only one screen under the saved editor closes.
		if(sp.getBoolean("isEdit",false)){
			editor.putBoolean("isEdit",false).commit();
			finish();
			}
		// closeFlag is not cleared here, so every screen of this class that resumes while it is
		// true finishes, until a new screen's initView resets it.
		if(sp.getBoolean("closeFlag",flag)){
			finish();
			}
	}
	//创建向上和向下图标
	private void up(View viewSelected) {
		int indexSelected = layout.indexOfChild(viewSelected);
		View toolSelectedView = toolBar.findViewWithTag(viewSelected.getTag());
		int indexToolSelected = toolBar.indexOfChild(toolSelectedView);
		// 获取上一层的索引
		int indexUp = indexSelected+ 1;
		// Example: with three layers, canvas index 1 is toolbar index 1. Moving up puts the layer
		// at canvas index 2 and toolbar index 0.
		int toolUpIndex = (indexToolSelected)- 1;
		View viewUp = layout.getChildAt(indexUp);
		View toolUpView = toolBar.getChildAt(toolUpIndex);
		// getChildAt returns null for an index out of range, so the topmost layer stays put.
		if (viewUp != null && toolUpView != null) {
			layout.removeView(viewSelected);
			layout.addView(viewSelected, indexUp);
			toolBar.removeView(toolSelectedView);
			toolBar.addView(toolSelectedView, toolUpIndex);
		}
	}

	private void down(View viewSelected) {
		int indexSelected = layout.indexOfChild(viewSelected);
		View toolSelectedView = toolBar.findViewWithTag(viewSelected.getTag());
		int indexToolSelected = toolBar.indexOfChild(toolSelectedView);
		// 获取下一层的索引
		int indexDown = indexSelected - 1;
		// 工具栏中新的view添加在最前面，所以向下是索引加一
		int toolDownIndex = indexToolSelected + 1;
		// Mirror of up: the canvas index goes down by one and the toolbar index up by one, and the
		// bottom layer stays put.
		View viewUp = layout.getChildAt(indexDown);
		View toolUpView = toolBar.getChildAt(toolDownIndex);
		if (viewUp != null && toolUpView != null) {
			layout.removeView(viewSelected);
			layout.addView(viewSelected, indexDown);
			toolBar.removeView(toolSelectedView);
			toolBar.addView(toolSelectedView, toolDownIndex);
		}
	}

	// Row map used by updateDB, which replaces it from the extras.
	HashMap<String, Object> info = new HashMap<String, Object>();
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// Clears the static lists before saving; the page itself is read from the canvas tags,
			// not from these lists.
			drawList.clear();
			viewList.clear();
			switch (which) {
			// 0 and 5 clear firstFromCamera and fall through to case 1, which runs saveInfo.
			case 0:
			case 5:
				editor.putBoolean("firstFromCamera", false).commit();
			case 1:
				saveInfo();
				finish();
				break;
			case 2:
				saveDB();
				finish();
				break;
			// Renders, updates the diary row, and sets isEdit so the viewer beneath finishes when
			// it resumes.
			case 3:
				save();
				updateDB();
				editor.putBoolean("isEdit",true).commit();
				finish();
				break;
			default:
				// Other values, 4 among them, render and update. A page from "listView" then sets
				// closeFlag; otherwise isEdit is set.
				save();
				updateDB();
				if (which == 5) {
					finish();
				} else if("listView".equals(from)){
					editor.putBoolean("closeFlag",true).commit();
					finish();
				}else {
					editor.putBoolean("isEdit",true).commit();
					finish();
					
				}
                break;
			}
			return true;

		}
	});
	
	private void hideSoftInputKeyboard() {
		// getCurrentFocus returns null when no view has focus. The exception that follows is
		// caught, so the click handling goes on.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showInfo(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg="";
		// isFacebook selects the fixed notice; otherwise the message names the missing client
		// passed in info.
		if(isFacebook){
			msg="下个版本我们会实现这功能，请您期待！";
		}else{
		msg="您未安装"+info+",不能分享.";
		}
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				isFacebook=false;
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
}
