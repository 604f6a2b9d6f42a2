/*
 * Exercises the catch list screen, and the record, tackle, size, map and diary screens it opens,
 * through Robolectric. Data goes straight into the database through CatchRecordTest's static
 * helpers. Each test builds FishingListViewActivity, drives its views, captures each started
 * intent to build the next activity, and checks what is shown or stored. titles, groupButton and
 * groupTexts read the screen back, and count reads the database. In hunt rows, classify lists
 * group names each followed by a comma, and address is a place name followed by
 * [longitude,latitude].
 */
package com.norvoria.MyFishing;

import static com.norvoria.MyFishing.CatchRecordTest.db;
import static com.norvoria.MyFishing.CatchRecordTest.event;
import static com.norvoria.MyFishing.CatchRecordTest.exec;
import static com.norvoria.MyFishing.CatchRecordTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvedex.location.GoogleMapActivity;
import com.norvedex.location.MapTest;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.activity.DirectoryActivity;
import com.norvoria.MyFishing.activity.FishSizeActivity;
import com.norvoria.MyFishing.activity.FishToolActivity;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.activity.ShowImageActivity;
import com.norvoria.MyFishing.view.ButtonLayout;
import com.norvoria.MyFishingFree.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Catch list: order, group and search filters, groups, delete, open and edit a record, row buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchListTest {

	/**
	 * Every test starts from three classify rows, the first named "No group", and three records.
	 * With the newest build date first, the records list as Noon, Evening, Morning.
	 */
	@Before
	public void threeRecordsInTwoGroups() {
		for (String group : new String[] { "No group", "Sea", "River" }) {
			exec("insert into classify(name) values(?)", group);
		}
		// The weights are zero-padded to the same width, so they sort the same whether compared as
		// text or as numbers.
		record("Morning", "2026年12月9日 周三 08:00", "001.200", "Sea bass", "Sea,", "Harbour[121.47,31.23]");
		record("Evening", "2026年12月10日 周四 18:00", "003.050", "Carp", "River,", "Bridge[120.1,30.2]");
		record("Noon", "2026年12月12日 周六 12:00", "000.800", "Mackerel", "Sea,", "Pier[122.0,31.0]");
	}

	/**
	 * One long path through the list: rank orders, group and search filters, adding a group,
	 * deleting a record, then viewing and editing one record and checking what was saved.
	 */
	@Test
	public void listRanksFiltersAddsGroupsDeletesAndEditsRecords() {
		MainActivity main = CatchRecordTest.startMain();
		main.findViewById(R.id.view_button).performClick();
		Intent toList = shadowOf(main).getNextStartedActivity();
		ActivityController<FishingListViewActivity> ctl = Robolectric.buildActivity(FishingListViewActivity.class,
				toList).setup();
		FishingListViewActivity list = ctl.get();
		assertEquals(Arrays.asList("Noon", "Evening", "Morning"), titles(list));

		list.findViewById(R.id.rank).performClick();
		// Rank option 1 puts the heaviest first: 003.050, 001.200 and 000.800 give Evening,
		// Morning, Noon. Option 0 then restores the newest-first order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Evening", "Morning", "Noon"), titles(list));
		list.findViewById(R.id.rank).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("Noon", "Evening", "Morning"), titles(list));

		groupButton(list, "Sea").performClick();
		// Both Noon and Morning have classify "Sea,", and Evening is in River.
		assertEquals(Arrays.asList("Noon", "Morning"), titles(list));
		list.findViewById(R.id.all).performClick();
		assertEquals(Arrays.asList("Noon", "Evening", "Morning"), titles(list));
		EditText search = (EditText) list.findViewById(R.id.search);
		search.setText("Carp");
		// The search matches the fish name: only Evening's fish is Carp.
		assertEquals(Arrays.asList("Evening"), titles(list));
		search.dispatchTouchEvent(event(MotionEvent.ACTION_UP, search.getWidth() - 5, 5));
		assertEquals("", search.getText().toString());
		assertEquals(3, titles(list).size());

		list.findViewById(R.id.add).performClick();
		AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(named.getWindow().getDecorView()).setText("Lake");
		// In this dialog, the negative button is the one that confirms the new name.
		press(named, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(groupButton(list, "Lake"));

		ListView rows = (ListView) list.findViewById(R.id.list);
		// The long-click listener is called directly with a null view, and the position comes from
		// the current titles, so it follows the order on screen.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, titles(list).indexOf("Evening"), 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Noon", "Morning"), titles(list));
		assertEquals(0, count("select * from hunt where title='Evening'"));

		// an earlier new record left other coordinates in the shared fields
		ShowImageActivity.longitude = 10.5;
		// Opening a stored record must show that record's own place, not these static values and
		// not the device position set next.
		ShowImageActivity.latitude = 20.5;
		// and the phone is now somewhere else
		MapTest.deviceAt(34.6937, 135.5023);
		rows.performItemClick(null, titles(list).indexOf("Morning"), 0);
		ActivityController<ShowImageActivity> viewer = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		assertEquals("Sea bass", text(viewer.get(), R.id.fishname));
		// The address field shows only the place name, without the bracketed coordinates.
		assertEquals("Harbour", text(viewer.get(), R.id.address));
		assertEquals(Arrays.asList("Sea"), groupTexts(viewer.get()));

		viewer.get().findViewById(R.id.edit).performClick();
		ShowImageActivity edit = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(viewer.get()).getNextStartedActivity()).setup().get();
		((TextView) edit.findViewById(R.id.fishname)).setText("Sea bream");
		ButtonLayout groups = (ButtonLayout) edit.findViewById(R.id.container);
		// The last child of the group container opens the group picker. Entry 2 of the classify
		// list is River, as the saved "Sea,River," confirms.
		groups.getChildAt(groups.getChildCount() - 1).performClick();
		CatchRecordTest.pickFromList((ListView) edit.findViewById(R.id.classify), 2);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// the map button in China opens at the catch's place
		Contant.countryCode = "CN";
		edit.findViewById(R.id.location_gps).performClick();
		// Reset straight after the click so the country code does not carry into later steps or
		// tests.
		Contant.countryCode = "";
		Intent toMap = shadowOf(edit).getNextStartedActivity();
		// The map extras are integers in millionths of a degree taken from
		// "Harbour[121.47,31.23]": 31.23 × 1,000,000 = 31230000 and 121.47 × 1,000,000 =
		// 121470000, not the 20.5/10.5 static values or the device position.
		assertEquals(31230000, toMap.getIntExtra("lati", 0));
		assertEquals(121470000, toMap.getIntExtra("lon", 0));
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		viewer.pause().resume();
		// Taking the viewer through pause and resume, as happens when the edit screen closes over
		// it, is expected to finish it too.
		assertTrue(viewer.get().isFinishing());
		Cursor c = db().rawQuery("select fish_name,classify,address from hunt where title='Morning'", null);
		c.moveToFirst();
		assertEquals("Sea bream", c.getString(0));
		// The new group is added after the existing one, and the address keeps its coordinates
		// through the edit.
		assertEquals("Sea,River,", c.getString(1));
		assertEquals("Harbour[121.47,31.23]", c.getString(2));
		c.close();

		// the new group is still there when the list is opened again
		ctl.pause().stop().destroy();
		// Reuses the first intent, so the new list is built the same way as before, with the
		// database as it now stands.
		FishingListViewActivity again = Robolectric.buildActivity(FishingListViewActivity.class, toList).setup().get();
		assertNotNull(groupButton(again, "Lake"));
		assertEquals(Arrays.asList("Noon", "Morning"), titles(again));
	}

	/**
	 * Each row's buttons must open screens filled from that row's own record. The list is built
	 * from an empty intent, without going through the main screen.
	 */
	@Test
	public void rowButtonsOpenThatRecordsTackleSizeMapAndDiary() {
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent())
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		View row = rows.getAdapter().getView(titles(list).indexOf("Morning"), null, rows);

		row.findViewById(R.id.tool).performClick();
		FishToolActivity tool = Robolectric.buildActivity(FishToolActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Carbon 3m", text(tool, R.id.rod_name));
		assertEquals("Shrimp", text(tool, R.id.bait_name));

		row.findViewById(R.id.size).performClick();
		FishSizeActivity size = Robolectric.buildActivity(FishSizeActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Length is shown as stored. Weight 001.200 is split into whole kilograms and grams: 1kg
		// and 200g.
		assertEquals("45cm", text(size, R.id.value));
		assertEquals("1kg", text(size, R.id.kg_btn));
		assertEquals("200g", text(size, R.id.weights));
		assertEquals("Black bream", text(size, R.id.fname));

		row.findViewById(R.id.map).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
		// Unlike the edit screen's integer extras, this map intent carries lon and lati as plain
		// doubles.
		assertEquals(121.47, map.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(31.23, map.getDoubleExtra("lati", 0), 1e-9);
		assertEquals("Harbour", map.getStringExtra("addr"));

		row.findViewById(R.id.diary).performClick();
		Intent diary = shadowOf(list).getNextStartedActivity();
		assertEquals(DiaryCreateMainActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals(4, diary.getIntExtra("which", 0));

		list.findViewById(R.id.directory).performClick();
		assertEquals(DirectoryActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Checks that blank and taken group names are refused, that a long press deletes a group, and
	 * that adding stops at a limit.
	 */
	@Test
	public void groupNamesEmptyOrTakenAreRefusedLongPressDeletesAndTheLimitStopsAdding() {
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent())
				.setup().get();
		ViewGroup panel = (ViewGroup) list.findViewById(R.id.add_classify_ly);
		assertEquals(2, panel.getChildCount());

		addGroup(list, " ' ");
		// A name of only a space, a quote and a space is refused with the notnull toast, and the
		// dialog stays open.
		assertEquals(list.getString(R.string.notnull), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		addGroup(list, "Sea");
		// A taken name adds no button and no row: the panel keeps two children and classify keeps
		// its three rows.
		assertEquals(2, panel.getChildCount());
		assertEquals(3, count("select * from classify"));

		groupButton(list, "River").performLongClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(groupButton(list, "River"));
		assertEquals(0, count("select * from classify where name='River'"));

		// After River is deleted, two rows remain, so G0 to G14 are added, 15 groups, until the
		// table holds 17 rows.
		for (int i = 0; count("select * from classify") <= 16; i++) {
			addGroup(list, "G" + i);
		}
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		list.findViewById(R.id.add).performClick();
		// At the limit the add button opens no new dialog, so the latest one is still the dialog
		// from the last add.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void groupFilterKeepsOnlyRecordsOfThatWholeGroup() {
		// DeepSea contains "Sea" as text, yet its record must not show under the Sea group filter.
		exec("insert into classify(name) values(?)", "DeepSea");
		record("Night", "2026年12月11日 周五 22:00", "002.000", "Cod", "DeepSea,", "Reef[121.0,31.0]");
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent())
				.setup().get();
		groupButton(list, "Sea").performClick();
		assertEquals(Arrays.asList("Noon", "Morning"), titles(list));
		((EditText) list.findViewById(R.id.search)).setText("Cod");
		// The search only narrows the group filter: Cod is in DeepSea, so nothing shows under Sea.
		assertEquals(0, titles(list).size());
		list.findViewById(R.id.all).performClick();
	}

	@Test
	public void recordLongPressedButKeptIsStillThereAfterLeavingTheList() {
		ActivityController<FishingListViewActivity> ctl = Robolectric.buildActivity(FishingListViewActivity.class,
				new Intent()).setup();
		ListView rows = (ListView) ctl.get().findViewById(R.id.list);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		// The positive button in the delete dialog keeps the record, and after the list is
		// destroyed all 3 rows are still in hunt.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ctl.pause().stop().destroy();
		assertEquals(3, count("select * from hunt"));
	}

	@Test
	public void recordTackleAndSizeShowTheDayAndTimeOfAnyLength() {
		// Its month and day have one digit each, while Noon's have two, so both lengths of day,
		// and a leading-zero time, are checked.
		record("Spring", "2026年5月9日 周六 06:30", "000.500", "Trout", "River,", "Creek[120.0,30.0]");
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent())
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		String[][] cases = { { "Noon", "2026年12月12日", "12:00" }, { "Spring", "2026年5月9日", "06:30" } };
		for (String[] c : cases) {
			int at = titles(list).indexOf(c[0]);
			rows.performItemClick(null, at, 0);
			ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
					shadowOf(list).getNextStartedActivity()).setup().get();
			// The date view shows the part of build_date before the weekday, and the time view
			// shows the trailing time.
			assertEquals(c[1], text(record, R.id.date));
			assertEquals(c[2], text(record, R.id.time));
			View row = rows.getAdapter().getView(at, null, rows);
			row.findViewById(R.id.tool).performClick();
			assertEquals(c[1], text(Robolectric.buildActivity(FishToolActivity.class,
					shadowOf(list).getNextStartedActivity()).setup().get(), R.id.t_time));
			row.findViewById(R.id.size).performClick();
			assertEquals(c[1], text(Robolectric.buildActivity(FishSizeActivity.class,
					shadowOf(list).getNextStartedActivity()).setup().get(), R.id.t_time));
		}
	}

	@Test
	public void recordsTackleKeepsItsDayAfterTheTackleIsEdited() {
		FishingListViewActivity list = Robolectric.buildActivity(FishingListViewActivity.class, new Intent())
				.setup().get();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, titles(list).indexOf("Morning"), 0);
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Edits and saves the tackle twice; each time the reopened tackle screen must still show
		// the record's day.
		for (int edit = 0; edit < 2; edit++) {
			record.findViewById(R.id.tool).performClick();
			FishToolActivity tool = Robolectric.buildActivity(FishToolActivity.class,
					shadowOf(record).getNextStartedActivity()).setup().get();
			assertEquals("2026年12月9日", text(tool, R.id.t_time));
			tool.findViewById(R.id.view_edit).performClick();
			Robolectric.buildActivity(FishToolActivity.class, shadowOf(tool).getNextStartedActivity()).setup()
					.get().findViewById(R.id.view_save).performClick();
		}
	}

	@Test
	public void recordsDiaryOpensItsOwnPageAfterAnotherRecordsPageWasSaved() {
		ActivityController<FishingListViewActivity> ctl = Robolectric.buildActivity(FishingListViewActivity.class,
				new Intent()).setup();
		DiaryCreateMainActivity page = recordsDiary(ctl.get(), "Morning");
		((EditText) page.findViewById(R.id.diary_title)).setText("Morning page");
		page.findViewById(R.id.view_save).performClick();
		// Saving finishes the page only after a short delay, so the looper is advanced 100 ms
		// before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(page.isFinishing());
		ctl.pause().resume();
		page = recordsDiary(ctl.get(), "Noon");
		// A fresh diary for another record takes that record's title, not the title of the page
		// saved before.
		assertEquals("Noon", ((EditText) page.findViewById(R.id.diary_title)).getText().toString());
	}

	/** The diary of a record opened from the list and then edited. */
	private static DiaryCreateMainActivity recordsDiary(FishingListViewActivity list, String title) {
		((ListView) list.findViewById(R.id.list)).performItemClick(null, titles(list).indexOf(title), 0);
		ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		viewer.findViewById(R.id.edit).performClick();
		ShowImageActivity edit = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().get();
		// A diary is reached from the list, through the viewer and its edit screen, and then that
		// screen's diary button.
		edit.findViewById(R.id.diary).performClick();
		return Robolectric.buildActivity(DiaryCreateMainActivity.class, shadowOf(edit).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Opens the add dialog, fills its first EditText and confirms it with the negative button.
	 */
	private static void addGroup(FishingListViewActivity list, String name) {
		list.findViewById(R.id.add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(dialog.getWindow().getDecorView()).setText(name);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	private static void record(String title, String date, String weight, String fish, String classify,
			String address) {
		// Only title, build date, weight, fish name, address and classify vary; the tackle, length
		// and fname values are fixed. The binds pass address before classify to follow the column
		// order, although the parameters list classify first.
		exec("insert into hunt(title,family,image_path,build_date,length,weight,rod,wheel,line,bait,groups,"
				+ "fish_name,address,classify,is_published,fname,content,layer,paper)"
				+ " values(?,'','none.png,null',?,'45cm',?,'Carbon 3m','Spin','PE','Shrimp','Club',?,?,?,'0',"
				+ "'Black bream','','','')", title, date, weight, fish, address, classify);
	}

	/** The titles of the rows as the list shows them. */
	private static List<String> titles(FishingListViewActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Casts every panel child to Button and returns null when no button has that exact text.
	 */
	private static Button groupButton(FishingListViewActivity list, String name) {
		ViewGroup panel = (ViewGroup) list.findViewById(R.id.add_classify_ly);
		for (int i = 0; i < panel.getChildCount(); i++) {
			Button b = (Button) panel.getChildAt(i);
			if (name.equals(b.getText().toString())) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Collects only Button children, skipping any other views in the container.
	 */
	private static List<String> groupTexts(ShowImageActivity record) {
		ViewGroup groups = (ViewGroup) record.findViewById(R.id.container);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < groups.getChildCount(); i++) {
			if (groups.getChildAt(i) instanceof Button) {
				texts.add(((Button) groups.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Searches depth-first in child order and returns the first EditText found, or null when there
	 * is none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the number of rows the query yields and closes the cursor before returning.
	 */
	private static int count(String sql) {
		Cursor c = db().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
