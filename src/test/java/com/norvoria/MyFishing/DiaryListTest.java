/*
 * Robolectric tests that seed the diary table straight through DBDataHandler and then drive the
 * browse list, its calendar, search box and delete dialog, and the read-only page with its share
 * grid. They check the intents the screens start instead of real sends. The helpers page and
 * diaryRows write and count rows in the same Diary.db the activities read. openList and
 * openFirstPage replay the intents the app itself starts, so each screen is built from the intent
 * its predecessor produced. Calendar marks are checked by drawing CalendarView into a bitmap and
 * scanning a computed day cell for the mark colour.
 */
package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvoria.MyFishing.activity.DiaryActivity;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.activity.DiaryListViewActivity;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.view.CalendarView;
import com.norvoria.MyFishingFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** Diary -> Browse: month list, calendar, search, delete, read-only page and its share panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryListTest {
	/**
	 * Compared with getPixel for exact equality, so a blended pixel of another shade does not
	 * count as a mark.
	 */
	private static final int MARK = Color.rgb(255, 140, 0);	// CalendarView's dot for a day with pages
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Gives midnight of the given day in the current month and year, so seeded pages fall in the
	 * month the list opens on; the days used here (1 to 18) exist in every month.
	 */
	private static Calendar thisMonth(int day) {
		Calendar c = Calendar.getInstance();
		return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day);
	}

	/** A page saved as DiaryCreateMainActivity.saveDB does it, dated like its time button. */
	private String page(Calendar day, String title, String content) throws Exception {
		// A 40x40 solid blue PNG under the app's files dir gives each row a decodable picture; the
		// file name comes from the title with spaces replaced, so two pages with one title would
		// share one file.
		Bitmap render = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		render.eraseColor(Color.BLUE);
		File png = new File(app.getFilesDir(), title.replace(' ', '_') + ".png");
		FileOutputStream out = new FileOutputStream(png);
		render.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// build_date is the ISO day, a space, then the weekday name from R.array.week; DAY_OF_WEEK
		// runs 1 (Sunday) to 7, hence the minus 1 to index the array.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " "
				+ app.getResources().getStringArray(R.array.week)[day.get(Calendar.DAY_OF_WEEK) - 1];
		SQLiteDatabase db = new DBDataHandler(app, "Diary.db").getWritableDatabase();
		db.execSQL("insert into diary(title,family,image_path,build_date,content,layer,paper) values(?,?,?,?,?,?,?);",
				new Object[] { title, "Sea", png.getPath(), date, content, "", "" });
		db.close();
		// The returned path lets tests compare a share intent's stream URI with it, or empty or
		// delete the file.
		return png.getPath();
	}

	/**
	 * Counts rows in storage, so a delete is confirmed in the database and not only in the
	 * adapter.
	 */
	private int diaryRows() {
		SQLiteDatabase db = new DBDataHandler(app, "Diary.db").getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from diary", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Diary screen -> Browse button -> the list it starts. */
	private DiaryListViewActivity openList() {
		// The Browse button's intent is captured instead of launched, then used to build the list
		// activity, so the list sees exactly the extras DiaryActivity passes on.
		Intent start = new Intent(app, DiaryActivity.class).putExtra("screen_name", "Ann");
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, start).setup().get();
		diary.findViewById(R.id.dview_button).performClick();
		Intent browse = shadowOf(diary).getNextStartedActivity();
		return Robolectric.buildActivity(DiaryListViewActivity.class, browse).setup().get();
	}

	/** Taps row 0 and opens the page the list starts. */
	private DiaryCreateMainActivity openFirstPage(DiaryListViewActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		// performItemClick fires the list's item listener without a real row view; the started
		// intent must carry which=3 for a page opened from the list.
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(3, open.getIntExtra("which", -1));
		return Robolectric.buildActivity(DiaryCreateMainActivity.class, open).setup().get();
	}

	/**
	 * Reads each adapter item as a map and collects its title in adapter order, which is the order
	 * the tests assert.
	 */
	private static List<Object> titles(ListView lv) {
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			titles.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("title"));
		}
		return titles;
	}

	/** The day's cell {left, top, right, bottom}: a Sunday-first grid under one row of weekday names. */
	private static int[] cell(CalendarView cal, Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Zero-based grid index: the first's offset from Sunday plus day minus 1. For example, if
		// the 1st is a Wednesday (DAY_OF_WEEK 4), day 5 gives i = 3 + 4 = 7, which is column 0 of
		// week 1, drawn in grid row 2 because row 0 holds the weekday names.
		int i = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		// Seven rows of equal height are assumed: the header plus six weeks, the most a month
		// spans in a Sunday-first grid.
		float w = cal.getWidth() / 7f, h = cal.getHeight() / 7f;
		return new int[] { (int) (i % 7 * w), (int) ((i / 7 + 1) * h), (int) ((i % 7 + 1) * w), (int) ((i / 7 + 2) * h) };
	}

	/**
	 * Scans the half-open rectangle and returns at the first exact MARK pixel; an unmarked cell is
	 * scanned in full and gives false.
	 */
	private static boolean marked(Bitmap shot, int[] cell) {
		for (int x = cell[0]; x < cell[2]; x++) {
			for (int y = cell[1]; y < cell[3]; y++) {
				if (shot.getPixel(x, y) == MARK) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A down and then an up at the same point 10 ms apart, so the view's touch handling sees a
	 * complete tap on that spot.
	 */
	private static void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void monthListCalendarSearchDeleteOpenAndShareBySms() throws Exception {
		// Days 5 and 18 of this month both show in the opening month, and the later one has to be
		// listed first.
		Calendar early = thisMonth(5), late = thisMonth(18);
		page(early, "Harbour bream", "Two bream from the pier");
		String riverPng = page(late, "River trip", "A carp at dawn");
		DiaryListViewActivity a = openList();
		ListView lv = (ListView) a.findViewById(R.id.list);
		// Newest build_date first: day 18 comes before day 5.
		assertEquals(Arrays.asList("River trip", "Harbour bream"), titles(lv));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Harbour bream", text(row, R.id.title));
		assertEquals("Sea", text(row, R.id.family));
		assertTrue(text(row, R.id.time).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(early.getTime())));
		assertTrue(((ImageView) row.findViewById(R.id.pic)).getDrawable() != null);

		CalendarView cal = (CalendarView) a.findViewById(R.id.calendar);
		// The offscreen bitmap holds real pixels only because the class runs in NATIVE graphics
		// mode.
		Bitmap shot = Bitmap.createBitmap(cal.getWidth(), cal.getHeight(), Bitmap.Config.ARGB_8888);
		cal.draw(new Canvas(shot));
		assertTrue(marked(shot, cell(cal, early)));
		assertTrue(marked(shot, cell(cal, late)));
		// Day 11 has no page, so no pixel in its cell may carry the mark.
		assertFalse(marked(shot, cell(cal, thisMonth(11))));

		int[] c = cell(cal, early);
		// A tap at the centre of day 5's cell filters the list down to that day's pages.
		tap(cal, (c[0] + c[2]) / 2, (c[1] + c[3]) / 2);
		assertEquals(Arrays.asList("Harbour bream"), titles(lv));

		EditText search = (EditText) a.findViewById(R.id.search);
		search.setText("carp");		// in the content only
		assertEquals(Arrays.asList("River trip"), titles(lv));
		// An ACTION_UP 10 px inside the right edge lands on the clear control: the text empties
		// and the adapter holds both of the month's pages again.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 10, search.getHeight() / 2, 0));
		assertEquals("", search.getText().toString());
		assertEquals(2, lv.getAdapter().getCount());

		// Long press on position 1, the day-5 page. The dialog's negative button performs the
		// delete, and idling the main looper lets posted work finish before the row count is read.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, diaryRows());
		assertEquals(Arrays.asList("River trip"), titles(lv));

		// River trip is now row 0, the only page left.
		DiaryCreateMainActivity p = openFirstPage(a);
		assertEquals("River trip", ((EditText) p.findViewById(R.id.diary_title)).getText().toString());
		// A page opened from the list hides the save bar and shows the edit bar.
		assertEquals(View.GONE, p.findViewById(R.id.view_save).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.view_edit).getVisibility());
		p.findViewById(R.id.share).performClick();
		// The share button reveals the panel that holds the target grid.
		assertEquals(View.VISIBLE, p.findViewById(R.id.s_layout).getVisibility());
		((GridView) p.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Intent sms = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("image/*", sms.getType());
		assertEquals(Uri.parse("file://" + riverPng), sms.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(sms.getStringExtra("sms_body").startsWith("River trip\nSea"));
	}

	@Test
	public void catchRowsDiaryPageSharesItsOwnPictureBySms() throws Exception {
		String render = page(thisMonth(3), "Render", "x");	// the catch's diary page, after its photo
		// The catch's image_path lists two comma-separated paths; the share has to use the second,
		// the rendered page, not photo.png.
		SQLiteDatabase db = new DBDataHandler(app, "Diary.db").getWritableDatabase();
		db.execSQL("insert into hunt(title,family,image_path,build_date,length,weight,rod,wheel,line,bait,groups,"
				+ "fish_name,address,classify,is_published,fname,content,layer,paper) values('Spring','',?,"
				+ "'2026年5月9日 周六 06:30','45cm','000.500','','','','','','Trout','Creek[120.0,30.0]','','0','','','','')",
				new Object[] { "photo.png," + render });
		db.close();
		// The catch list is built from an empty intent; the diary button inside row 0's view
		// starts the page for that catch.
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.diary).performClick();
		DiaryCreateMainActivity p = Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		p.findViewById(R.id.share).performClick();
		((GridView) p.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		assertEquals(Uri.parse("file://" + render),
				shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rowsWhoseImageIsUnreadableOrGoneShowNoPicture() throws Exception {
		// Pages on days 4, 2 and 1: one with a good PNG, one truncated to zero bytes, one deleted.
		// All three still list, in date order.
		page(thisMonth(4), "Good", "x");
		new FileOutputStream(page(thisMonth(2), "Broken", "x")).close();	// emptied: cannot be decoded
		new File(page(thisMonth(1), "Gone", "x")).delete();
		ListView lv = (ListView) openList().findViewById(R.id.list);
		assertEquals(Arrays.asList("Good", "Broken", "Gone"), titles(lv));
		View good = lv.getAdapter().getView(0, null, lv);
		assertTrue(((ImageView) good.findViewById(R.id.pic)).getDrawable() != null);
		// A file that cannot be decoded leaves the ImageView without a drawable instead of failing
		// the row.
		assertEquals(null, ((ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.pic)).getDrawable());
		// the good row's view reused for the page whose image is gone
		assertEquals(null, ((ImageView) lv.getAdapter().getView(2, good, lv).findViewById(R.id.pic)).getDrawable());
	}

	@Test
	public void monthButtonsRollOverTheYearEndAndListThatMonthNewestFirst() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Both pages fall in January of next year, outside the opening month, so the list starts
		// empty.
		page(new GregorianCalendar(year + 1, Calendar.JANUARY, 2), "New year pier", "cold");
		page(new GregorianCalendar(year + 1, Calendar.JANUARY, 20), "Ice hole", "perch");
		DiaryListViewActivity a = openList();
		ListView lv = (ListView) a.findViewById(R.id.list);
		TextView month = (TextView) a.findViewById(R.id.month), yearText = (TextView) a.findViewById(R.id.year);
		assertEquals(0, lv.getAdapter().getCount());
		// One click for each month from now through December ends on January of next year. For
		// example, starting in October (9) the loop runs for 9, 10 and 11, three clicks.
		for (int m = Calendar.getInstance().get(Calendar.MONTH); m <= Calendar.DECEMBER; m++) {
			a.findViewById(R.id.next_month).performClick();
		}
		assertEquals("1", month.getText().toString());
		// The year label is the number followed by the R.string.year suffix.
		assertEquals((year + 1) + a.getString(R.string.year), yearText.getText().toString());
		assertEquals(Arrays.asList("Ice hole", "New year pier"), titles(lv));

		// One step back from January rolls to December of this year, which holds no pages.
		a.findViewById(R.id.last_month).performClick();
		assertEquals("12", month.getText().toString());
		assertEquals(year + a.getString(R.string.year), yearText.getText().toString());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void sharePanelNoticesWithoutClientsAndMailWithThePage() throws Exception {
		// The single page becomes row 0, which openFirstPage opens.
		String png = page(thisMonth(9), "Dawn", "perch");
		DiaryCreateMainActivity p = openFirstPage(openList());
		GridView grid = (GridView) p.findViewById(R.id.grid);
		// QQ, WeChat chat, WeChat moments, Weibo, Facebook, Twitter
		int[] targets = { 2, 3, 4, 5, 6, 7 };
		// Each pass reopens the panel, picks a position, idles so the notice dialog shows, checks
		// its text, then dismisses it with the positive button.
		for (int pos : targets) {
			p.findViewById(R.id.share).performClick();
			grid.performItemClick(null, pos, pos);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			String msg = shadowOf(notice).getMessage().toString();
			// Every position except 6 must put the same fixed phrase into its notice.
			assertEquals("position " + pos + ": " + msg, pos != 6, msg.contains("未安装"));
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// None of the six positions started an activity.
		assertTrue(shadowOf(p).getNextStartedActivity() == null);
		// a cell recycled for another position shows that position's icon; only the last is hidden
		View first = grid.getAdapter().getView(0, grid.getAdapter().getView(8, null, grid), grid);
		// Position 8 is the hidden last cell; handing its view back for position 0 must make it
		// visible again, and sameAs compares the icon's pixels, not drawable identity.
		assertEquals(View.VISIBLE, first.getVisibility());
		assertTrue(((BitmapDrawable) ((ImageView) first.findViewById(R.id.item)).getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) p.getDrawable(R.drawable.sms)).getBitmap()));

		p.findViewById(R.id.share).performClick();
		// Position 1 sends message/rfc822 with the page's PNG attached as a file URI.
		grid.performItemClick(null, 1, 1);
		Intent mail = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Uri.parse("file://" + png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
