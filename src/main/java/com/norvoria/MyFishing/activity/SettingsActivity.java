/*
 * Shows and edits the user's profile: the nickname, ID and avatar loaded from default
 * SharedPreferences, plus three web links. Edits go through editAccount, which runs the account
 * request on a worker thread and then posts a message to mHandler. The handler runs on the main
 * thread, updates the views and saves the new name or avatar path. A new avatar arrives either
 * from PhotoActivity, which relaunches this screen with "pic" and "path" extras, or from the
 * gallery through onActivityResult. parseXmlConfig fills the link urls from preferences or from a
 * downloaded XML config and caches them.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.dataHandler.PicHandler;
import com.norvoria.MyFishing.utils.ImageUtils;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

//编辑用户资料
public class SettingsActivity extends Activity implements View.OnClickListener {
	private ImageView img;
	/**
	 * Current avatar file path: loaded from the "avatar" preference, replaced by an incoming or
	 * newly saved image, and read by mHandler when it stores the avatar.
	 */
	private String path;
	private TextView id;
	private ImageButton main,edit_name,edit_img;
	private TextView nick_name;
	private EditText addr;
	private TextView rule,about,company;
	private SharedPreferences sp;
	private ProgressBar progress;
	/**
	 * Static so that getJID can read it without an instance; it holds the value loaded by the most
	 * recent onCreate.
	 */
	private static String jid;
	/**
	 * Written by editAccount's worker thread and read on the main thread by mHandler; a null
	 * result makes the handler only hide the progress bar.
	 */
	private HashMap<String, String> dataMap;
	/**
	 * Message codes sent from editAccount to mHandler; the avatar code is used whenever a
	 * non-empty file path was given.
	 */
	private static final int ACCOUNT_EDIT_ONLY_NAME = 1;
	private static final int ACCOUNT_EDIT_ONLY_AVATAR = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置窗口无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		this.setContentView(R.layout.activity_fishing_main_settings);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		main = (ImageButton)findViewById(R.id.settings_main);
		edit_name = (ImageButton)findViewById(R.id.settings_edit_name);
		nick_name = (TextView)findViewById(R.id.nick_name);
		edit_img = (ImageButton)findViewById(R.id.settings_edit_img);
		img = (ImageView)findViewById(R.id.img);
		addr = (EditText)findViewById(R.id.net_addr);
		rule = (TextView)findViewById(R.id.net1);
		about = (TextView)findViewById(R.id.net2);
		company = (TextView)findViewById(R.id.net3);
		progress = (ProgressBar)findViewById(R.id.settings_progress_bar);
		id = (TextView)findViewById(R.id.settings_id);
		
		Html.ImageGetter imageGetter = new Html.ImageGetter() {   
			@Override
			public Drawable getDrawable(String source) {   
				
				int id = Integer.parseInt(source);   
				
				 Drawable d = getResources().getDrawable(id);   
				 d.setBounds(0, 0, d.getIntrinsicWidth() * 3, d.getIntrinsicHeight()  * 9 / 5);   
				 return d;   
			} 
	    };   
	    // On a thread: with no links cached it fetches config.xml; the links read the urls when tapped.
	    new Thread(new Runnable() {
			public void run() {
				parseXmlConfig();
			}
		}).start();
	    ((LinearLayout)rule.getParent()).setOnClickListener(this);
	    ((LinearLayout)about.getParent()).setOnClickListener(this);
	    ((LinearLayout)company.getParent()).setOnClickListener(this);
	    
	    nick_name.setText(sp.getString("name", ""));
	    jid = sp.getString("jid", "");
	    // The ID shown is the part of the stored jid before "@"; a jid without "@" leaves the ID
	    // view unchanged.
	    if(jid.indexOf("@")!=-1){
		    id.setText(String.format("ID:%s", jid.substring(0, jid.indexOf("@"))));
	    }
	    
	   path = sp.getString("avatar",null);
		
		if(path!=null){
			try {
				// The avatar is decoded at full size and then resized to 120x120 for display.
				// Decode failures, including OutOfMemoryError, are caught so the screen still
				// opens.
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				PicHandler handler = new PicHandler();
				Drawable drawable = handler.resizeImage(bitmap, 120, 120);
				img.setImageDrawable(drawable);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			
		}
	    
	    
		 // getExtras() is dereferenced directly; PhotoActivity always passes a bundle. Only a
		 // "pic" value equal to "pic" triggers the upload of the path that comes with it.
		 Bundle bundle = this.getIntent().getExtras();
		if("pic".equals(bundle.getString("pic"))){
			path = bundle.getString("path");
			 Toast.makeText(this, path, Toast.LENGTH_LONG).show();
			  editAccount(null,path);
			
		}
	    
		main.setOnClickListener(this);
		edit_name.setOnClickListener(this);
		edit_img.setOnClickListener(this);
		addr.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.settings_main:
			// Saves a "setting" flag of "1" and the displayed name before closing.
			sp.edit().putString("setting", "1").commit();
			sp.edit().putString("name", nick_name.getText().toString()).commit();
			this.finish();
			break;
		case R.id.settings_edit_name:
			changeName();
			break;
		case R.id.settings_edit_img:
			selectPicDialog();
			break;
		case R.id.net_addr:
			openBrowser(addr.getText().toString());
			break;
		// The three link cases open terms_url, about_url and company_url respectively. Until
		// parseXmlConfig sets them, the value is null and openUrl ignores the tap.
		case R.id.settings_about:
			openUrl(terms_url);
			break;
		case R.id.settings_privacy:
			openUrl(about_url);
			break;
		case R.id.settings_company:
			openUrl(company_url);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created without a Looper argument during construction, so it is bound to the main thread and
	 * may touch views when handling messages sent from editAccount's worker.
	 */
	private Handler mHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			// The progress bar is hidden for every message, even when dataMap is null and nothing
			// else changes.
			progress.setVisibility(View.INVISIBLE);
			if(dataMap!=null)
			switch (msg.what) {
			case ACCOUNT_EDIT_ONLY_NAME:
				String name = dataMap.get("username");
				System.out.println(dataMap);
				nick_name.setText(name);
				sp.edit().putString("name", name).commit();
				break;
			case ACCOUNT_EDIT_ONLY_AVATAR:
				try {
					// The preference is updated before decoding, so a failed decode still keeps
					// the new path.
					sp.edit().putString("avatar", path).commit();
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					img.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e){
					e.printStackTrace();
					}
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	private void openUrl(String url){
		// Null or empty urls are skipped; any exception from starting the viewer, such as no app
		// handling the url, is caught.
		if(!TextUtils.isEmpty(url)){
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void changeName(){
		//创建输入文本框
		final EditText input = new EditText(this);
		input.setText(nick_name.getText());
		//创建一个提醒窗口
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.main_title)).setView(input);
		//添加按钮
		builder.setPositiveButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.btn_this), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String name = input.getText().toString();
					// An empty name opens a fresh dialog instead of submitting.
					if("".equals(name)){
						changeName();
					}else{
						editAccount(name,null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		builder.show();
	}
	
	// Set by parseXmlConfig on its thread.
	private volatile String terms_url;
	private volatile String about_url;
	private volatile String company_url;
	
	private void editAccount(final String userName,final String filePath){
			
			// Touches a view before starting the thread, so callers must be on the main thread;
			// onCreate, the dialog listener and onActivityResult all are.
			progress.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
			
				@Override
				public void run() {
					// Callers pass either a name or a file path, never both, and the result
					// replaces dataMap as a whole.
					dataMap = XMLParser.parseAccountWithMode(2,userName,filePath);
				
					int what = ACCOUNT_EDIT_ONLY_NAME;
						if(filePath!=null&&filePath.length()>0){
							what = ACCOUNT_EDIT_ONLY_AVATAR;
						}
						
						mHandler.sendEmptyMessage(what);
				}
			}).start();
		}
	
	
	
	private void openBrowser(String uri){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse("http://"+uri);
		intent.setData(content_url);
		startActivity(intent);
	}
	
	private void selectPicDialog(){
		//选择图片
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence itmes[] = getResources().getStringArray(R.array.pic_choose);
		builder.setTitle(" ");
		builder.setIcon(R.drawable.camera)
		.setItems(itmes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
				//相机
				case 0:
					Intent intent = new Intent(SettingsActivity.this,PhotoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("which", "settings");
					intent.putExtras(bundle);
					startActivity(intent);
					// This activity finishes here; PhotoActivity later starts a new
					// SettingsActivity with the result, or reopens it on cancel.
					finish();
					
					break;
					//相册
				case 1:
					openSelectDialog();
					break;
				default:
					break;
				}
			}
		}).create().show();
		
		
	}
	private void openSelectDialog(){
		//相册
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1. onActivityResult here does not check the code and treats any OK
				// result as a gallery image.
				startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			//相册选出的图片
			try {
				Uri uri = data.getData();
				 if(uri!=null){
						Bitmap bitmap = null;
						ContentResolver resolver = this.getContentResolver();
						Cursor cursor = resolver.query(uri,
								new String[]{ImageColumns.DATA}, null, null, null);
						//获取照片路径
						try {
							int index = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
							cursor.moveToFirst();
							path = cursor.getString(index);
						} finally {
							cursor.close();
						}
						String url = null;
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
							url = Environment.getExternalStorageDirectory().getAbsolutePath();
						}else{
							url = this.getFilesDir().getAbsolutePath();
						}
						
						String imageName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
						if(url != null){
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Gallery avatars are always decoded at 1/8 per side, then rotated and
							// cropped, like PhotoActivity's "settings" path but without its
							// scaling step.
							options.inSampleSize = 8;
							bitmap = BitmapFactory.decodeFile(path, options);
							//进行图片旋转
							bitmap = ImageUtils.rotaingImageView(path, bitmap);
							bitmap = ImageUtils.imageCrop(bitmap);
							if(bitmap != null){
								path = url + File.separator + imageName;
								FileOutputStream out = new FileOutputStream(path);
								// PNG is lossless, so the quality value 50 does not change the
								// output.
								bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
								out.close();
								System.out.println(path);
								// Sends the saved copy, not the gallery original, as the new
								// avatar.
								editAccount(null, path);
							}
							
						}
						
								
					     }
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
	
	/**
	 * Returns the jid from the most recent onCreate: the stored value, "" when none is stored, or
	 * null if no instance has been created yet.
	 */
	public static String getJID(){
		System.out.println(jid);
		return jid;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first, so the default back handling still happens; only the returned flag for
		// the back key is forced to false.
		boolean handled = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		default:
			break;
		}
		return handled;
	}
	
	/**
	 * Filled by parseXmlConfig from the downloaded config; url is built from the other two and
	 * stored under the "url" preference.
	 */
	private String url; 
	private String xml_path;
	private String domainUrl;
	public void parseXmlConfig(){
			String url1 = sp.getString("terms_url", null);
			String url2 = sp.getString("about_url",null);
			String url3 = sp.getString("company_url",null);
			// The network is skipped only when all three urls are cached; if any one is missing,
			// the whole config is fetched again.
			if(url1!=null&&url2!=null&&url3!=null){
				this.terms_url = url1;
				this.about_url = url2;
				this.company_url = url3;
				return;
			}
			String result = XMPPService.httpGet("http://fishing.example/xml/config.xml");
			XmlPullParser xmlPull = Xml.newPullParser();
			try {
				// A null download result makes StringReader throw; the catch below absorbs it and
				// leaves the fields as they were.
				xmlPull.setInput(new StringReader(result));
				int eventCode = xmlPull.getEventType();
				while(eventCode!=XmlPullParser.END_DOCUMENT){
					switch (eventCode) {
					case XmlPullParser.START_TAG:
						if("domain".equals(xmlPull.getName())){
							// nextText reads the element's text and moves to its end tag, so each
							// recognised tag is consumed in one step.
							domainUrl =  xmlPull.nextText();
						}
						if("xml_path".equals(xmlPull.getName())){
							
							xml_path =  xmlPull.nextText();
							
						}
						if("terms_url".equals(xmlPull.getName())){
							
							terms_url =  xmlPull.nextText();
						}
						if("about_url".equals(xmlPull.getName())){
							
							about_url =  xmlPull.nextText();
						}
						if("company_url".equals(xmlPull.getName())){
							
							company_url =  xmlPull.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						
						break;
					default:
						break;
					}
					
					eventCode = xmlPull.next();
				}
				url = "http://"+domainUrl+xml_path+"/";
				sp.edit().putString("url", url).commit();
				
				System.out.println(this.terms_url);
				System.out.println(this.about_url);
				System.out.println(this.company_url);
				
				// Saved so that a later parseXmlConfig call, on a future visit, can return early
				// from the cache.
				sp.edit().putString("terms_url", terms_url).commit();
				sp.edit().putString("about_url", about_url).commit();
				sp.edit().putString("company_url", company_url).commit();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
