/*
 * Shows fishing-diary records from the SQLite "hunt" table as a list, with a search box, a sort
 * menu (date or weight) and a right-hand column of group buttons built from the "classify" table.
 * Each refresh calls query to open a cursor, then getData to drain it into two parallel lists:
 * resultList holds the row fields and infoList holds every field. These are filtered into record
 * and detail, which HuntListAdapter displays; index i in each pair must describe the same row. The
 * chosen group lives in the static classifySelectName and the search text in the EditText, and
 * both are re-applied on every refresh, including onResume. Tapping a row opens ShowImageActivity,
 * and long-pressing a row or a group button asks to delete it.
 */
package com.norvoria.MyFishing.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoria.MyFishing.adapter.HuntListAdapter;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FishingListViewActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnScrollListener, OnItemLongClickListener,
		OnLongClickListener {
	/**
	 * Amount added to index when the list is scrolled to its last row in onScrollStateChanged.
	 */
	private static final int MAXITEM = 10; // 一页最多显示的条数
	public static TextView fish_name;
	private ImageButton main, create, directory;// 首页/创建/图鉴按钮

	// 后台数据
	private DBDataHandler data_handler; // 数据库操作类
	private SQLiteDatabase db; // 数据库引用
	private Cursor cursor; // Cursor 引用
	private SharedPreferences share; // 轻量级存储
	private SharedPreferences.Editor editor_name;

	/**
	 * Public static, so these fields point at the views of the most recently created instance of
	 * this activity.
	 */
	public static ListView list; // 主列表控件
	private Context context; // Activity 引用
	public static Button all; // 全部按钮
	private EditText search; // 搜索文本框
	private Button rank;// 排序按钮

	/**
	 * resultList maps carry only image, date and title, while infoList maps carry the full record
	 * including "id". getData fills both in one loop, so index i matches between them.
	 */
	private ArrayList<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(); // 保存记录
	private ArrayList<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>(); // 详细信息

	private int index;
	private boolean flag = true;
	private int col_id;// 选中的列ID
	/**
	 * Filtered copies that the adapter shows. They must stay the same length and order, since
	 * onItemClick and onItemLongClick index both with the list position.
	 */
	ArrayList<Map<String, Object>> record = new ArrayList<Map<String, Object>>(); // 用于显示的缓存，记录
	ArrayList<Map<String, Object>> detail = new ArrayList<Map<String, Object>>(); // 用于显示的缓存，详细信息

	public static LinearLayout ly;
	private Button add;// 增加分组按钮
	private int totalCount;// 共有多少条记录

	/**
	 * Rebuilt by findByDB with one entry per classify row, in query order.
	 */
	private static String[] claList; // 分类字段
	private Drawable searchDra;// 搜索文本框的搜索图标
	private Drawable closeDra;// 搜索文本框的“X”

	/**
	 * Any message posted here hides the keyboard. Callers post with a 50 or 80 ms delay, so the
	 * hide runs on a later pass of the main loop rather than inside the click or resume callback.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			hideSoftInputKeyboard();
			return true;
		}
	});

	/**
	 * query maps these to an ORDER BY clause; any other value leaves the SQL string empty.
	 */
	private static final int ByTime = 2;
	private static final int ByWeight = 1;
	/**
	 * Sent under the "from" key when a row is opened, identifying this list as the caller.
	 */
	private static final String RESULT = "listView";

	/**
	 * onCreate函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_fishing_fishing_list_view);
		context = this;
		// Every query in this activity goes through this helper on "Diary.db". Methods open and
		// close the database themselves instead of holding one connection.
		data_handler = new DBDataHandler(this, "Diary.db");
		share = getSharedPreferences("shared", Context.MODE_PRIVATE);
		// The editor is kept so clearPreferences can remove draft keys on every onResume.
		editor_name = share.edit();

		main = (ImageButton) this.findViewById(R.id.first_page);
		fish_name = (TextView) this.findViewById(R.id.screen_name);
		search = (EditText) this.findViewById(R.id.search);
		all = (Button) this.findViewById(R.id.all);
		add = (Button) this.findViewById(R.id.add);
		create = (ImageButton) this.findViewById(R.id.create);
		directory = (ImageButton) this.findViewById(R.id.directory);
		rank = (Button) this.findViewById(R.id.rank);
		list = (ListView) this.findViewById(R.id.list);
		ly = (LinearLayout) this.findViewById(R.id.add_classify_ly);

		main.setOnClickListener(this);
		all.setOnClickListener(this);
		search.setOnClickListener(this);
		rank.setOnClickListener(this);
		add.setOnClickListener(this);
		create.setOnClickListener(this);
		directory.setOnClickListener(this);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		// findByDB must run before rightInit, because rightInit reads the static claList that
		// findByDB fills.
		String[] classifyNames = findByDB();// 数据库中的分组名字

		// On an empty classify table a placeholder row is inserted. The classifyNames array is still
		// empty, so no button is made for it on this pass.
		if (classifyNames.length == 0) {// 防止空分组时
			String sql = "insert into classify(name) values(" + "'"
					+ getString(R.string.noclassify) + "');";
			data_handler.getWritableDatabase().execSQL(sql);
		}

		rightInit(classifyNames);// 加按钮
		// query opens the cursor field and getData drains it. Through copy, getData also fills
		// record and detail, which the adapter below is built on.
		query(ByTime);// 查询
		getData();
		adapter = new HuntListAdapter(this, record, detail);
		list.setAdapter(adapter);

		closeDra = this.getResources().getDrawable(R.drawable.close_ico);
		searchDra = this.getResources().getDrawable(R.drawable.search);

		// Each keystroke reruns the full database query and filter with the current group.
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				refreshBySearcht(search.getText().toString(),
						classifySelectName);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The close icon on the right is shown only while there is text. The touch
				// listener below relies on that right-hand area to clear the box.
				if (TextUtils.isEmpty(s)) {
					search.setCompoundDrawablesWithIntrinsicBounds(searchDra,
							null, null, null);
				} else {
					search.setCompoundDrawablesWithIntrinsicBounds(searchDra,
							null, closeDra, null);
				}
			}
		});

		search.setOnTouchListener(new ListView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				switch (event.getAction()) {

				case MotionEvent.ACTION_UP:
					// A release within 38 px of the right edge counts as a tap on the close icon,
					// e.g. a 400 px wide box takes x greater than 362.
					int curX = (int) event.getX();
					if (curX > v.getWidth() - 38) {
						if (!TextUtils.isEmpty(search.getText())) {
							// Clearing the text fires the TextWatcher, which refreshes the list
							// and removes the close icon.
							search.setText("");
							int inputType = search.getInputType();
							// The tap is passed to the EditText while its input type is TYPE_NULL,
							// then the old type is restored. Returning true consumes the event;
							// otherwise normal handling goes on.
							search.setInputType(InputType.TYPE_NULL);
							search.onTouchEvent(event);
							search.setInputType(inputType);
							consume = true;
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:

					break;
				}
				return consume;
			}
		});
	}

	private HuntListAdapter adapter;

	private void copy() {
		// Replaces the shown lists with every loaded row, in order. infoList must be at least as
		// long as resultList.
		record.clear();
		detail.clear();
		for (int i = 0; i < resultList.size(); i++) {
			record.add(resultList.get(i));
			detail.add(infoList.get(i));
		}
	}

	/**
	 * 添加右侧分组按钮
	 * 
	 * @param arry
	 *            存储控件名字的数组
	 */
	@SuppressWarnings("deprecation")
	private void rightInit(String[] arry) {
		// Button text comes from the static claList, which is the same array findByDB returned as
		// arry. Row 0 is skipped, e.g. with rows [A, B, C] only B and C get buttons.
		for (int i = 1; i < arry.length; i++) { // 注意i的起始值，对应其它数组，在此将不自动处理
			Button addNew = new Button(this);
			addNew.setText(claList[i]);
			addNew.setBackgroundResource(R.drawable.right_btn_bg);
			addNew.setTextSize(16);
			DisplayMetrics dm = getResources().getDisplayMetrics();// 获取当前显示的分辨率
			float scale = dm.scaledDensity;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The top margin is 2 scaled pixels, e.g. a scaledDensity of 3.0 gives 6 px.
			layoutParams.setMargins(0, (int) (2 * scale), 0, 0);
			addNew.setLayoutParams(layoutParams);
			addNew.setEllipsize(TruncateAt.END);
			addNew.setSingleLine(true);
			addNew.setTextColor(Color.BLACK);
			addNew.setOnClickListener(new ClassifyListener());
			addNew.setOnLongClickListener(this);
			ly.addView(addNew);
		}

		// The add button's image shows whether isNeedToAdd still allows another group.
		if (isNeedToAdd()) {
			add.setBackgroundResource(R.drawable.classify_add);
		} else {
			add.setBackgroundResource(R.drawable.classify_add_no);
		}

	}

	/**
	 * 从数据库中读取分组名字，供右侧使用
	 */
	private String[] findByDB() {
		db = data_handler.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from classify;", null);
		int rowCount = cursor.getCount();
		// The array is sized from the row count, and each slot takes the second column of a row.
		claList = new String[rowCount];
		int i = 0;
		while (cursor.moveToNext()) {
			claList[i] = cursor.getString(1);
			i++;
		}
		cursor.close();
		// The database is closed here, so later callers reopen it through data_handler.
		db.close();
		return claList;
	}

	/**
	 * 获取数据 储存到两个List中
	 */
	private ArrayList<Map<String, Object>> getData() {
		// Rows are appended without clearing, so callers clear infoList and resultList first.
		// Values are read by column position from "select *", so they depend on the column order
		// of hunt; column 15 is not read.
		if (cursor != null) {
			while (cursor.moveToNext()) { // 把查询结果存入resultList里
				Map<String, Object> map = new HashMap<String, Object>();
				HashMap<String, Object> info = new HashMap<String, Object>();
				map.put("image", cursor.getString(2));
				info.put("image", cursor.getString(2));
				map.put("date", cursor.getString(3));
				info.put("date", cursor.getString(3));
				map.put("title", cursor.getString(1));
				info.put("title", cursor.getString(1));
				info.put("family", cursor.getString(4));
				info.put("fish_length", cursor.getString(5));
				info.put("fish_weight", cursor.getString(6));
				info.put("rod", cursor.getString(7));
				info.put("wheel", cursor.getString(8));
				info.put("line", cursor.getString(9));
				info.put("bait", cursor.getString(10));
				info.put("group", cursor.getString(11));
				info.put("fish_name", cursor.getString(12));
				info.put("address", cursor.getString(13));
				info.put("classify", cursor.getString(14));
				info.put("fname", cursor.getString(16));
				info.put("content", cursor.getString(17));
				info.put("layer", cursor.getString(18));
				info.put("paper", cursor.getString(19));
				info.put("id", cursor.getString(0));
				infoList.add(info);
				resultList.add(map);
			}
			// copy resets record and detail to all rows. Callers that filter clear them again
			// afterwards.
			copy();
			// Cursor and database are closed after draining, so each call needs a fresh query
			// first.
			cursor.close();
			db.close();
		}
		return resultList;
	}

	/**
	 * 数据库查询语句 参数 ByTime 按照时间排序 ByWeight按照重量排序
	 * 
	 * @param where
	 *            条件
	 */
	private void query(int where) {
		// The cursor and database are left open here for getData to read and close.
		db = data_handler.getReadableDatabase();
		String sql = "";
		if (where == ByWeight)
			sql = "select * from hunt order by  weight desc ";
		if (where == ByTime)
			sql = "select * from hunt order by  build_date desc ";

		cursor = db.rawQuery(sql, null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// Nothing happens when the group limit is reached.
			if (isNeedToAdd())
				addClassify();
			break;

		case R.id.directory:
			Intent intent = new Intent(this, DirectoryActivity.class);
			// The "where" extra tells DirectoryActivity that it was opened from this list.
			intent.putExtra("where", "list");
			startActivity(intent);
			break;
		case R.id.create:
			create();// 创建新鱼获日记
			break;

		case R.id.rank:
			dataFilter();
			break;

		case R.id.all:// 全部
			// "All" reloads by date with only the search text, so both the weight order and the
			// group filter are dropped. The button highlight and classifySelectName are then reset
			// to match.
			refreshBySearchText(search.getText().toString());

			for (int i = 0; i < ly.getChildCount(); i++) {
				ly.getChildAt(i).setBackgroundResource(R.drawable.right_btn_bg);
			}
			all.setBackgroundResource(R.drawable.right_select);
			classifySelectName = "";
			break;

		case R.id.first_page:
			// classifySelectName is static and outlives this instance, so it is cleared here so
			// the next instance starts unfiltered.
			classifySelectName = "";
			finish();
			break;

		default:
			break;
		}
	}

	private void create() {
		// Once hunt has 10 or more rows, a notice dialog is shown instead of the editor. If the
		// count fails, 0 comes back, so the editor opens.
		if (getCountOfFishingRecord() >= 10) {
			TextView textView = new TextView(this);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(18);
			textView.setText(Html
					.fromHtml("感谢用户的使用。<br>本应用程序是免费版的,鱼获日记只能使用10页。<br>"
							+ "如继续使用鱼获日记的用户,请下载收费版的(18元)。<br>"
							+ "除鱼获日记另有收费外,其他可自由使用。<br>"
							+ "谢谢您的使用。<br>"
							+ "<a href=\"http://www.fishing-diary.example/\">http://www.fishing-diary.example/</a><br>钓友日记"));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// The text is copied with all spans cleared, and each link span is re-added over the
			// same range with a red colour span. Links therefore show red and stay clickable
			// through LinkMovementMethod.
			CharSequence text = textView.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) textView.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();
				for (URLSpan url : urls) {
					URLSpan myURLSpan = new URLSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new ForegroundColorSpan(Color.RED),
							sp.getSpanStart(url), sp.getSpanEnd(url),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				textView.setText(style);
			}

			new AlertDialog.Builder(this).setView(textView)
					.setPositiveButton("OK", null).show();
		} else {
			Intent intent1 = new Intent(FishingListViewActivity.this,
					ShowImageActivity.class);
			Bundle bundle = new Bundle();
			// "which" = 2 is the value ShowImageActivity receives when a new entry is started from
			// here.
			bundle.putInt("which", 2);
			intent1.putExtras(bundle);
			startActivity(intent1);
		}
	}

	// 是否按重量排序的标记
	private int rankByWeight = 0;
	/**
	 * 通过弹出的对话框筛选列表数据
	 */
	private void dataFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] item = getResources().getStringArray(R.array.rank);
		builder.setItems(item, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The label is set before refreshing, because refreshBySearcht picks weight
					// order whenever the label equals the rankByWeight string.
					rank.setText(getString(R.string.rankByTime));
					rankByTime();
					break;
				case 1:
					// rankByWeight sets the flag first, so the weight path is taken whatever the
					// label is. The label is set afterwards so later refreshes keep the weight
					// order.
					rankByWeight();
					rank.setText(getString(R.string.rankByWeight));
					break;
				}
			}
		});
		builder.create().show(); // 显示菜单

	}

	/**
	 * 按重量排列
	 */
	protected void rankByWeight() {
		// The flag is one-shot: refreshBySearcht resets it to 0 after use, and later weight
		// ordering depends only on the rank button's label.
		rankByWeight = 1;
		refreshBySearcht(search.getText().toString(),
				classifySelectName);
	}

	/**
	 * 按日期排列
	 */
	private void rankByTime() {
		refreshBySearcht(search.getText().toString(),
				classifySelectName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> map;
		HashMap<String, Object> info;
		try {
			// The casts rely on getData building HashMap instances. "id" carries the list
			// position, not the database id. Any exception is printed and nothing opens.
			map = (HashMap<String, Object>) record.get(position);
			info = (HashMap<String, Object>) detail.get(position);
			Intent intent = new Intent(this, ShowImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", info);
			bundle.putSerializable("map", map);
			bundle.putInt("id", position);
			bundle.putString("from", RESULT);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 创建分组模块
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addClassify() {
		final EditText inputServer = new EditText(this);
		inputServer.setFocusable(true);
		// The dialog's positive button only hides the keyboard; saving happens on the negative
		// button.
		inputServer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.classify_name)).setView(inputServer)
				.setPositiveButton(getString(R.string.cancle),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.sendEmptyMessageDelayed(0, 50);// 50ms后隐藏键盘

							}
						});
		builder.setNegativeButton(getString(R.string.btn_this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Apostrophes and spaces are removed, e.g. "Deep Sea's" becomes
						// "DeepSeas". This keeps the name from breaking the quoted literal in
						// addToDB's insert statement.
						String inputName = inputServer.getText().toString()
								.replace("'", "").replace(" ", "");
						if (!"".equals(inputName) && inputName != null) {
							// A button is added only when the name was new and got inserted.
							if (addToDB(inputName)) {
								addToRight(inputName);
							}
							mHandler.sendEmptyMessageDelayed(0, 50);

						} else {
							// An empty name reopens this dialog and shows a toast.
							addClassify();// 为空时继续添加
							Toast.makeText(getApplicationContext(),
									getString(R.string.notnull),
									Toast.LENGTH_SHORT).show();

						}
					}
				});
		builder.show();
	}

	/**
	 * 此函数用于添加一个分组到右侧的面板
	 * 
	 * @param name
	 *            新增的分组
	 */
	protected void addToRight(String name) {

		// Built with the same look and listeners as the buttons in rightInit, and appended at the
		// end of the panel.
		Button addNew = new Button(context);
		ClassifyListener listener = new ClassifyListener();
		addNew.setText(name);
		addNew.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.right_btn_bg));
		addNew.setTextSize(16);
		DisplayMetrics dm = getResources().getDisplayMetrics();// 获取当前显示的分辨率
		float scale = dm.scaledDensity;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, (int) (2 * scale), 0, 0);
		addNew.setLayoutParams(layoutParams);
		addNew.setTextColor(Color.BLACK);
		addNew.setOnClickListener(listener);
		addNew.setOnLongClickListener(this);
		addNew.setSingleLine(true);
		addNew.setEllipsize(TruncateAt.END);

		ly.addView(addNew);

	}

	/**
	 * 隐藏软件键盘
	 */
	private void hideSoftInputKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// If no view has focus, getCurrentFocus returns null; the resulting exception is only
			// printed.
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否还可以添加分组(分组数不超过16时可添加)
	 * 
	 * @return true 可以添加 false 不可添加
	 */
	private boolean isNeedToAdd() {
		// Counts classify rows and allows adding while the count is 16 or less. At 16 it returns
		// true, so a 17th can be added; at 17 it returns false. Any exception also returns false.
		try {
			if (!db.isOpen()) {
				db = data_handler.getReadableDatabase();
			}
			Cursor cursor = db.rawQuery("select * from classify;", null);
			int count = cursor.getCount();
			cursor.close();
			db.close();
			if (count <= 16) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取己创的鱼获日记页面数  
	 */
	private int getCountOfFishingRecord()
	{
		// Returns count(*) of hunt, or 0 if anything throws. It closes the database after reading.
		int count = 0;
		try {
			if (!db.isOpen()) {
				db = data_handler.getReadableDatabase();
			}
			Cursor cursor = db.rawQuery("select count(*) from hunt;",
					null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 将分组写到数据库中
	 * 
	 * @param inputName
	 *            新增的分组
	 * @return 分组不重复并已写入时为 true
	 */
	private boolean addToDB(String inputName) {
		boolean flag = true;
		db = data_handler.getReadableDatabase();
		// The list cursor field is closed and reused for the classify scan.
		cursor.close();
		cursor = db.rawQuery("select * from classify;", null); // 避免分组重复
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			Log.v("Logname", name);
			// Duplicate names are found by exact, case-sensitive equality, e.g. "Lake" blocks
			// "Lake" but not "lake".
			if (name.equals(inputName))
				flag = false;
		}
		if (flag) {
			String sql = "insert into classify(name) values(" + "'" + inputName
					+ "');";
			db.execSQL(sql);
		}
		cursor.close();
		db.close();
		// The database was closed above, and isNeedToAdd reopens it to refresh the add button's
		// image.
		if (isNeedToAdd()) {
			add.setBackgroundResource(R.drawable.classify_add);
		} else {
			add.setBackgroundResource(R.drawable.classify_add_no);
		}
		return flag;
	}

	protected void showTip() {
		// The confirm button goes straight on to addClassify.
		AlertDialog.Builder builder = new Builder(this)
				.setTitle(getString(R.string.tip))
				.setMessage(getString(R.string.tip1))
				.setPositiveButton(getString(R.string.btn_this),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								addClassify();
							}
						});
		builder.show();
	}

	protected void showTips() {
		// Shows the max-groups message; the button only closes the dialog.
		AlertDialog.Builder builder = new Builder(this)
				.setTitle(getString(R.string.tip))
				.setMessage(getString(R.string.max))
				.setPositiveButton(getString(R.string.btn_this),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
		builder.show();
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// At the last row, index grows by MAXITEM. Otherwise a new date-ordered cursor is opened
		// into the cursor field and the adapter is told to redraw; record and detail are not
		// refilled here.
		if (view.getLastVisiblePosition() == view.getCount() - 1) {
			index = index + MAXITEM;
		} else {
			query(ByTime);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The database id comes from the shown detail map, not from the list position. Returning
		// true keeps a click from following.
		col_id = Integer.parseInt(detail.get(position)
				.get("id").toString());
		dialog(col_id, position).show();
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * 通过row id 删除对应的记录
	 * 
	 * @param col_id
	 *            唯一标识
	 */
	private void delete(int col_id) {
		db = data_handler.getWritableDatabase();
		db.execSQL("delete from hunt where id=" + col_id + ";");
		db.close();
	}

	/**
	 * 删除提醒对话框
	 * 
	 * @param id
	 *            row id 唯一标识
	 * @param position
	 *            列表上的位置
	 * @return AlertDialog对象
	 */
	protected AlertDialog dialog(final int id, final int position) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.huntTip));
		// The negative button deletes and the positive one only closes the dialog.
		builder.setNegativeButton(getString(R.string.btn_this),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						System.out.println(id + ":" + position);
						// The row is removed from all four lists and from hunt. This keeps index
						// pairs in step, so a filter run from the in-memory lists before the next
						// reload does not show the row again.
						removeFromData(id + "");
						record.remove(position);
						detail.remove(position);
						delete(id);
						// A new adapter is set rather than refreshing the old one.
						adapter = new HuntListAdapter(getApplicationContext(),
								record, detail);
						adapter.notifyDataSetChanged();

						list.setAdapter(adapter);
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.btn_open), null);

		return builder.create();
	}

	protected void removeFromData(String id) {
		for (int i = 0; i < infoList.size(); i++) {
			// Ids are compared as strings, e.g. the id 7 matches "7". The matching index is
			// removed from both lists together.
			String entryId = (String) infoList.get(i).get("id");
			if (entryId.equals(id)) {
				infoList.remove(i);
				resultList.remove(i);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Closes whatever the cursor and db fields last held.
		cursor.close();
		db.close();
		super.onDestroy();
	}

	/**
	 * 分组的监听模块
	 * 
	 */
	class ClassifyListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the tapped group is highlighted; "All" and every other button are reset.
			all.setBackgroundResource(R.drawable.right_btn_bg);
			int count = ly.getChildCount();
			Button button = (Button) v;
			for (int i = 0; i < count; i++) {
				ly.getChildAt(i).setBackgroundResource(R.drawable.right_btn_bg);
			}
			button.setBackgroundResource(R.drawable.right_select);

			// 搜索
			classifySelectName = button.getText().toString();
			refreshBySearcht(search.getText().toString(),
					button.getText().toString());

		}
	}

	/**
	 * 从数据库中删除分组
	 * 
	 * @param button
	 */
	public void delete(final Button button) {
		Log.v("come in", "long2");
		// The writable database is opened before the dialog and used by its confirm handler.
		db = data_handler.getWritableDatabase();

		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.tip2));
		builder.setNegativeButton(getString(R.string.btn_this),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String sql = "delete from classify where name=?;";
						// The name is passed as a bound argument, so quotes in it need no
						// stripping. Only the classify row is removed; hunt records keep their
						// classify text.
						db.execSQL(sql, new Object[] { button.getText().toString() });
						ly.removeView(button);
						db.close();
						if (isNeedToAdd()) {
							add.setBackgroundResource(R.drawable.classify_add);
						} else {
							add.setBackgroundResource(R.drawable.classify_add_no);
						}
					}
				});
		builder.setPositiveButton(getString(R.string.btn_open), null);

		builder.show();
	}

	@Override
	public boolean onLongClick(View v) {
		delete((Button) v);
		// Returning false leaves the long press unconsumed, so the framework may also deliver a
		// click on release and select the group.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs for every key, including Back. For Back the method then reports the key as
		// not handled.
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Draft keys are removed on every return to this screen, before the list is reloaded with
		// the current search text and group.
		clearPreferences();
		refreshBySearcht(search.getText().toString(),
				classifySelectName);
		mHandler.sendEmptyMessageDelayed(0, 80);

	}

	/**
	 * Static, so it is shared by every instance. An empty string means no group filter.
	 */
	private static String classifySelectName = "";

	/**
	 * 根据搜索文本和分类刷新列表
	 * @param searchText 被搜索的字符串
	 * @param searchClassify 当前的分类
	 */
	private void refreshBySearcht(String searchText, String searchClassify) {
		// Both source lists are cleared first, because getData only appends.
		infoList.clear();
		resultList.clear();

		// 判断排序
		if (rankByWeight == 0
				&& !getString(R.string.rankByWeight).equals(
						rank.getText().toString())) {
			query(ByTime);// 按时间
			getData();
			// Both lists are sorted with the same comparator on the same "date" values, and
			// Collections.sort is stable, so index i still pairs the same record.
			rankResult(resultList);
			rankResult(infoList);
		} else {
			query(ByWeight);// 按重量
			rankByWeight = 0;
			getData();
		}

		// The full copy that getData made is dropped; the branches below refill record and detail
		// with the matching rows only.
		record.clear();
		detail.clear();

		// 仅搜索文本不为空
		if (!TextUtils.isEmpty(searchText) && TextUtils.isEmpty(searchClassify)) {
			// A row matches if the title, content, fish name or group text contains the search
			// text. The match is case-sensitive and uses plain substrings.
			for (int i = 0; i < resultList.size(); i++) {
				boolean flagTitle = resultList.get(i).get("title").toString()
						.contains(search.getText().toString());
				boolean flagContent = infoList.get(i).get("content").toString()
						.contains(search.getText().toString());
				boolean flagFishName = infoList.get(i).get("fish_name")
						.toString().contains(search.getText().toString());
				boolean flagClassify = infoList.get(i).get("classify")
						.toString().contains(search.getText().toString());
				if (flagTitle || flagContent || flagFishName || flagClassify) {
					record.add(resultList.get(i));
					detail.add(infoList.get(i));
				}
			}

		} else if (TextUtils.isEmpty(searchText)
				&& !TextUtils.isEmpty(searchClassify)) {
			// 仅分类不为空
			for (int i = 0; i < infoList.size(); i++) {
				// The group match is by whole name: stored groups each end with a comma ("A,B,"),
				// so the filter "Sea" does not keep a record whose group is "DeepSea".
				boolean flagClassify = ("," + infoList.get(i).get("classify"))
						.contains("," + searchClassify + ",");
				if (flagClassify) {
					record.add(resultList.get(i));
					detail.add(infoList.get(i));
				}
			}

		} else if (!TextUtils.isEmpty(searchText)
				&& !TextUtils.isEmpty(searchClassify)) {
			//组合情况
			for (int i = 0; i < resultList.size(); i++) {
				boolean flagTitle = resultList.get(i).get("title").toString()
						.contains(search.getText().toString());
				boolean flagContent = infoList.get(i).get("content").toString()
						.contains(search.getText().toString());
				boolean flagFishName = infoList.get(i).get("fish_name")
						.toString().contains(search.getText().toString());
				boolean flagClassify = infoList.get(i).get("classify")
						.toString().contains(search.getText().toString());
				boolean flagClassify2 = ("," + infoList.get(i).get("classify"))
						.contains("," + searchClassify + ",");
				if ((flagTitle || flagContent || flagFishName || flagClassify)
						&& (flagClassify2)) {
					record.add(resultList.get(i));
					detail.add(infoList.get(i));
				}
			}

		} else if (TextUtils.isEmpty(searchText)
				&& TextUtils.isEmpty(searchClassify)) {//查询条件全为空
			// With no text and no group, every loaded row is shown.
			for (int i = 0; i < resultList.size(); i++) {
				record.add(resultList.get(i));
				detail.add(infoList.get(i));
			}
		}

		// A new adapter is set on each refresh rather than notifying the old one.
		adapter = new HuntListAdapter(this, record, detail);
		list.setAdapter(adapter);

	}

	private void refreshBySearchText(String searchText) {
		infoList.clear();
		resultList.clear();

		// Always uses date order and ignores the selected group and any weight order.
		query(ByTime);// 按时间
		getData();
		rankResult(resultList);
		rankResult(infoList);
		copy();
		// Without text, the full copy is shown; with text, searchData narrows it.
		if (!TextUtils.isEmpty(searchText)) {
			searchData();
		} else {
			adapter = new HuntListAdapter(this, record, detail);
			list.setAdapter(adapter);
		}
	}

	private static void rankResult(final List<Map<String, Object>> list) {
		// Newest first: the formatted dates are compared and the sign flipped. If formatting
		// throws, the pair compares as 0 and keeps its order.
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs,
					Map<String, Object> rhs) {
				int result = 0;
				try {
					String lhsDate = FishingListViewActivity.formatTime(lhs
							.get("date"));
					String rhsDate = FishingListViewActivity.formatTime(rhs
							.get("date"));
					result = -lhsDate.compareTo(rhsDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		});
	}

	private static String formatTime(Object obj) {
		String result;
		String s = obj.toString();
		// Runs of non-word characters become "-" before splitting. A value like "<year>-3-7 8:05"
		// splits into five parts and becomes "<year>0307", dropping the time. Any other shape is
		// compared unformatted.
		String[] sp = s.replaceAll("\\W+", "-").split("-");
		if (sp != null && sp.length == 5) {
			result = sp[0] + formatNumber(sp[1]) + formatNumber(sp[2]);
		} else {
			result = obj.toString();
		}
		return result;
	}

	private static String formatNumber(String text) {
		// Pads a single character, e.g. "3" becomes "03", while "12" is returned unchanged.
		if (text != null && text.length() == 1) {
			return "0" + text;
		}
		return text;
	}

	/**
	 * 按关键字搜索
	 */
	private void searchData() {
		record.clear();
		detail.clear();
		// Applies the same four-field, case-sensitive text match to every loaded row.
		for (int i = 0; i < resultList.size(); i++) {
			boolean flagTitle = resultList.get(i).get("title").toString()
					.contains(search.getText().toString());
			boolean flagContent = infoList.get(i).get("content").toString()
					.contains(search.getText().toString());
			boolean flagFishName = infoList.get(i).get("fish_name").toString()
					.contains(search.getText().toString());
			boolean flagClassify = infoList.get(i).get("classify").toString()
					.contains(search.getText().toString());
			if (flagTitle || flagContent || flagFishName || flagClassify) {
				record.add(resultList.get(i));
				detail.add(infoList.get(i));

			}
		}
		// The adapter here gets the application context, not the activity.
		adapter = new HuntListAdapter(getApplicationContext(), record, detail);
		list.setAdapter(adapter);
	}

	private void clearPreferences() {
		// These keys are removed from the "shared" preferences. commit writes the change
		// synchronously before onResume goes on to reload.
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
		editor_name.remove("update");
		editor_name.commit();
	}

}
