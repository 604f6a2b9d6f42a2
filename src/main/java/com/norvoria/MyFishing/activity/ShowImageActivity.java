/*
 * Shows one catch record (photo, fish name, category buttons, date and time, place with
 * coordinates) and either creates it or edits a stored one. The extras choose the path: when
 * "from" is "listView" a stored record is loaded from the "info" and "map" maps, and "mode" of
 * "edit" makes it editable; any other "from" starts a new record from the "path" and "which"
 * extras. Photos from the camera or the picker come back through onActivityResult, are written to
 * storage, fitted into the view by formatPhoto, and their location is kept in path. Saving updates
 * or inserts a hunt row, mixing on-screen values with ones other screens left in the "shared"
 * preferences. The address view and the coordinates are public statics, so other screens can read
 * or set the place.
 */
package com.norvoria.MyFishing.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.norvedex.location.GoogleMapActivity;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.utils.ImageUtils;
import com.norvoria.MyFishing.view.ButtonLayout;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The one onClick method handles every button by id. onItemClick adds a category picked from the
 * list, and onLongClick offers to delete a category button.
 */
@SuppressLint("NewApi")
public class ShowImageActivity extends Activity implements
		View.OnClickListener, OnItemClickListener, OnItemSelectedListener,
		OnLongClickListener {
	private ImageButton openPho, openCam, returnButton, saveButton,
			editButton, diaryButton, edit_ph, delete_ph, chooseName, sizeButton,
			toolButton, cancleButton, gpsLocation;
	/**
	 * The view of the most recently built instance. It is static so other screens can write a
	 * chosen place into it.
	 */
	public static TextView address;
	private TextView date, time;
	private ListView classifyList;
	private ImageButton no_choice;
	private ImageView view;
	/**
	 * ly is the category picker overlay: choose_fish shows it, while no_choice and each pick in
	 * onItemClick hide it. lay holds the photo.
	 */
	private RelativeLayout ly;
	private RelativeLayout lay;

	private Uri uri;
	/**
	 * ly1 is the "pick a photo" area, shown while there is no photo. ly_edit holds the change and
	 * delete photo buttons. layout holds one Button per category, followed by an add button as its
	 * last child.
	 */
	private LinearLayout ly1, ly_edit;
	private ButtonLayout layout;
	/**
	 * Rises by one for each category added in onItemClick and is set as that button's tag.
	 */
	private int tag = 1;
	/**
	 * Category names from the classify table, read by the list adapter. findByDB reassigns it on
	 * every call.
	 */
	private String[] list;
	private boolean flag = false;

	private AutoCompleteTextView fishname;
	private SQLiteDatabase db;
	private DBDataHandler db_handler;

	/**
	 * info carries the stored record's id, date, address, fish_name, classify and image. map
	 * carries "image".
	 */
	private HashMap<String, String> info;
	private HashMap<String, String> map;
	/**
	 * Image location. A stored image_path holds two comma-separated parts: img shows the first
	 * part, and saving and photo deletion keep the second.
	 */
	private String path;
	private String from;
	private String mode = "";

	/**
	 * bundle.getInt returns 0 when "which" is absent, so a new record without that extra takes the
	 * which == 0 path. The value 2 is passed on to the size and diary screens.
	 */
	private int which = -1;
	private SharedPreferences share;
	private Editor editor_name;
	/**
	 * Preference key for the comma-joined fish names typed before; they feed the autocomplete
	 * list.
	 */
	private static final String HISTORY = "history";
	private ArrayAdapter<String> auto_adapter;
	/**
	 * onItemClick appends "name," here. The category value that gets saved is rebuilt from the
	 * buttons by classifyNames().
	 */
	private StringBuffer classifyNames = new StringBuffer();
	/**
	 * Autocomplete entries: saved history first, then the built-in array. Duplicates are kept.
	 */
	private ArrayList<String> history_fish_name = new ArrayList<String>();
	/**
	 * Weekday text set as a side effect of getTime and put into build_date by saveForResult.
	 */
	private String dayOfWeek = "";
	private String names[];
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	private LocationClient client;

	private InputMethodManager imm;
	/**
	 * 图片拍摄宽高
	 */
	int bitWidth = 0;
	int bitHeight = 0;
	/**
	 * Static, so every instance and other screens share them. getLocaleAddress, viewInfo and
	 * getLang set them, and saveAndupdate treats a longitude of 0.0 as "no new place".
	 */
	public static double latitude;
	public static double longitude;
	Location location = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 得到当前屏幕的像素密度（密度比）
		scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity, set just above, turns the 35 by 70 cell size into pixels. At 2.0 that
		// gives 70 by 140 px.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.activity_fishing_showphoto);

		initView();
	}

	private void initView() {
		// The database handler and preferences are created first because every branch below reads
		// or writes them.
		db_handler = new DBDataHandler(this, "Diary.db");
		share = getSharedPreferences("shared", Activity.MODE_PRIVATE);
		editor_name = share.edit();
		openPho = (ImageButton) findViewById(R.id.openPho);
		openCam = (ImageButton) findViewById(R.id.openCam);
		returnButton = (ImageButton) findViewById(R.id.return_btn);
		cancleButton = (ImageButton) findViewById(R.id.cancle);
		saveButton = (ImageButton) findViewById(R.id.save);
		editButton = (ImageButton) findViewById(R.id.edit);
		toolButton = (ImageButton) findViewById(R.id.tool);
		sizeButton = (ImageButton) findViewById(R.id.size);
		diaryButton = (ImageButton) findViewById(R.id.diary);
		edit_ph = (ImageButton) findViewById(R.id.edit_pho);
		delete_ph = (ImageButton) findViewById(R.id.delete_pho);
		gpsLocation = (ImageButton) findViewById(R.id.location_gps);
		// 分类名选择按钮
		chooseName = (ImageButton) findViewById(R.id.choose_fish);
		no_choice = (ImageButton) findViewById(R.id.no_choice);
		address = (TextView) findViewById(R.id.address);
		fishname = (AutoCompleteTextView) findViewById(R.id.fishname);

		date = (TextView) findViewById(R.id.date);
		time = (TextView) findViewById(R.id.time);
		view = (ImageView) findViewById(R.id.photo_view);
		lay = (RelativeLayout) findViewById(R.id.photo_layout);
		ly = (RelativeLayout) findViewById(R.id.show);
		ly1 = (LinearLayout) findViewById(R.id.select);
		ly_edit = (LinearLayout) findViewById(R.id.edit_btns);
		layout = (ButtonLayout) findViewById(R.id.container);
		classifyList = (ListView) findViewById(R.id.classify);
		layout.setVerticalScrollBarEnabled(true);

		openPho.setOnClickListener(this);
		openCam.setOnClickListener(this);
		returnButton.setOnClickListener(this);
		cancleButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		edit_ph.setOnClickListener(this);
		delete_ph.setOnClickListener(this);
		toolButton.setOnClickListener(this);
		chooseName.setOnClickListener(this);
		no_choice.setOnClickListener(this);
		sizeButton.setOnClickListener(this);
		diaryButton.setOnClickListener(this);
		gpsLocation.setOnClickListener(this);
		view.setOnClickListener(this);
		classifyList.setOnItemClickListener(this);

		// The launching intent must carry extras. A missing "from" or "mode" is null, and the
		// equals checks below then treat the screen as a new entry.
		Bundle bundle = getIntent().getExtras();
		mode = bundle.getString("mode");
		from = bundle.getString("from");
		layout.setmCellHeight((int) (35 * scaledDensity));
		layout.setmCellWidth((int) (70 * scaledDensity));

		// Shows only hours and minutes: for "14:05:33" the first ':' is at index 2, so
		// substring(0, 5) gives "14:05". Each getTime call also refreshes dayOfWeek.
		date.setText(getTime()[0]);
		time.setText(getTime()[1].substring(0,
				getTime()[1].indexOf(":") + 3));

		address.setTextColor(Color.WHITE);

		if ("listView".equals(from)) {
			viewInfo();
			if ("edit".equals(mode))
				editMode();
		} else {
			// A new record must not inherit tool, size or diary values that an earlier record left
			// in preferences.
			clearPreferences();
			// A new record starts with no place of its own, not the one a record or map opened
			// before left in the shared fields; the device's fix or the map gives it one.
			latitude = 0;
			longitude = 0;
			path = bundle.getString("path");

			which = bundle.getInt("which");
			if (which == 0) {
				try {
					Bitmap bitmap;
					// If the file cannot be decoded, bitmap is null and getWidth throws. The catch
					// then leaves bitWidth and bitHeight at 0, and the photo area is still shown.
					bitmap = BitmapFactory.decodeFile(path);
					System.out.println("W:" + bitmap.getWidth() + " H:"
							+ bitmap.getHeight());
					formatPhoto(bitmap);
					bitWidth = bitmap.getWidth();
					bitHeight = bitmap.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}

				lay.setVisibility(View.VISIBLE);
				ly1.setVisibility(View.GONE);
				ly_edit.setVisibility(View.VISIBLE);
			} else {
				lay.setVisibility(View.GONE);
				ly1.setVisibility(View.VISIBLE);
			}
		}

		// The address and coordinates are only filled in for a new entry. Entries opened from the
		// list keep the ones they were stored with.
		thread = new Runnable() {
			public void run() {
				if (!"listView".equals(from) && !"edit".equals(mode)) {
					address.setText(localAddr);
				}
			}
		};
		// The location lookup runs off the UI thread. Its result goes into localAddr and is posted
		// through handler, because views may only be changed on the UI thread.
		new Thread() {
			public void run() {
				// Runs the lookup only for new entries, and only when the settings allow the gps
				// provider.
				if (!"listView".equals(from) && isGPSEnable(getBaseContext())) {
					localAddr = getLocaleAddress();
					handler.post(thread);
				}
			};

		}.start();
		// Seeds the classify table before reading it, so list is never empty when the adapter
		// below first asks for its count.
		classifyInit();
		list = findByDB();

		String history = share.getString(HISTORY, "");
		System.out.println(history + "history..........");
		String[] arry_auto = this.getResources().getStringArray(R.array.arry_auto);
		String[] historys = null;
		// An empty history means no saved names, and fill_history skips the null array.
		if (!"".equals(history))
			historys = history.split(",");
		fill_history(arry_auto, historys);
		// Suggestions appear after a single typed character.
		fishname.setThreshold(1);
		fishname.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action only hides the keyboard. Returning true consumes it.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		});
		auto_adapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_dropdown_item_1line,
				history_fish_name);
		fishname.setAdapter(auto_adapter);

		// The adapter reads the list field each time it is asked, so its contents are whatever
		// findByDB last loaded.
		classifyList.setAdapter(new BaseAdapter() {

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				LayoutInflater mInflater = LayoutInflater
						.from(getApplicationContext());
				// A fresh holder is made on every call but is replaced by the stored one when a
				// recycled row is passed in.
				HuntViewHolder holder = new HuntViewHolder();
				if (convertView == null) {
					convertView = mInflater
							.inflate(
									R.layout.activity_fishing_classify_list_view_item,
									parent, false);
					holder.tv = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(holder);
				} else {
					holder = (HuntViewHolder) convertView.getTag();
				}

				holder.tv.setText(list[position]);

				return convertView;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return list[position];
			}

			public int getCount() {
				return list.length;
			}

			class HuntViewHolder {
				public TextView tv;
			}
		});
	}

	/**
	 * Field initializers run when the activity is constructed on the main thread, so this Handler
	 * posts to the UI looper.
	 */
	Handler handler = new Handler();
	String localAddr = "";
	Runnable thread;

	/**
	 * Reads the comma-separated list of allowed providers from secure settings. It returns true
	 * when that list contains "gps", and false when the setting is null.
	 */
	private boolean isGPSEnable(Context context) {
		String locationProvider = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return locationProvider != null ? locationProvider.contains("gps")
				: false;
	}

	// 根据经纬度获取当前位置
	private String getLocaleAddress() {
		String place = "";
		LocationManager locationManager;
		String contextService = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) getSystemService(contextService);
		// 根据设置的Criteria对象，获取最符合此标准的provider对象
		String provider = locationManager.getBestProvider(new Criteria(), true);
		// 根据当前的位置提供者，获取最后一次定位的坐标
		location = locationManager.getLastKnownLocation(provider);
		if (location == null && locationManager != null)
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			latitude = location.getLatitude(); // 纬度
			longitude = location.getLongitude(); // 经度
			place = Contant.getAddress(latitude, longitude);
		}
		return place;
	}

	/**
	 * Removes the record fields that other screens leave for saveForResult. HISTORY and the
	 * boolean flags are kept. commit writes synchronously before the record starts.
	 */
	private void clearPreferences() {
		// 清空缓存过的数据
		editor_name.remove("title");
		editor_name.remove("imagePath");
		editor_name.remove("family");
		editor_name.remove("date");
		editor_name.remove("time");
		editor_name.remove("content");
		editor_name.remove("layer");
		editor_name.remove("paper");
		editor_name.remove("rod_name");
		editor_name.remove("wheel_name");
		editor_name.remove("line_name");
		editor_name.remove("bait_name");
		editor_name.remove("group_name");
		editor_name.remove("weight");
		editor_name.remove("size");
		editor_name.remove("fname");
		editor_name.commit();
	}

	/**
	 * Saved names go first, so they rank ahead of the built-in names in the suggestion list.
	 */
	private void fill_history(String[] arry_auto, String[] historys) {

		if (historys != null) {
			for (int i = 0; i < historys.length; i++) {
				history_fish_name.add(historys[i]);
			}
		}

		for (int i = 0; i < arry_auto.length; i++) {
			history_fish_name.add(arry_auto[i]);
		}
	}

	/**
	 * Fills the screen from a stored record and puts it in read-only state; editMode then unlocks
	 * it when "mode" is "edit".
	 */
	private void viewInfo() {
		Bundle bundle = getIntent().getExtras();
		info = (HashMap<String, String>) bundle.getSerializable("info");
		map = (HashMap<String, String>) bundle.getSerializable("map");
		Log.v("map", map + "[" + info + "]");
		String dateTime = info.get("date");

		// Stored dates carry the day text, a space, the weekday, a space, then the time. The day
		// ends at the first space and the time starts after the last one, whatever their lengths.
		String day = dateTime.substring(0, dateTime.indexOf(" "));
		String times = dateTime.substring(dateTime.lastIndexOf(" ") + 1, dateTime.length());
		date.setText(day);
		time.setText(times);
		// The whole two-part value is kept in path, and img decodes only its first part.
		path = map.get("image").toString();

		if (path != null && !"".equals(path))
			img(path);
		else {
			// Without an image the photo area is sized to 3/5 of the screen on each axis; a
			// 1080x1920 display gives 648x1152.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getWindowManager().getDefaultDisplay().getWidth() * 3 / 5,
					getWindowManager().getDefaultDisplay().getHeight() * 3 / 5);
			lay.setLayoutParams(params);
		}
		String addr = info.get("address");
		try {
			// The stored address has the form "place[lon,lat]", as built in saveForResult. Any
			// parse failure leaves the previous static longitude/latitude in place, because the
			// catch is empty.
			address.setText(addr.substring(0, addr.indexOf("[")));
			String lltude[] = addr.substring(addr.indexOf("[") + 1,
					addr.indexOf("]")).split(",");
			System.out.println(lltude[1]
					+ "----------------------"
					+ lltude[0]);
			longitude = Double.parseDouble(lltude[0]);
			latitude = Double.parseDouble(lltude[1]);
			System.out.println(latitude + "----------------------" + longitude);
		} catch (Exception e) {
		}
		address.setTextColor(Color.WHITE);
		fishname.setText(info.get("fish_name"));
		// In read-only view the photo change and delete buttons are hidden.
		ly_edit.setVisibility(View.GONE);
		layout.removeAllViews();
		// "".split(",") yields one empty element, so the trim check is what stops a single blank
		// button when no categories are stored.
		String[] buttons = info.get("classify").split(",");
		if (buttons != null && !"".equals(info.get("classify").trim())) {
			for (int i = 0; i < buttons.length; i++) {
				Button button = new Button(this);
				button.setBackgroundResource(R.drawable.classify_button_normal);
				button.setHeight((int) (35 * scaledDensity));
				button.setWidth((int) (70 * scaledDensity));
				button.setText(buttons[i]);
				layout.addView(button);
			}
		}

		// Read-only toolbar: return and edit are shown, save and cancel hidden. Clearing these
		// listeners stops place and photo changes, and the name is made non-editable.
		cancleButton.setVisibility(View.GONE);
		returnButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);
		gpsLocation.setOnClickListener(null);
		view.setOnClickListener(null);
		fishname.setFocusableInTouchMode(false);
	}

	/**
	 * Inserts the default "no category" name only when the table has no rows, so it is added once.
	 */
	private void classifyInit() {
		if (findByDB().length == 0) {
			db = db_handler.getWritableDatabase();
			String[] names = { getResources().getString(R.string.noclassify) };
			for (int i = 0; i < names.length; i++) {
				String sql = "insert into classify(name) values('" + names[i]
						+ "');";
				db.execSQL(sql);

			}
			db.close();
		}
	}

	/**
	 * Takes the name from the second column of each row into an array sized by the row count. It
	 * also assigns the list field and closes the database before returning.
	 */
	private String[] findByDB() {
		db = db_handler.getReadableDatabase();
		String sql = "select * from classify;";
		Cursor cursor = db.rawQuery(sql, null);
		int column = cursor.getCount();
		list = new String[column];
		int i = 0;
		while (cursor.moveToNext()) {
			list[i] = cursor.getString(1);
			i++;
		}
		cursor.close();
		db.close();
		return list;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.save:
			// Marks firstFromCamera before either branch saves.
			editor_name.putBoolean("firstFromCamera", true).commit();
			String name = fishname.getText().toString();
			String history_name = share.getString(HISTORY, "");
			System.out.println(history_fish_name.contains(name)
					+ "contains.............");
			// A name is added to history only when it is not already a suggestion and is not
			// blank. With empty history the first save of "Carp" stores ",Carp", which later
			// splits into "" and "Carp".
			if (!history_fish_name.contains(name) && !"".equals(name.replace(" ", ""))) {
				editor_name.putString(HISTORY, history_name + "," + name)
						.commit();
			}

			if ("listView".equals(from)) {
				saveAndupdate();
				// Tells the read-only instance below this one, which onResume will finish, that
				// the edit was saved.
				editor_name.putBoolean("isFishingEdit", true).commit();
				finish();
			} else {
				if (saveForResult()) {
					clearPreferences();
					// A new record that arrived with a photo (which == 0) opens the list screen
					// before this one closes.
					if (which == 0) {
						Intent intent = new Intent(this,
								FishingListViewActivity.class);
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						startActivity(intent);
					}
					finish();
				}
			}
			break;
		case R.id.edit:
			// Opens a second instance of this activity in edit mode over the current one, with the
			// same record maps.
			Intent intent = new Intent(this, ShowImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("from", "listView");
			bundle.putSerializable("info", info);
			bundle.putSerializable("map", map);
			bundle.putString("mode", "edit");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.tool:
			Intent intent_1 = new Intent(this, FishToolActivity.class);
			Bundle bundle_1 = new Bundle();
			if ("listView".equals(from)) {
				bundle_1.putSerializable("info", info);
				bundle_1.putSerializable("map", map);
				bundle_1.putString("from", from);
				bundle_1.putString("mode", mode);
			}
			// Passes which 0 unless this record was opened with which 2, in which case no "which"
			// is sent.
			if (which != 2)
				bundle_1.putInt("which", 0);
			intent_1.putExtras(bundle_1);
			startActivity(intent_1);
			break;
		case R.id.size:
			Intent intent3 = new Intent(this, FishSizeActivity.class);
			Bundle bundle3 = new Bundle();
			if ("listView".equals(from)) {
				bundle3.putString("from", from);
				bundle3.putSerializable("info", info);
				bundle3.putString("mode", mode);
			} else {
				bundle3.putInt("which", 2);
			}

			intent3.putExtras(bundle3);
			startActivity(intent3);
			break;
		case R.id.diary:
			Intent intent2 = new Intent(this, DiaryCreateMainActivity.class);
			Bundle bundle2 = new Bundle();

			// Three cases: a stored record passes its maps; which 2 starts the diary in "diaryE"
			// mode; otherwise the photo path and its decoded size are passed with which 0.
			if ("listView".equals(from)) {
				bundle2.putSerializable("info", info);
				bundle2.putString("from", from);
				bundle2.putString("mode", mode);
			} else if (which == 2) {
				bundle2.putString("mode", "diaryE");
				bundle2.putInt("which", 5);
			} else {
				bundle2.putString("path", path);
				bundle2.putInt("bitWidth", bitWidth);
				bundle2.putInt("bitHeight", bitHeight);
				bundle2.putInt("which", 0);
			}
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		case R.id.openCam:
			// No output file is given, so the camera result carries only a small bitmap under the
			// "data" extra. Request code 0 is handled by the second half of onActivityResult.
			Intent intent1 = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent1, 0);
			break;

		case R.id.openPho:
			openSelectDialog();
			break;
		case R.id.edit_pho:
			selectPicDialog();
			break;

		case R.id.delete_pho:
			// Clears the first part of path and keeps the second: "a.png,b" becomes ",b" and
			// "a.png" becomes ",". A null path is left unchanged.
			view.setImageBitmap(null);
			lay.setVisibility(View.GONE);
			ly_edit.setVisibility(View.GONE);
			ly1.setVisibility(View.VISIBLE);
			if (path != null) {
				String paths[] = path.split(",");
				if (paths.length > 1) {
					path = "," + paths[1];
				} else
					path = ",";

			}
			break;
		case R.id.cancle:
			editor_name.putBoolean("firstFromCamera", true).commit();
			finish();
			break;
		case R.id.location_gps:
			// Coordinates go out as whole micro-degrees, and the cast truncates: 31.2345678
			// becomes 31234567.
			if ("CN".equals(Contant.countryCode)) {
				intent = new Intent(this, GeoCoderActivity.class);
				bundle = new Bundle();
				bundle.putInt("lati", (int) (latitude * 1E6));
				bundle.putInt("lon", (int) (longitude * 1E6));
				bundle.putString("addr", address.getText().toString());
				intent.putExtras(bundle);
			} else {
				intent = new Intent(this, GoogleMapActivity.class);
				// The map screen gets the stored place only in edit mode, and getLang first
				// reloads it from the record.
				if ("edit".equals(mode)) {// 携带数据
					getLang();
					bundle = new Bundle();
					bundle.putDouble("lon", longitude);

					bundle.putDouble("lati", latitude);
					bundle.putString("flag", "edit");
					bundle.putString("addr", address.getText().toString());
					intent.putExtras(bundle);
				}
			}
			startActivity(intent);
			break;
		case R.id.choose_fish:
			ly.setVisibility(View.VISIBLE);
			break;
		case R.id.no_choice:
			ly.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the shown address and the static coordinates with the ones stored in the record,
	 * discarding any newer place, before they are passed to the map.
	 */
	private void getLang() {
		String addr = info.get("address");
		try {
			address.setText(addr.substring(0, addr.indexOf("[")));
			String lltude[] = addr.substring(addr.indexOf("[") + 1,
					addr.indexOf("]")).split(",");
			System.out.println(lltude[1] + "----------------------"
					+ lltude[0]);
			// getLang parses the bracketed values as whole doubles, as viewInfo does. On failure
			// the catch is empty, so longitude/latitude keep whatever they held before.
			longitude = Double.parseDouble(lltude[0]);
			latitude = Double.parseDouble(lltude[1]);

		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the category buttons with long-click deletion enabled. chooseName is added last so
	 * it is the final child, which onItemClick removes before it appends a new category.
	 */
	private void editMode() {
		layout.removeAllViews();
		String btn = info.get("classify");
		if (!TextUtils.isEmpty(btn)) {
			String[] buttons = btn.split(",");

			for (int i = 0; i < buttons.length; i++) {
				Button button = new Button(this);
				button.setText(buttons[i]);
				button.setBackgroundResource(R.drawable.classify_button_normal);
				button.setHeight((int) (35 * scaledDensity));
				button.setWidth((int) (70 * scaledDensity));
				button.setOnLongClickListener(this);

				layout.addView(button);
			}
		}
		layout.addView(chooseName);
		ly_edit.setVisibility(View.VISIBLE);
		cancleButton.setVisibility(View.VISIBLE);
		returnButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.GONE);
		gpsLocation.setOnClickListener(this);
		view.setOnClickListener(this);
		fishname.setFocusableInTouchMode(true);
	}

	/**
	 * Updates the stored row in place. The address keeps its stored value (text and coordinates)
	 * when longitude is 0.0, and otherwise becomes "text[lon,lat]" from the current place.
	 */
	private void saveAndupdate() {
		String names = getClassify();
		String addr = address.getText().toString();
		if (names != null && !"".equals(names)) {
			classifyNames.append(names);
		}
		if (longitude == 0.0) {
			addr = info.get("address");
		} else {
			addr += "[" + longitude + "," + latitude + "]";
		}
		db = db_handler.getWritableDatabase();
		String sql = "update hunt set image_path=?,fish_name=?,classify=?,address=? where id=?";
		String imgpath = share.getString("imagePath", "");
		if (TextUtils.isEmpty(imgpath))
			imgpath = info.get("image");
		// The image value must contain a comma, as saveForResult always writes it. With path
		// "/x/p.png" and stored "old.png,d.png" the result is "/x/p.png,d.png".
		imgpath = path + "," + imgpath.split(",")[1];
		int id = Integer.parseInt(info.get("id"));
		// The category value is rebuilt from the buttons now in layout, so deletions and additions
		// on screen are what get stored.
		String classifies = classifyNames();
		// Values are bound as parameters, so quotes in names need no escaping here.
		db.execSQL(sql, new Object[] {
				imgpath, fishname.getText().toString(), classifies, addr, id }

		);
		db.close();
	}

	/**
	 * Inserts a new hunt row from the screen and from the values other screens left in
	 * preferences. The date is stored as "date weekday time", which is the layout viewInfo splits.
	 * The address always gets "[lon,lat]", so with no fix it ends in "[0.0,0.0]".
	 */
	private boolean saveForResult() {
		String title = share.getString("title", "");
		String image_path = share.getString("imagePath", null);
		String build_date = date.getText() + " " + dayOfWeek + " "
				+ time.getText().toString();
		String length = share.getString("size", "");
		String weight = share.getString("weight", "");
		String fname = share.getString("fname", "");
		String rod = share.getString("rod_name", "");
		String wheel = share.getString("wheel_name", "");
		String line = share.getString("line_name", "");
		String bait = share.getString("bait_name", "");
		String groups = share.getString("group_name", "");
		String family = share.getString("family", "");
		Log.v("tools", rod + wheel + line + bait + groups);
		String fish_name = fishname.getText().toString();
		String add = address.getText().toString() + "[" + longitude + ","
				+ latitude + "]";
		System.out.println(add + "-----CCCCCCCCCCCC");
		String content = share.getString("content", "");
		Log.v("longAlati", add);
		if (null != classifyNames && classifyNames.length() != 0) {
			classifyNames.toString().substring(0,
					classifyNames.length() - 1);
		}

		String classifys = classifyNames();

		String is_published = "0";
		String layer = share.getString("layer", "");
		String paper = share.getString("paper", "");
		db = db_handler.getWritableDatabase();
		String sql = "insert into hunt(title,family,image_path,build_date,length,weight,rod,wheel,line,bait,groups,fish_name,address,classify,is_published,fname,content,layer,paper) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		Log.v("execute", sql);
		// Apostrophes are removed from the text fields and they are trimmed. With no "imagePath"
		// preference the image value is path + ",null", because concatenation turns null into
		// "null".
		db.execSQL(sql, new Object[] {
				title.replace("'", "").trim(),
				family.replace("'", "").trim(),
				path + "," + image_path,
				build_date,
				length,
				weight,
				rod.replace("'", "").trim(),
				wheel.replace("'", "").trim(),
				line.replace("'", "").trim(),
				bait.replace("'", "").trim(),
				groups.replace("'", "").trim(),
				fish_name.replace("'", "").trim(),
				add,
				classifys,
				is_published,
				fname,
				content,
				layer,
				paper });
		db.close();
		// The method returns true whenever execSQL did not throw.
		flag = true;
		return flag;
	}

	/**
	 * The picked image comes back to onActivityResult under request code 1.
	 */
	private void openSelectDialog() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled request leaves the screen as it was.
		if (resultCode == RESULT_CANCELED)
			return;
		// Picker branch: the content URI is resolved to a file path through the DATA column,
		// decoded at reduced size, rotated using that path, then saved as a timestamped PNG in
		// external storage (or the app files directory when it is not mounted).
		if (resultCode == RESULT_OK && requestCode == 1) {
			uri = data.getData();
			if (uri != null) {
				// path first holds the URI text. If a later step throws it keeps that text, which
				// img can still open because it contains "content".
				path = uri.toString();
				try {
					ContentResolver cr = this.getContentResolver();
					Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					// This local shadows the field. The field is only updated at the end, once the
					// saved file's path is known.
					String path;
					try {
						int column_index = c
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						c.moveToFirst();
						path = c.getString(column_index);
					} finally {
						c.close();
					}

					String filePath;
					boolean sdCardExist = Environment.getExternalStorageState()
							.equals(Environment.MEDIA_MOUNTED);
					if (sdCardExist)
						filePath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
					else
						filePath = this.getFilesDir().getAbsolutePath();
					String fileName = DateFormat
							.format("yyyyMMdd_HHmmss",
									Calendar.getInstance(Locale.CHINA))
							+ ".png";
					Bitmap bitmap = null;
					if (filePath != null) {
						Options opts=new Options();
						// Asks for about one fifth per side; the decoder rounds this down to a
						// power of two, so a 4000x3000 image comes out near 1000x750.
						opts.inSampleSize=5;
						bitmap = BitmapFactory.decodeFile(path,opts);

						bitmap = ImageUtils.rotaingImageView(path, bitmap);
						if (bitmap != null) {
							path = filePath + File.separator + fileName;
							FileOutputStream out = new FileOutputStream(path);
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
							out.close();

						}
						this.path = path;
						formatPhoto(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}
			} else {
				// With no URI, only the "data" thumbnail is shown; path keeps its previous value.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap bitmap = (Bitmap) bundle.get("data");
					formatPhoto(bitmap);

				}
			}
			lay.setVisibility(View.VISIBLE);
			ly1.setVisibility(View.GONE);
			ly_edit.setVisibility(View.VISIBLE);
			return;
		}
		// Every other successful result, including the camera's request 0, comes here. A URI goes
		// through the same steps as above, adding checkAndScaleIfNeeded and full PNG quality.
		uri = data.getData();
		if (uri != null) {
			path = uri.toString();
			try {
				ContentResolver cr = this.getContentResolver();
				Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				int column_index = c
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				c.moveToFirst();
				String path = c.getString(column_index);
				c.close();

				String filePath;
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				if (sdCardExist)
					filePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				else
					filePath = this.getFilesDir().getAbsolutePath();
				String fileName = DateFormat.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA))
						+ ".png";
				Bitmap bitmap = null;
				if (filePath != null) {
					Options opts = new Options();
					opts.inSampleSize = 5;
					bitmap = BitmapFactory.decodeFile(path, opts);
					bitmap = ImageUtils.checkAndScaleIfNeeded(bitmap);
					bitmap = ImageUtils.rotaingImageView(path, bitmap);
					if (bitmap != null) {
						path = filePath + File.separator + fileName;
						FileOutputStream out = new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();

					}
					this.path = path;
					formatPhoto(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error ee) {
				ee.printStackTrace();
			}
		} else {
			// A camera thumbnail without a URI is saved only when external storage is mounted.
			// Otherwise the method returns before the photo area is shown.
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				return;
			}
			String name = DateFormat.format("yyyyMMdd_HHmmss",
					Calendar.getInstance(Locale.CHINA))
					+ ".jpg";

			Bundle bundle = data.getExtras();
			Bitmap bitmap = null;// 拿到了传进来的bitmap对象
			if (bundle != null) {
				bitmap = (Bitmap) bundle.get("data");
				bitmap = ImageUtils.checkAndScaleIfNeeded(bitmap);
				formatPhoto(bitmap);
			}

			FileOutputStream fos = null;

			String fileName = null;
			String sdPath = this.getFilesDir().getAbsolutePath();
			String pathSD = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			// Prefers the external root if it exists, then the internal files directory. If
			// neither exists, it creates the external root.
			if ((checkDirectory(sdPath) || checkDirectory((pathSD)))) {

				if (checkDirectory(pathSD)) {
					fileName = pathSD + File.separator + name;
				} else {
					fileName = sdPath + File.separator + name;
				}
			} else {
				Log.v("checkResult", "check");
				File file = new File(pathSD);
				file.mkdirs();
				fileName = pathSD + "/" + name;
			}
			try {
				Log.v("path1235", fileName);
				fos = new FileOutputStream(fileName);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				// path is set only after compress returns, so a null bitmap (compress throws)
				// leaves path unchanged.
				this.path = fileName;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		lay.setVisibility(View.VISIBLE);
		ly1.setVisibility(View.GONE);
		ly_edit.setVisibility(View.VISIBLE);
	}

	/**
	 * Decodes only the part before the first comma. Text containing "content" is opened as a URI
	 * through the ContentResolver; anything else is read as a file at full size. The photo area is
	 * shown only when decoding worked.
	 */
	private void img(String path) {
		String s = path.split(",")[0];
		ContentResolver cr = this.getContentResolver();

		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;

		try {
			if (!s.contains("content"))
				bitmap = BitmapFactory.decodeFile(s, opts);
			else {
				uri = Uri.parse(s);
				try {
					InputStream in = cr.openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}

			}
			if (bitmap != null) {
				try {

					formatPhoto(bitmap);

				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error ee) {
					ee.printStackTrace();
				}
				lay.setVisibility(View.VISIBLE);
				ly1.setVisibility(View.GONE);
				ly_edit.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}

	}

	/**
	 * Writes the "data" thumbnail as a timestamped PNG to the external root, or to the fixed
	 * camera path when only that exists, then shows it through img. With external storage not
	 * mounted it only logs.
	 */
	private void saveAndShow(Intent data) {
		String name;
		String path = "/stystm/DCIM/camera";
		String pathSD = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!sdCardExist) {
			Log.i("TestFile", "SD card is not avaiable/writeable right now.");
			return;
		} else {
			name = DateFormat.format("yyyyMMdd_HHmmss",
					Calendar.getInstance(Locale.CHINA))
					+ ".png";
			Toast.makeText(this, name, Toast.LENGTH_LONG).show();

			Bundle bundle = data.getExtras();
			Bitmap bitmap = (Bitmap) bundle.get("data");// 拿到了传进来的bitmap对象
			FileOutputStream fos = null;
			String fileName = null;

			if ((checkDirectory(path) || checkDirectory((pathSD)))) {

				if (checkDirectory(pathSD)) {
					fileName = pathSD + "/" + name;
				} else
					fileName = path + "/" + name;
			}

			else {
				Log.v("checkResult", "check");
				File file = new File(pathSD);
				file.mkdirs();
				fileName = pathSD + "/" + name;
			}

			try {
				fos = new FileOutputStream(fileName);

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				img(fileName);
				System.out.println(fileName);

			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error ee) {
				ee.printStackTrace();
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
		}
	}

	/**
	 * Checks existence only, not whether the path is a directory or writable.
	 */
	private boolean checkDirectory(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * 调用此方法输入所要转换的bitmap以及新的width、height获得缩放后的Drawable对象
	 * 
	 * @param bitmap
	 * @param w
	 * @param h
	 * @return bitmap为空或缩放失败时返回null
	 */
	public static Drawable resizeImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null)
			return null;
		Bitmap bitmapOrg = bitmap;
		try {
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int newWidth = w;
			int newHeight = h;

			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
					height, matrix, true);
			return new BitmapDrawable(resizedBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true at once when the GPS provider is enabled. Otherwise it shows a toast, opens
	 * security settings under request code 0 and returns false.
	 */
	private boolean openGPSSettings() {

		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			return true;
		}
		Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面

		return false;

	}

	/**
	 * Joins the text of Button children with commas. ImageButton is not a Button, so the add
	 * button is skipped, but it still counts as the last child. For [A, B, add] this gives "A,B,",
	 * while a layout with no add button gives "A,B".
	 */
	private String classifyNames() {
		StringBuffer classifyNamesBuffer = new StringBuffer("");
		int count = layout.getChildCount();

		for (int i = 0; i < count; i++) {
			View view = layout.getChildAt(i);

			if (view instanceof Button) {
				classifyNamesBuffer.append(((Button) view).getText());
				if (i != count - 1)
					classifyNamesBuffer.append(",");
			}
		}
		return classifyNamesBuffer.toString();
	}

	/**
	 * Exact text match against Button children. An empty or null name is never reported as
	 * present.
	 */
	private boolean containsClassifyName(String classifyName) {

		if (!TextUtils.isEmpty(classifyName)) {
			int count = layout.getChildCount();

			for (int i = 0; i < count; i++) {
				View view = layout.getChildAt(i);

				if (view instanceof Button) {
					if (((Button) view).getText().equals(classifyName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Set in onCreate before initView, which sizes buttons from it.
	 */
	float scaledDensity;

	/**
	 * Adds the picked category unless a button with that name exists. It removes the last child
	 * (the add button), appends the new category button, then appends a fresh add button so the
	 * add button stays last. A duplicate pick only closes the overlay.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final ImageButton imgBtn = new ImageButton(this);

		if (!containsClassifyName(list[position])) {
			layout.removeView(layout.getChildAt(layout.getChildCount() - 1));
			Log.v("view", layout.getBottom() + " dddd");
			tag++;

			classifyList.setItemChecked(position, true);
			Button button = new Button(this);
			button.setBackgroundResource(R.drawable.classify_button_normal);
			button.setMinHeight(50);
			button.setMinWidth(60);
			button.setHeight((int) (35 * scaledDensity));
			button.setWidth((int) (70 * scaledDensity));
			classifyNames.append(list[position] + ",");
			button.setText(list[position]);
			button.setTag(tag);
			button.setOnLongClickListener(this);

			layout.addView(button);

			imgBtn.setBackgroundResource(R.drawable.classify_button_add);
			imgBtn.setMinimumHeight((int) (35 * scaledDensity));
			imgBtn.setMinimumWidth((int) (70 * scaledDensity));

			new LinearLayout.LayoutParams((int) (35 * scaledDensity),
					(int) (70 * scaledDensity));

			imgBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ly.setVisibility(View.VISIBLE);

				}
			});

			layout.addView(imgBtn);

		}
		ly.setVisibility(View.GONE);
	}

	/**
	 * Concatenates the classify value of every row with this id, so a single matching row gives
	 * its value as-is and no row gives "".
	 */
	private String getClassify() {
		String names = "";
		db = db_handler.getWritableDatabase();
		String sql = "select classify from hunt where id =?";
		Cursor cursor = db.rawQuery(sql, new String[] { info.get("id") });

		while (cursor.moveToNext()) {
			names += cursor.getString(0);
			Log.v("names", names + ".........");
		}
		cursor.close();
		db.close();
		return names;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (position == 0)
			fishname.setHint(names[position]);
		else
			fishname.setText(names[position].replaceAll(" ", ""));
	}

	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Returns the date written in Chinese year, month and day form and the 24-hour time
	 * "HH:mm:ss". MONTH is zero-based, hence the +1. DAY_OF_WEEK runs from Sunday = 1, so index 0
	 * must be Sunday: a Wednesday gives 4 - 1 = 3.
	 */
	private String[] getTime() {

		String[] time = new String[2];
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formData = new SimpleDateFormat("HH:mm:ss");
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		String dateTime = mYear + "年" + mMonth + "月" + mDay + "日";
		String week[] = this.getResources().getStringArray(R.array.week);
		int index = c.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		String currentTime = formData.format(c.getTime());
		time[0] = dateTime;
		time[1] = currentTime;
		dayOfWeek = week[index];
		return time;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only category buttons get this listener. Returning true consumes the press so no click
	 * follows it.
	 */
	public boolean onLongClick(View v) {
		dialog(v).show();
		return true;
	}

	/**
	 * The negative button removes the category: from the layout at once, and for stored records
	 * from the database too. The positive button only closes the dialog. The view passed in must
	 * be a Button.
	 */
	protected AlertDialog dialog(final View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final Button button = (Button) v;
		builder.setMessage(this.getResources().getString(
				R.string.confirmDel)
				+ button.getText() + "'?");
		builder.setTitle(this.getResources().getString(
				R.string.classDel));
		builder.setNegativeButton(this.getResources().getString(

				R.string.btn_this),

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						layout.removeView(v);
						if ("listView".equals(from))
							updateData(button.getText().toString());
						dialog.dismiss();

					}

				});

		builder.setPositiveButton(this.getResources().getString(

				R.string.btn_open),

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}

				});

		return builder.create();

	}

	/**
	 * With stored "A,B," deleting "A" gives ",A,B," then ",B," and finally "B,".
	 */
	protected void updateData(String name) {
		db = db_handler.getWritableDatabase();
		String sql = "update hunt set classify =? where id=?";
		// Stored names each end with a comma ("A,B,"). Only the whole name is removed, and the
		// in-memory info map follows, so a later deletion starts from this one's result.
		info.put("classify", ("," + info.get("classify")).replace("," + name + ",", ",").substring(1));
		db.execSQL(
				sql,
				new Object[] {
						info.get("classify"), info.get("id") });

		db.close();
	}

	/**
	 * Item 0 opens the camera under request code 0, and item 1 opens the picker.
	 */
	private void selectPicDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		CharSequence[] item = getResources().getStringArray(
				R.array.pic_choose);

		builder.setTitle(" ");

		builder.setIcon(R.drawable.camera).setItems(
				item,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

						case 0:
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, 0);
							break;
						case 1:
							openSelectDialog();
							break;

						default:
							break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * The read-only instance finishes here after the edit instance above it has saved. Clearing
	 * the flag first keeps later screens from finishing too.
	 */
	protected void onResume() {

		super.onResume();
		if (share.getBoolean("isFishingEdit", false)) {
			editor_name.putBoolean("isFishingEdit", false).commit();
			finish();
		}
	}

	/**
	 * 根据当前的布局，控制图片的大小
	 * 
	 * @param bitmap
	 */
	private void formatPhoto(Bitmap bitmap) {

		if (bitmap != null) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			float bitmapScale = ((float) bitmapWidth) / bitmapHeight;

			int layoutWidth = ly1.getWidth();
			int layoutHeight = ly1.getHeight();

			if (layoutWidth == 0 || layoutHeight == 0) {
				layoutWidth = (this.getResources().getDisplayMetrics().widthPixels - 40);
				layoutHeight = layoutWidth / 2;
			}

			// 布局文件中图片显示区域的缩放比例
			float layoutScale = ((float) layoutWidth) / layoutHeight;

			int imageWidth;
			int imageHeight;
			if (bitmapScale >= layoutScale) {
				imageWidth = layoutWidth;
				imageHeight = (int) (((float) imageWidth) / bitmapScale);
			} else {
				imageHeight = layoutHeight;
				imageWidth = (int) (((float) imageHeight) * bitmapScale);
			}

			view.getLayoutParams().width = imageWidth;
			view.getLayoutParams().height = imageHeight;
		}

		view.setImageBitmap(bitmap);
	}

	/**
	 * The back key returns false, so the event is not reported as consumed. Every other key
	 * returns what super did, so volume keys still work.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs for every key, the back key included, before the returned value is chosen.
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return handled;
	}

}
