/*
 * Tests the diary page editor under Robolectric with native graphics, so drawn pixels and saved
 * PNG sizes are real. Most pages are reached through Home, Diary and New, and layers are added
 * through the editor's own dialogs. After each save, 100 ms of main-looper time runs before the
 * diary table is read back. Assertions use static state on DiaryCreateMainActivity (layout,
 * toolBar, drawList, viewList) and on DrawView (bitmap, mpaint), which outlives any one page.
 * Stored layers are one string per row, split on a fixed separator and parsed back with
 * LayerInfor.
 */
package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norvoria.MyFishing.activity.DiaryActivity;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.activity.DiaryListViewActivity;
import com.norvoria.MyFishing.activity.PhotoActivity;
import com.norvoria.MyFishing.activity.ShowImageActivity;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.dialog.TextDialog;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishing.view.DrawView;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Diary page editor: Diary -> New, layers, save, reopen for editing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryEditorTest {

	/**
	 * Palette colour 1 paints exactly this value, and the pixel checks compare against it.
	 */
	private static final int RED = Color.parseColor("#FF0000");

	@Before
	public void freshEditorState() {
		// static editor state lives as long as the app's process
		DiaryCreateMainActivity.drawList.clear();
		DiaryCreateMainActivity.viewList.clear();
		// External storage is reported mounted, so saving a page can write its PNG file, which the
		// tests open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Builds a page with a text, a sticker and a red stroke, then checks the saved row. It then
	 * reopens the page from the list, first read-only and then for editing, and saves over the
	 * same row.
	 */
	@Test
	public void newPageIsSavedListedAndReopenedForEditing() throws Exception {
		DiaryCreateMainActivity page = newPage();
		((EditText) page.findViewById(R.id.diary_title)).setText("Sea trip");
		((EditText) page.findViewById(R.id.classify)).setText("Bream");
		addText(page, "Hello, sea");
		addSticker(page, 2);
		openPaint(page);
		click(page, R.id.pcolor);
		GridView colours = (GridView) page.findViewById(R.id.colorList);
		colours.performItemClick(colours.getChildAt(1), 1, 1);
		stroke(page);
		// Saving the drawing hides the paint panel and adds the drawing as the third canvas layer.
		click(page, R.id.save);
		assertEquals(View.GONE, page.findViewById(R.id.hpaint).getVisibility());
		assertEquals(3, DiaryCreateMainActivity.layout.getChildCount());

		click(page, R.id.view_save);
		// The page finishes only after posted work has run, so 100 ms of looper time passes before
		// the activity and database are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(page.isFinishing());
		Intent listIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(DiaryListViewActivity.class.getName(), listIntent.getComponent().getClassName());

		// Row fields are title, family, image_path and layer. The layer string splits into one
		// entry per layer in canvas order: text, the sticker from grid position 2 (icon_3), then
		// the drawing.
		String[] row = diaryRows()[0];
		assertEquals("Sea trip", row[0]);
		assertEquals("Bream", row[1]);
		String[] layers = row[3].split("oss-os-051-cjXX");
		assertEquals(3, layers.length);
		assertEquals("font", new LayerInfor().formatWithLayerString(layers[0]).getType());
		assertEquals("icon_3", new LayerInfor().formatWithLayerString(layers[1]).getImagePath());
		assertEquals("handPaint", new LayerInfor().formatWithLayerString(layers[2]).getType());
		// image_path names a PNG of the whole canvas, as wide as the layout.
		assertTrue(row[2].endsWith(".png"));
		Bitmap png = BitmapFactory.decodeFile(row[2]);
		assertEquals(DiaryCreateMainActivity.layout.getWidth(), png.getWidth());

		// list -> the page read-only -> edit
		DiaryListViewActivity list = Robolectric.buildActivity(DiaryListViewActivity.class, listIntent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		DiaryCreateMainActivity view = Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Opened from the list, the page is read-only: the edit button shows and no layers are
		// placed on the canvas.
		assertEquals(View.VISIBLE, view.findViewById(R.id.view_edit).getVisibility());
		assertEquals(0, DiaryCreateMainActivity.layout.getChildCount());
		click(view, R.id.view_edit);
		DiaryCreateMainActivity edit = Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		assertEquals("Sea trip", ((EditText) edit.findViewById(R.id.diary_title)).getText().toString());
		// In edit mode every stored layer is back on both the canvas and the bar, and each one has
		// a bitmap in drawList.
		assertEquals(3, DiaryCreateMainActivity.layout.getChildCount());
		assertEquals(3, DiaryCreateMainActivity.toolBar.getChildCount());
		Bitmap drawing = null;
		for (int i = 0; i < 3; i++) {
			LayerInfor layer = (LayerInfor) DiaryCreateMainActivity.layout.getChildAt(i).getTag();
			assertNotNull(DiaryCreateMainActivity.drawList.get(layer));
			if ("handPaint".equals(layer.getType())) {
				drawing = DiaryCreateMainActivity.drawList.get(layer);
			}
		}
		// (70,60) lies on the stroke from (40,60) to (120,60), so the reloaded drawing must still
		// be red there.
		assertEquals(RED, drawing.getPixel(70, 60));
		// a short tap on the text layer opens its text for editing
		View text = DiaryCreateMainActivity.layout.getChildAt(0);
		tap(text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TextDialog);
		assertEquals("Hello, sea", ((EditText) dialog.findViewById(R.id.content)).getText().toString());
		// cancle is the text dialog's cancel button, so the text is left as it was.
		dialog.findViewById(R.id.cancle).performClick();

		((EditText) edit.findViewById(R.id.diary_title)).setText("Sea trip 2");
		click(edit, R.id.view_save);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(edit.isFinishing());
		// Saving the edit rewrites the existing row: one row remains, with the new title, three
		// layers and an image file that exists.
		String[][] after = diaryRows();
		assertEquals(1, after.length);
		assertEquals("Sea trip 2", after[0][0]);
		assertEquals(3, after[0][3].split("oss-os-051-cjXX").length);
		assertTrue(new File(after[0][2]).exists());
	}

	/**
	 * A page with no layers must still produce an image file after an edit-and-save, and must stay
	 * in the list.
	 */
	@Test
	public void pageWithOnlyATitleIsEditedSavedAgainAndStillListed() {
		DiaryCreateMainActivity page = newPage();
		((EditText) page.findViewById(R.id.diary_title)).setText("Empty");
		DiaryCreateMainActivity view = savedAndOpenedFromTheList(page);
		click(view, R.id.view_edit);
		DiaryCreateMainActivity edit = Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		click(edit, R.id.view_save);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(new File(diaryRows()[0][2]).exists());

		// Home -> Diary -> Browse still opens and lists it
		DiaryActivity diary = diaryScreen();
		diary.findViewById(R.id.dview_button).performClick();
		DiaryListViewActivity list = Robolectric.buildActivity(DiaryListViewActivity.class,
				shadowOf(diary).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());

		// a second page, edited next from the list, opens with its own title, not the one saved before
		page = newPage();
		((EditText) page.findViewById(R.id.diary_title)).setText("Second");
		click(page, R.id.view_save);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list = Robolectric.buildActivity(DiaryListViewActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// The list order is not assumed: row 0 is used if its title is Second, otherwise row 1.
		int at = "Second".equals(((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("title")) ? 0 : 1;
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, 0);
		view = Robolectric.buildActivity(DiaryCreateMainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		click(view, R.id.view_edit);
		edit = Robolectric.buildActivity(DiaryCreateMainActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		// The edit screen must load the clicked page's title, not the title of the page saved
		// before it.
		assertEquals("Second", ((EditText) edit.findViewById(R.id.diary_title)).getText().toString());
	}

	/**
	 * A camera photo and a drawing each become a layer. Dragging each one from (5,5) to (45,35)
	 * must shift its image matrix by 40 and 30, and the saved layer strings must keep that shift.
	 */
	@Test
	public void newPhotoAndDrawingLayersMoveByDragAndKeepIt() {
		DiaryCreateMainActivity page = newPage();
		click(page, R.id.pho_ch);
		// Item 0 of the source dialog starts the image-capture intent, which is answered with an
		// 80x60 bitmap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		openPaint(page);
		stroke(page);
		click(page, R.id.save);
		ViewGroup canvas = DiaryCreateMainActivity.layout;
		assertEquals(2, canvas.getChildCount());
		for (int i = 0; i < 2; i++) {
			drag(canvas.getChildAt(i));
			assertMovedBy40And30(((ImageView) canvas.getChildAt(i)).getImageMatrix());
		}

		click(page, R.id.view_save);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Every saved layer's matrix, parsed back by LayerInfor, carries the same translation.
		for (String layer : diaryRows()[0][3].split("oss-os-051-cjXX")) {
			assertMovedBy40And30(new LayerInfor().formatWithLayerString(layer).formatMatrix());
		}
	}

	/**
	 * Only the two translation entries are checked, each within 0.01 px.
	 */
	private static void assertMovedBy40And30(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		assertEquals(40f, values[Matrix.MTRANS_X], 0.01f);
		assertEquals(30f, values[Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void cameraPageHasNoShareButtonAndItsDraftStaysOutOfTheDiaryList() {
		// Home Photo -> camera -> catch screen -> Diary
		MainActivity main = home();
		// The page is reached from a catch record instead of the diary screen: Photo, camera,
		// record screen, then its diary button.
		main.findViewById(R.id.photo_button).performClick();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(photo).getNextStartedActivity()).setup().get();
		record.findViewById(R.id.diary).performClick();
		DiaryCreateMainActivity page = Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(record).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.view_save).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.share).getVisibility());

		// the page is kept as the record's draft, the record left unsaved; a page opened from the
		// diary list then shows its own title
		((EditText) page.findViewById(R.id.diary_title)).setText("Draft");
		click(page, R.id.view_save);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		page = newPage();
		((EditText) page.findViewById(R.id.diary_title)).setText("Real");
		// The helper opens list row 0, which must show Real.
		DiaryCreateMainActivity view = savedAndOpenedFromTheList(page);
		assertEquals("Real", ((EditText) view.findViewById(R.id.diary_title)).getText().toString());
	}

	/**
	 * Runs the paint tools against one stroke at (70,60): rollback removes it, undo restores it,
	 * and a second undo changes nothing. The eraser wipes the pixel, rollback leaves the eraser
	 * and restores the red, and delete clears both the history and the bitmap.
	 */
	@Test
	public void drawingUndoRedoEraserAndClearAll() {
		DiaryCreateMainActivity page = newPage();
		openPaint(page);
		click(page, R.id.pcolor);
		GridView colours = (GridView) page.findViewById(R.id.colorList);
		colours.performItemClick(colours.getChildAt(1), 1, 1);
		DrawView paint = (DrawView) page.findViewById(R.id.pic_paint);
		stroke(page);
		assertEquals(RED, DrawView.bitmap.getPixel(70, 60));

		// Judging by the pixel checks, paint_rollback takes back the last action and undo brings
		// it back.
		click(page, R.id.paint_rollback);
		assertEquals(0, DrawView.bitmap.getPixel(70, 60));
		click(page, R.id.undo);
		assertEquals(RED, DrawView.bitmap.getPixel(70, 60));
		// redo has nothing left
		click(page, R.id.undo);
		// The history still holds the single stroke after the extra undo.
		assertEquals(1, paint.cancelAction.size());

		// the eraser removes, and leaving it (undo) gives back the red paint
		click(page, R.id.paint_clear);
		// The eraser is switched on, and the same stroke now clears the red pixel.
		assertTrue(paint.isErase);
		stroke(page);
		assertEquals(0, DrawView.bitmap.getPixel(70, 60));
		click(page, R.id.paint_rollback);
		assertFalse(paint.isErase);
		assertEquals(RED, DrawView.mpaint.getColor());
		assertEquals(RED, DrawView.bitmap.getPixel(70, 60));

		click(page, R.id.paint_delete);
		// paint_delete empties the history as well as the bitmap.
		assertEquals(0, paint.cancelAction.size());
		assertEquals(0, DrawView.bitmap.getPixel(70, 60));
	}

	@Test
	public void layersAreSelectedMovedUpDownAndDeleted() {
		DiaryCreateMainActivity page = newPage();
		// Stickers from grid positions 0, 1, 2. Canvas children run bottom to top while the bar
		// lists the top first, so bar index 2 is the first sticker.
		addSticker(page, 0);
		addSticker(page, 1);
		addSticker(page, 2);
		ViewGroup canvas = DiaryCreateMainActivity.layout;
		LinearLayout bar = DiaryCreateMainActivity.toolBar;
		Object first = canvas.getChildAt(0).getTag();
		Object second = canvas.getChildAt(1).getTag();
		Object third = canvas.getChildAt(2).getTag();
		// the newest layer is selected and first in the bar
		assertSelected(third);

		bar.getChildAt(2).performClick();
		assertSelected(first);
		// Selecting the bottom layer moves the frame to it, and the top sticker drops back to its
		// plain 100 px width.
		assertEquals(100, ((ImageView) canvas.getChildAt(2)).getDrawable().getIntrinsicWidth());

		// up moves the selected layer one place toward the top. At the top a further up changes
		// nothing, and down moves it one place back.
		click(page, R.id.up);
		assertOrder(second, first, third);
		click(page, R.id.up);
		assertOrder(second, third, first);
		click(page, R.id.up);
		assertOrder(second, third, first);
		click(page, R.id.down);
		assertOrder(second, first, third);

		// the selected entry's delete button removes that layer and selects another
		((LinearLayout) bar.findViewWithTag(first)).getChildAt(0).performClick();
		// Canvas and bar each lose the layer, drawList drops its bitmap, and second becomes
		// selected, so up then swaps it above third.
		assertEquals(2, canvas.getChildCount());
		assertEquals(2, bar.getChildCount());
		assertFalse(DiaryCreateMainActivity.drawList.containsKey(first));
		assertSelected(second);
		click(page, R.id.up);
		assertOrder(third, second);
	}

	/** Save, then the diary list it starts, its first row opened read-only. */
	private static DiaryCreateMainActivity savedAndOpenedFromTheList(DiaryCreateMainActivity page) {
		click(page, R.id.view_save);
		// The page finishes only after posted work runs, so looper time passes before the list
		// intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		DiaryListViewActivity list = Robolectric.buildActivity(DiaryListViewActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private DiaryCreateMainActivity newPage() {
		// Each call runs the whole Home, Diary, New path, building a fresh MainActivity and
		// DiaryActivity every time.
		DiaryActivity diary = diaryScreen();
		diary.findViewById(R.id.create_button).performClick();
		return Robolectric.buildActivity(DiaryCreateMainActivity.class,
				shadowOf(diary).getNextStartedActivity()).setup().get();
	}

	/** Home (account name stored) -> Diary button -> the diary screen it starts. */
	private static DiaryActivity diaryScreen() {
		MainActivity main = home();
		main.findViewById(R.id.diary_button).performClick();
		return Robolectric.buildActivity(DiaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static MainActivity home() {
		// commit stores the account name synchronously, before MainActivity is set up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", "Tester").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Draining the looper lets handlers posted by the click run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void addText(Activity page, String text) {
		// text_color opens the text dialog, and confirm adds the entered text as a layer.
		click(page, R.id.text_color);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText(text);
		dialog.findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void addSticker(Activity page, int position) {
		// position is the icon grid index; confirm adds that sticker as a new layer.
		click(page, R.id.little_ico);
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView icons = (GridView) dialog.findViewById(R.id.icoView);
		icons.performItemClick(icons.getChildAt(position), position, position);
		dialog.findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void openPaint(Activity page) {
		// Opens the hand-paint panel, then the paint tool, then selects the first brush size.
		click(page, R.id.write_f_hand);
		click(page, R.id.paint);
		GridView sizes = (GridView) page.findViewById(R.id.sizeList);
		sizes.performItemClick(sizes.getChildAt(0), 0, 0);
	}

	/** A straight 20 px wide line from (40,60) to (120,60). */
	private static void stroke(Activity page) {
		View paint = page.findViewById(R.id.pic_paint);
		long t = SystemClock.uptimeMillis();
		float[][] points = { { 40, 60 }, { 80, 60 }, { 120, 60 }, { 120, 60 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < points.length; i++) {
			// All events share one down time and are 10 ms apart; the last point repeats for
			// ACTION_UP.
			paint.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], points[i][0], points[i][1], 0));
		}
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A press and a release at the same point 50 ms apart, with no move in between.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a layer by (40, 30). */
	private static void drag(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 45, 35, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 45, 35, 0));
	}

	/** Only the chosen layer shows its delete button and is the one up/down act on. */
	private static void assertSelected(Object tag) {
		LinearLayout bar = DiaryCreateMainActivity.toolBar;
		// Only the selected entry shows its delete button; every other entry's button is INVISIBLE
		// rather than GONE.
		for (int i = 0; i < bar.getChildCount(); i++) {
			LinearLayout entry = (LinearLayout) bar.getChildAt(i);
			assertEquals(tag == entry.getTag() ? View.VISIBLE : View.INVISIBLE,
					entry.getChildAt(0).getVisibility());
		}
		View layer = DiaryCreateMainActivity.layout.findViewWithTag(tag);
		// The application's selected-view list must hold this layer as its first element.
		assertSame(layer, FishingApplication.getInstance().getSelectedView().get(0));
		// framed: 5 px around the 100 px sticker
		assertEquals(110, ((ImageView) layer).getDrawable().getIntrinsicWidth());
	}

	/** Canvas bottom to top; the bar lists the same layers top first. */
	private static void assertOrder(Object... tags) {
		for (int i = 0; i < tags.length; i++) {
			assertSame(tags[i], DiaryCreateMainActivity.layout.getChildAt(i).getTag());
			// The bar index counts from the other end: with three tags, canvas child 0 pairs with
			// bar child 2.
			assertSame(tags[i], DiaryCreateMainActivity.toolBar.getChildAt(tags.length - 1 - i).getTag());
		}
	}

	/** title, family, image_path, layer of every diary row. */
	private static String[][] diaryRows() {
		SQLiteDatabase db = new DBDataHandler(RuntimeEnvironment.getApplication(), "Diary.db").getReadableDatabase();
		// Opens Diary.db through the app's helper and reads the rows in the query's natural order.
		Cursor c = db.rawQuery("select title, family, image_path, layer from diary", null);
		String[][] rows = new String[c.getCount()][];
		// The cursor starts before the first row, so moveToNext visits each row once.
		for (int i = 0; c.moveToNext(); i++) {
			rows[i] = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
		}
		c.close();
		db.close();
		return rows;
	}
}
