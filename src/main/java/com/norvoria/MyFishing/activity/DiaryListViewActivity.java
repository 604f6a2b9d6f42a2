/*
 * Lists one month's diary entries beside a calendar, and supports text search, filtering by a
 * tapped day, opening an entry on tap and deleting one on long press. query or checkDataInMonth
 * opens a cursor on the diary table for the month prefix held in syear. getdata drains that cursor
 * into list (display fields) and infoList (all fields, same index), then closes the cursor and
 * database. copy mirrors both into record and detail, which hold the rows on screen and which taps
 * index into. A month change or refresh must therefore open a new cursor, and clear list and
 * infoList, before calling getdata, since getdata only appends.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norvoria.MyFishing.adapter.DiaryViewHolder;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.view.CalendarView;
import com.norvoria.MyFishingFree.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryListViewActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Replaced by a new adapter on every showData call.
	 */
	private SimpleAdapter adapter;							/* 佈署adapter的變數 */
	private ListView  diaryList;							/* 顯示記事本用的listView */
	private ImageButton list_back, diary_create;		/* listView外的記事本控制 */
	private ImageButton btLeft, btRight;
	private CalendarView mView;
	private TextView month, year;
	private Bitmap bitmap = null;
	private DBDataHandler db;								/* 存取或新建資料庫的變數 */
	private SQLiteDatabase dataBase;						/* 操作資料庫的變數 */
	/**
	 * Month prefix used in the LIKE query: the year, a dash, and the two-digit month.
	 */
	String syear="";
	private Cursor cursor;									/* 抓取資料用的 */
	/**
	 * One map per row with the keys image, date, title and family, which are the columns
	 * SimpleAdapter binds.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Full row data (adds content, layer, paper and id), index-aligned with list.
	 */
	private List<Map<String, Object>> infoList = new ArrayList<Map<String,Object>>();
	/**
	 * The subset currently shown; record and detail are always filled together so that one
	 * position means the same entry in both.
	 */
	private List<Map<String, Object>> record = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> detail = new ArrayList<Map<String,Object>>();
	/**
	 * The first ten characters of each entry's date, handed to the calendar to mark days that have
	 * entries.
	 */
	private ArrayList<String> dateList = new ArrayList<String>();
	List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
	private int check=1;

	private EditText search;//搜尋欄位
	private Drawable closeDra, searchDra;

	@Override
	protected void onResume() {
		super.onResume(); //從歷史紀錄呼叫才能即時刷新
		// onResume also runs right after onCreate; on later returns it reloads the month so
		// entries added or edited elsewhere appear, with the current search still applied.
		refreshBySearchText(search.getText().toString());
		// Cleared first because getDate appends to dateList instead of replacing it.
		dateList.clear();
		dateList=getDate();
		mView.theseDaysData(dateList); //通知mview資料陣列改變
	}

	private void refreshBySearchText(String searchText) {
		// Both lists are emptied because getdata appends, and the old rows would otherwise stay
		// alongside the new ones.
		infoList.clear();
		list.clear();
		query(syear);
		dataList=getdata();
		// A non-empty search is reapplied over the freshly loaded rows; otherwise the whole month
		// is shown.
		if(!TextUtils.isEmpty(searchText)){
			searchData();
		}else {
			showData(dataList);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fishing_diary_list_view);

		db = new DBDataHandler(this, "Diary.db");
		//取得各個按鈕的實體
		list_back = (ImageButton)findViewById(R.id.back);
		diary_create = (ImageButton)findViewById(R.id.edit);
		diaryList = (ListView)findViewById(R.id.list);
		mView = (CalendarView) findViewById(R.id.calendar);
		btLeft = (ImageButton) findViewById(R.id.last_month);
		btRight = (ImageButton) findViewById(R.id.next_month);
		month = (TextView) findViewById(R.id.month);
		year = (TextView) findViewById(R.id.year);
		search = (EditText) findViewById(R.id.search);

		diaryList.setOnItemClickListener(this);
		diaryList.setOnItemLongClickListener(this);
		list_back.setOnClickListener(this);
		diary_create.setOnClickListener(this);
		mView.setOnItemClickListener(new CalendarItemClickListener());
		btLeft.setOnClickListener(this);
		btRight.setOnClickListener(this);
		//搜尋欄位左側為搜尋圖示, 有文字時右側顯示清除圖示
		closeDra = getResources().getDrawable(R.drawable.close_ico);
		searchDra = getResources().getDrawable(R.drawable.search);
		// Each edit refilters. When the field becomes empty, the left search icon stays and the
		// list goes back to record. While there is text, the clear icon is drawn on the right.
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					search.setCompoundDrawablesWithIntrinsicBounds(searchDra, null, null, null);
					showData(record);
				}else{
					search.setCompoundDrawablesWithIntrinsicBounds(searchDra, null, closeDra, null);
				}
			}
		});
		search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false ;
				int curX ;
				switch(event.getAction())
				{
					case MotionEvent.ACTION_UP:
						curX = (int) event.getX() ;
						//點擊右側清除圖示時清空搜尋欄位
						if(curX > v.getWidth() - 38 && (!TextUtils.isEmpty(search.getText())))
						{
							// Setting empty text also fires the watcher above, which refilters and
							// shows record.
							search.setText("");
							//修改輸入屬性為不可輸入
							int tmpType = search.getInputType() ;
							search.setInputType(InputType.TYPE_NULL);
							//觸發點擊, 才可以進入鍵盤狀態
							search.onTouchEvent(event);
							//還原輸入型態
							search.setInputType(tmpType);
							// copy then refills record and detail with every row of the month, so
							// later taps index the full list.
							record.clear();
							detail.clear();
							copy();
							// Returning true consumes the release, but only when the clear icon
							// was hit.
							flag = true ;

						}
						break;
				}
				return flag;
			}
		});
		Calendar c=Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added to get the month shown to the user.
		int m=c.get(Calendar.MONTH)+1;
		String y=CalendarView.getCurrentYear();
		month.setText(m+"");
		year.setText(y+getString(R.string.year));
		if(check==1){
			// Pads single-digit months: 3 gives "-03" and 11 gives "-11", matching a yyyy-MM
			// prefix.
			if(m/10>=1){
				syear=y+"-"+m;
			}else{
				syear=y+"-0"+m;
			}
			query(syear);
		}
		// Consumes the cursor just opened by query, and also fills record and detail through copy.
		dataList=getdata();
		dateList=getDate();
		mView.theseDaysData(dateList);   //通知mview資料陣列改變
		mView.invalidate();     //mview重繪
		showData(dataList); //主畫面資料繪製,上面兩個在這裡才有資料宣告在前面是空的
	}
	/*
	 * 取得資料中的日期
	 */
	private ArrayList<String> getDate(){
		// Appends without clearing, so callers clear dateList first.
		for(int i=0;i<infoList.size();i++){
			dateList.add(infoList.get(i).get("date").toString().substring(0, 10));
		}
		return dateList;
	}

	/**
	 * 搜尋資料結果
	 */
	private void searchData(){

		record.clear();
		detail.clear();
		//do for information list, and then copy to list
		for(int i = 0; i < infoList.size(); i++)
		{
			// Case-sensitive substring match on title or content; either match keeps the row.
			boolean flag = (infoList.get(i).get("title").toString()).contains(search.getText().toString());
			boolean fag = (infoList.get(i).get("content").toString()).contains(search.getText().toString());
			if(flag || fag)
			{
				// Uses the same index i in list and infoList, so the pair stays aligned in record
				// and detail.
				record.add(list.get(i));
				detail.add(infoList.get(i));
				Log.v("list",record.toString());
			}


		}
		showData(record);
		adapter.notifyDataSetChanged();

	}

	/**
	 * update data as listView auto refresh function
	 */
	private void showData(final List<Map<String, Object>> dataList){
		// Nothing is drawn until some query has set cursor.
		if(cursor!=null){
			// getCount and getItem read the list passed in, so later changes to that same list
			// object show after notifyDataSetChanged.
			adapter = new SimpleAdapter(this, dataList,
					R.layout.activity_fishing_diary_list_view_item, new String[]{"image","date","title","family"},
					new int[]{R.id.pic,R.id.time,R.id.title,R.id.family})
			{
				@Override
				public int getCount() {
					return dataList.size();
				}

				@Override
				public Object getItem(int position) {
					return dataList.get(position);
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					DiaryViewHolder holder;
					if(convertView==null){
						holder=new DiaryViewHolder();
						convertView=getLayoutInflater().inflate(R.layout.activity_fishing_diary_list_view_item,parent,false);
						//查找绑定各资源id
						holder.image=(ImageView) convertView.findViewById(R.id.pic);
						holder.date=(TextView) convertView.findViewById(R.id.time);
						holder.title=(TextView) convertView.findViewById(R.id.title);
						holder.family=(TextView) convertView.findViewById(R.id.family);
						convertView.setTag(holder);
					}
					else{
						holder=(DiaryViewHolder) convertView.getTag();
					}
					// The thumbnail is decoded again on every getView call.
					Drawable drawable = getBitmap((String) dataList.get(position).get("image"));
					if(drawable!=null){
						holder.image.setImageDrawable(drawable);
					}else{
						// A recycled row would keep its previous picture, so it is cleared and
						// given a white background.
						holder.image.setImageDrawable(null);
						holder.image.setBackgroundColor(Color.WHITE);
					}

					//将数据与之绑定
					holder.date.setText(dataList.get(position).get("date").toString().substring(0, 11));
					holder.title.setText((String) dataList.get(position).get("title"));
					holder.family.setText((String) dataList.get(position).get("family"));
					return convertView;
				}
			};
			diaryList.setAdapter(adapter);
		}
	}

	/**
	 * 開啟資料庫
	 * 執行Sql語法
	 */
	private void query(String date){
		dataBase = db.getReadableDatabase();
		// LIKE with a trailing % matches every build_date that starts with the month prefix,
		// listed newest first.
		cursor = dataBase.rawQuery("select * from diary where build_date like '"+date+"%'order by build_date desc ", null);
	}
	/**
	 * 取得圖片檔
	 */
	private Drawable getBitmap(String uri) {
		Drawable drawable = null ;
		// Cleared first, so an image that cannot be opened or decoded gives no picture rather
		// than the previous row's.
		bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		// Decodes at a quarter of each side; a 4000 by 3000 image comes in at 1000 by 750 before
		// resizeImage shrinks it to 60 by 60.
		opts.inSampleSize = 4;
		ContentResolver cr = this.getContentResolver();
		// Strings containing "content" are opened as content URIs through the ContentResolver;
		// anything else is treated as a file path.
		if(uri.contains("content")) {
			try (InputStream in = cr.openInputStream(Uri.parse(uri)))
			{
				Log.v("uriFrom", uri);
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch(Error ee)
			{
				ee.printStackTrace();
			}
		} else {
			Log.v("path", uri);
			File file = new File(uri);
			if(!file.exists())
			{
				// A missing file yields null, which getView shows as a white square.
				return null ;
			}
			try (FileInputStream fis = new FileInputStream(file))
			{
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(fis), null, opts);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch(Error ee)
			{
				ee.printStackTrace();
			}
		}

		// If decoding failed, bitmap is still null and resizeImage returns null.
		drawable = resizeImage(bitmap, 60, 60);
		return drawable;
	}

	public static Drawable resizeImage(Bitmap bitmap, int w, int h)
	{
		Bitmap BitmapOrg = bitmap;
		if(BitmapOrg == null)
		{
			return null ;
		}
		try
		{
			int width = BitmapOrg.getWidth();
			int height = BitmapOrg.getHeight();
			int newWidth = w;
			int newHeight = h;

			// Each axis is scaled separately, so the aspect ratio is not kept: 1000 by 750 scaled
			// to 60 by 60 uses factors 0.06 and 0.08.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
			return new BitmapDrawable(resizedBitmap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error ee)
		{
			ee.printStackTrace();
		}
		return null ;
	}

	/**
	 * 提取資料庫資料放入泛型陣列
	 */
	private List<Map<String, Object>> getdata(){
		//0id: int // 1title: text // 2family: text // 3image: text
		//4build_date: text // 5diary: text // 6layer: text // 7paper: text
		int column=cursor.getColumnCount();
		while (cursor.moveToNext()) {
			// map feeds the adapter. info carries the extra fields that searching, opening and
			// deleting need, including the row id.
			Map<String, Object> map = new HashMap<String, Object>();
			HashMap<String, Object> info=new HashMap<String,Object>();
			for (int i=0;i<column;i++) {
				map.put("image", cursor.getString(3));
				map.put("date", cursor.getString(4));
				map.put("title", cursor.getString(1));
				map.put("family", cursor.getString(2));
				info.put("image", cursor.getString(3));
				info.put("date", cursor.getString(4));
				info.put("title", cursor.getString(1));
				info.put("family", cursor.getString(2));
				info.put("content", cursor.getString(5));
				info.put("layer", cursor.getString(6));
				info.put("paper", cursor.getString(7));
				info.put("id", cursor.getString(0));
			}
			infoList.add(info);  //存放內容資訊包括圖片ID
			list.add(map);		 //存放需要顯示的資訊，因SimpleAdapter之需求
			Log.v("info:", infoList.toString());

		}
		// Resets record and detail to all loaded rows, so any earlier search or day filter is
		// dropped.
		copy();  //刷新
		// The cursor and database are closed here, so each later call needs a fresh query or
		// checkDataInMonth first.
		cursor.close();
		dataBase.close();
		db.close();
		return list;
	}
	private void copy(){  //复制到record list 用于显示和查询的剔除
		record.clear();
		detail.clear();
		for(int i=0;i<list.size();i++){
			record.add(list.get(i));
			detail.add(infoList.get(i));
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.edit:
				//進入創建頁，由which標記who
				Intent intent = new Intent(this,DiaryCreateMainActivity.class);
				Bundle data1 = new Bundle();
				data1.putInt("which", 2);
				intent.putExtras(data1);
				startActivity(intent);
				break;
			case R.id.last_month:
				// The returned string is used both as the month label and, parsed as a number, as
				// the month to load.
				String mon1= mView.clickLeftMonth();
				// Opens the new month's cursor before the lists are cleared and getdata reads it.
				checkDataInMonth(mon1);
				infoList.clear();
				list.clear();
				showData(getdata());
				month.setText(mon1+"");
				year.setText(CalendarView.getCurrentYear()+getString(R.string.year));
				// Clears the search so the new month is shown unfiltered.
				search.setText("");
				dateList.clear();
				dateList=getDate();
				mView.theseDaysData(dateList);
				mView.invalidate();     //重绘
				adapter.notifyDataSetChanged();
				break;

			case R.id.next_month:
				// Same steps as the previous-month case, moving forward instead.
				String mon2= mView.clickRightMonth();
				checkDataInMonth(mon2);
				infoList.clear();
				list.clear();
				showData(getdata());
				month.setText(mon2+"");
				year.setText(CalendarView.getCurrentYear()+getString(R.string.year));
				search.setText("");
				dateList.clear();
				dateList=getDate();
				mView.theseDaysData(dateList);
				mView.invalidate();     //重绘
				adapter.notifyDataSetChanged();
				break;
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// position indexes record and detail, which are the lists currently on screen, whether
		// filtered or not.
		HashMap<String,Object> map = (HashMap<String, Object>) record.get(position);
		HashMap<String,Object> tc = (HashMap<String, Object>) detail.get(position);

		Intent intent = new Intent(this, DiaryCreateMainActivity.class);
		Bundle data = new Bundle();
		data.putSerializable("info", tc);
		data.putSerializable("map", map);
		// 3 tells the create screen to open an existing entry from the passed maps.
		data.putInt("which", 3);  //傳遞which定義開啟後的作業
		intent.putExtras(data);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// The database id comes from detail, so it matches the row pressed even when the list is
		// filtered.
		int col_id = Integer.parseInt(((HashMap<String,Object>) detail.get(position)).get("id").toString());
		Log.v("tag", position+":"+col_id);

		dialog(col_id).show();
		return true;  //返回为false时后续ontouch会被触发
	}
	/**
	 * 執行SQL語法刪除資料
	 */
	private void delete(int col_id){
		dataBase = db.getWritableDatabase();
		// Removes the single row whose id column equals col_id.
		String delSql="delete from diary where id="+col_id+";";
		dataBase.execSQL(delSql);
		dataBase.close();
	}
	/*
	 * 提示訊息
	 */
	protected AlertDialog dialog(final int id) {
		Log.v("2", "前");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.diary_delete));

		// The negative button deletes; the positive button only closes the dialog.
		builder.setNegativeButton(getString(R.string.btn_this), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete(id);
				// Reloads the month while keeping the current search, then refreshes the calendar
				// marks.
				refreshBySearchText(search.getText().toString());
				dateList.clear();
				dateList=getDate();
				mView.theseDaysData(dateList);
				mView.invalidate();     //重绘
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(getString(R.string.btn_open), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	// 点击监听接口
	class CalendarItemClickListener implements CalendarView.OnItemClickListener {

		@Override
		public void OnItemClick(Date date) {
			// Clearing the search fires the watcher first; the day filter below then replaces
			// record and detail.
			search.setText("");
			dataBase = db.getReadableDatabase();
			Date thisDay=date;
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			cal.setTime(thisDay);
			int year=cal.get(Calendar.YEAR),month=cal.get(Calendar.MONTH)+1,day=cal.get(Calendar.DAY_OF_MONTH);
			String time= sf.format(cal.getTime());
			record.clear();
			detail.clear();
			for(int i=0;i<list.size();i++){
				// Keeps entries whose stored date contains the tapped day formatted as yyyy-MM-dd.
				if(list.get(i).get("date").toString().contains(time)){
					record.add(list.get(i));
					detail.add(infoList.get(i));
				}
			}
			// check is read only in onCreate, which has already run by now.
			check=0;
			showData(record);
			adapter.notifyDataSetChanged();
			dataBase.close();
		}

	}

	private void checkDataInMonth(String month){
		String year=CalendarView.getCurrentYear();
		Calendar cal = Calendar.getInstance();
		// Month here counts from 1, but Calendar counts from 0, and day 0 rolls back one day. So
		// month "3" sets April 0, which becomes the last day of March and formats as yyyy-03.
		cal.set(Integer.parseInt(year), Integer.parseInt(month), 0);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		String currentDay= sf.format(cal.getTime());
		// Stored so that refreshBySearchText in onResume and after a delete queries this month
		// again.
		syear=currentDay;
		Log.v("currentDay", currentDay);
		dataBase = db.getReadableDatabase();
		// Newest first, as query() lists the month.
		String sql="select * from diary where build_date like '"+currentDay+"%' order by build_date desc";
		cursor = dataBase.rawQuery(sql, null);
	}

	/**
	 * 返回鍵回傳false, 其他按鍵回傳super的結果
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Same behaviour as DiaryActivity: super runs for every key, and only Back reports false.
		boolean handled = super.onKeyDown(keyCode, event);
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			return false;
		}
		return handled;
	}

}
