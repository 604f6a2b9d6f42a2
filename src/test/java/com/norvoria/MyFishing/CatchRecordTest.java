/*
 * Drives the catch-record flow end to end under Robolectric, and checks the result in the hunt
 * table of Diary.db. Each activity is built from the intent that the previous screen started, and
 * clicks, dialog buttons and touch events are sent by hand. The static helpers at the bottom are
 * shared by all tests. exec and db reach the database through the app's own DBDataHandler, and
 * startMain stores an account name before building MainActivity. press and idle drain the main
 * looper so that dialog clicks and posted work run before the next assertion. Each test seeds its
 * rows before it builds any activity.
 */
package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvedex.location.MapTest;
import com.norvoria.MyFishing.activity.FishSizeActivity;
import com.norvoria.MyFishing.activity.FishToolActivity;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.activity.PhotoActivity;
import com.norvoria.MyFishing.activity.ShowImageActivity;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.view.ButtonLayout;
import com.norvoria.MyFishing.view.NumberPicker;
import com.norvoria.MyFishing.view.ScaleView;
import com.norvoria.MyFishingFree.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * New catch record: photo, fish name, groups, tackle, size, save; the free version's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchRecordTest {

	/**
	 * Takes one record through the whole path (Photo button, camera result, record screen, groups,
	 * tackle, size, save), then checks that every field reached a single hunt row.
	 */
	@Test
	public void photoRecordWithNameGroupsTackleAndSizeIsSaved() {
		// The groups are inserted in this order, so the group list shows No group at 0, Sea at 1
		// and River at 2, and the picks below rely on those positions.
		exec("insert into classify(name) values(?)", "No group");
		exec("insert into classify(name) values(?)", "Sea");
		exec("insert into classify(name) values(?)", "River");
		// External storage is reported mounted before the photo step, because the captured image
		// must end up as a real file, which is checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// home Photo -> camera -> record screen with the photo
		MainActivity main = startMain();
		main.findViewById(R.id.photo_button).performClick();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// PhotoActivity starts the capture intent during setup, and the test answers it with a
		// 64x48 bitmap in the data extra.
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		// The path extra names the saved photo file; the same path must later be the first
		// comma-separated entry of the record's image_path.
		Intent toRecord = shadowOf(photo).getNextStartedActivity();
		String photoPath = toRecord.getStringExtra("path");
		assertTrue(new File(photoPath).isFile());
		// the device knows where it is: the record screen shows that place's address (backend/start)
		MapTest.deviceAt(35.0, 139.0);
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class, toRecord).setup().get();
		TextView address = (TextView) record.findViewById(R.id.address);
		// The address arrives asynchronously, so this polls for up to 10 seconds. Each turn sleeps
		// 50 ms and drains the main looper until text appears, and the assertion message then
		// shows whatever text was reached.
		for (long end = System.currentTimeMillis() + 10000; address.length() == 0
				&& System.currentTimeMillis() < end;) {
			SystemClock.sleep(50);
			idle();
		}
		assertTrue(address.getText().toString(), address.getText().toString().contains("139.0000"));

		((AutoCompleteTextView) record.findViewById(R.id.fishname)).setText("Sea bass");
		// groups: Sea, River and No group picked from the list, No group removed by a long press
		ButtonLayout groups = (ButtonLayout) record.findViewById(R.id.container);
		// Positions 1, 2, 0 pick Sea, River, then No group. Each add click must first show the
		// list panel, and after the last pick the panel is hidden again.
		for (int pos : new int[] { 1, 2, 0 }) {
			// the add button always sits last in the row
			groups.getChildAt(groups.getChildCount() - 1).performClick();
			assertEquals(View.VISIBLE, record.findViewById(R.id.show).getVisibility());
			pickFromList((ListView) record.findViewById(R.id.classify), pos);
		}
		assertEquals(View.GONE, record.findViewById(R.id.show).getVisibility());
		// Buttons are added in pick order before the add button, so index 2 is No group, the third
		// pick.
		assertEquals("No group", ((Button) groups.getChildAt(2)).getText().toString());
		groups.getChildAt(2).performLongClick();
		assertEquals("Delete group 'No group'?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The negative button confirms the deletion here: four children (three groups plus add)
		// become three.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, groups.getChildCount());

		// tackle
		record.findViewById(R.id.tool).performClick();
		// The tackle screen is built from the intent the record screen started; its save button
		// must finish it.
		FishToolActivity tool = Robolectric.buildActivity(FishToolActivity.class,
				shadowOf(record).getNextStartedActivity()).setup().get();
		((EditText) tool.findViewById(R.id.rod_name)).setText("Carbon 3m");
		((EditText) tool.findViewById(R.id.wheel_name)).setText("Spin 2500");
		((EditText) tool.findViewById(R.id.line_name)).setText("PE 1.5");
		((EditText) tool.findViewById(R.id.bait_name)).setText("Shrimp");
		((EditText) tool.findViewById(R.id.group_name)).setText("Club");
		tool.findViewById(R.id.view_save).performClick();
		assertTrue(tool.isFinishing());

		// size: species chooser, length by a two-finger spread, grams by the dial, kg by the digits
		record.findViewById(R.id.size).performClick();
		FishSizeActivity size = Robolectric.buildActivity(FishSizeActivity.class,
				shadowOf(record).getNextStartedActivity()).setup().get();
		// Opening the size screen first shows a species chooser dialog; item 1 is clicked through
		// an adapter view and then confirmed.
		Dialog chooser = ShadowDialog.getLatestDialog();
		GridView species = (GridView) chooser.findViewById(R.id.classify);
		species.performItemClick(species.getAdapter().getView(1, null, species), 1, 1);
		chooser.findViewById(R.id.confirm).performClick();
		idle();
		TextView length = (TextView) size.findViewById(R.id.value);
		assertEquals("Sea bass", ((TextView) size.findViewById(R.id.fname)).getText().toString());
		// After the chooser, the size screen shows the fish name typed on the record screen and a
		// starting length of 60cm.
		assertEquals("60cm", length.getText().toString());
		View fishArea = (View) size.findViewById(R.id.image).getParent();
		// A two-finger spread: pointer 0 stays at (100,100) while pointer 1 moves from 50 px to 60
		// px away, which takes the length from 60cm to 61cm.
		fishArea.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		fishArea.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 150, 100));
		fishArea.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 160, 100));
		assertEquals("61cm", length.getText().toString());
		// 50 px right of the dial centre gives 249 g. The kg digits 1, 2, 5 then give 125 kg, and
		// the saved weight 125.249 joins them as kilograms with the grams after the point.
		touchDial(size, 50, 0);
		size.findViewById(R.id.kg_btn).performClick();
		spinDigits(1, 2, 5);
		// In the kg dialog the negative button accepts the digits; the neutral one cancels, as the
		// kilogram test shows.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		size.findViewById(R.id.view_save).performClick();
		assertTrue(size.isFinishing());

		// Saving the record opens the catch list, and exactly one hunt row must exist afterwards.
		record.findViewById(R.id.save).performClick();
		assertEquals(FishingListViewActivity.class.getName(),
				shadowOf(record).getNextStartedActivity().getComponent().getClassName());
		Cursor c = db().rawQuery("select image_path,fish_name,classify,rod,wheel,line,bait,groups,"
				+ "length,weight,fname,address from hunt", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// image_path holds a comma-separated list; only its first element is compared with the
		// photo path.
		assertEquals(photoPath, c.getString(0).split(",")[0]);
		// Columns 1 to 10 in query order. classify keeps a trailing comma after each group, and
		// fname repeats the fish name.
		String[] expected = { "Sea bass", "Sea,River,", "Carbon 3m", "Spin 2500", "PE 1.5", "Shrimp", "Club",
				"61cm", "125.249", "Sea bass" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], c.getString(i + 1));
		}
		// The address column is the shown address text followed by the coordinates as
		// [139.0,35.0], the reverse of the deviceAt argument order.
		assertEquals(address.getText() + "[139.0,35.0]", c.getString(11));
		c.close();
	}

	/**
	 * A record with Harbour's coordinates is opened first. After location is switched off, a new
	 * record must save [0.0,0.0] instead of reusing those coordinates.
	 */
	@Test
	public void newRecordWithLocationOffTakesNoPlaceFromTheRecordViewedBefore() {
		exec("insert into hunt(title,image_path,build_date,weight,fish_name,classify,content,address)"
				+ " values('Old','x,null','2026年12月9日 周三 08:00','','','','','Harbour[121.47,31.23]')");
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class,
				new Intent()).setup().get();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Only setting up the viewer for the old record matters here; the activity itself is not
		// kept.
		Robolectric.buildActivity(ShowImageActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// Location is disabled through the shadow LocationManager, so the new record gets no
		// position.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		list.findViewById(R.id.create).performClick();
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		record.findViewById(R.id.save).performClick();
		// The new record has an empty title, which tells it apart from the seeded row titled Old.
		Cursor c = db().rawQuery("select address from hunt where title=''", null);
		c.moveToFirst();
		assertEquals("[0.0,0.0]", c.getString(0));
		c.close();
	}

	@Test
	public void freeVersionShowsNoticeInsteadOfNewRecordAtTenRecords() {
		// Ten existing rows reach the limit. After that, both the home Photo button and the list's
		// create button must show a notice dialog and start nothing.
		for (int i = 0; i < 10; i++) {
			exec("insert into hunt(title,image_path,build_date,weight,fish_name,classify,content,address)"
					+ " values('','x,null','2026年12月12日 Saturday 07:00:00','','','','','a[0.0,0.0]')");
		}
		MainActivity main = startMain();
		main.findViewById(R.id.photo_button).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Dismissing this dialog means the next isShowing check can only pass for a newly shown
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class,
				new Intent()).setup().get();
		list.findViewById(R.id.create).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void dialTurnsClockwiseFromTheTopAcrossAllGrams() {
		FishSizeActivity size = Robolectric.buildActivity(FishSizeActivity.class,
				new Intent().putExtra("which", 2)).setup().get();
		TextView grams = (TextView) size.findViewById(R.id.weights);
		// Each row is {dx, dy, expected grams}: top 0, right 249, bottom 499, left 749, upper-left
		// 874, and just left of the top 996. So the dial runs clockwise from the top at about 250
		// g per quarter turn.
		int[][] touches = { { 0, -50, 0 }, { 50, 0, 249 }, { 0, 50, 499 }, { -50, 0, 749 }, { -50, -50, 874 },
				{ -1, -80, 996 } };
		for (int[] t : touches) {
			touchDial(size, t[0], t[1]);
			assertEquals(t[2] + "g", grams.getText().toString());
		}
	}

	@Test
	public void kilogramDigitsStartAtZeroEachTimeAndCancelKeepsTheWeight() {
		FishSizeActivity size = Robolectric.buildActivity(FishSizeActivity.class,
				new Intent().putExtra("which", 2)).setup().get();
		Button kg = (Button) size.findViewById(R.id.kg_btn);
		kg.performClick();
		// Left 0, middle 4, right 7, accepted with the negative button, gives 47kg.
		spinDigits(0, 4, 7);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("47kg", kg.getText().toString());

		kg.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker left = (NumberPicker) dialog.findViewById(R.id.dialog_data_left);
		NumberPicker right = (NumberPicker) dialog.findViewById(R.id.dialog_data_right);
		// On reopening, the pickers start at 0 again instead of keeping 4 and 7, and the left
		// wheel still reaches 9.
		assertEquals(0, right.getValue());
		assertEquals(9, left.getMaxValue());
		spinDigits(3, 0, 0);
		// Neutral cancels, so the digits 3, 0, 0 are dropped and 47kg stays.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("47kg", kg.getText().toString());

		kg.performClick();
		// Accepting the untouched zeros sets the weight to 0kg, which shows the earlier 47 was not
		// carried into the dialog.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0kg", kg.getText().toString());
	}

	/**
	 * Eleven digits do not fit in an int. The entry must get the same scope toast as any value
	 * above 999, the latest dialog must no longer be this one, and the grams stay 0g.
	 */
	@Test
	public void gramsTooLongForAnIntAreRefusedAsAbove999() {
		FishSizeActivity size = Robolectric.buildActivity(FishSizeActivity.class,
				new Intent().putExtra("which", 2)).setup().get();
		TextView grams = (TextView) size.findViewById(R.id.weights);
		grams.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("99999999999");
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(size.getString(R.string.scope), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("0g", grams.getText().toString());
	}

	/** Turns the three digit wheels of the open kg dialog as a user would. */
	private static void spinDigits(int... digits) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.dialog_data_left, R.id.dialog_data_middle, R.id.dialog_data_right };
		for (int i = 0; i < ids.length; i++) {
			NumberPicker picker = (NumberPicker) dialog.findViewById(ids[i]);
			int old = picker.getValue();
			// Only wheels whose value changes are touched. For those, the change listener is
			// called by hand after setValue, as a user spin would trigger it. digits must hold at
			// least three values, left to right.
			if (old != digits[i]) {
				picker.setValue(digits[i]);
				shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, digits[i]);
			}
		}
	}

	/** Touches the weight dial at dx, dy pixels from its centre. */
	private static void touchDial(Activity size, int dx, int dy) {
		ScaleView scale = (ScaleView) size.findViewById(R.id.scale);
		// The dial centre is read from ScaleView's private fields by reflection, so dx and dy stay
		// relative to wherever the view placed it.
		int x = (Integer) ReflectionHelpers.getField(scale, "scaleCenterX") + dx;
		int y = (Integer) ReflectionHelpers.getField(scale, "scaleCenterY") + dy;
		scale.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		scale.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
	}

	/**
	 * Builds an event from flat x,y pairs: (100,100,150,100) gives two pointers with ids 0 and 1,
	 * and an odd trailing value is dropped by the integer division.
	 */
	static MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, buttons, device, edge flags, source
		// and flags are 0, with precision 1.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void pickFromList(ListView list, int position) {
		// Clicks through a fresh adapter view for the position, so the list needs no laid-out
		// children; the position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static void idle() {
		// Runs everything queued on the paused main looper; without this, posted handlers would
		// stay pending through the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MainActivity startMain() {
		// commit writes synchronously, so the name is stored before MainActivity's setup reads
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", "Tester").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static SQLiteDatabase db() {
		// Opens Diary.db through the app's own helper, so the test reads the same tables the
		// activities write.
		return new DBDataHandler(RuntimeEnvironment.getApplication(), "Diary.db").getWritableDatabase();
	}

	static void exec(String sql, Object... args) {
		SQLiteDatabase db = db();
		// The bind args fill the ? placeholders in order.
		db.execSQL(sql, args);
		db.close();
	}
}
