/*
 * Shows five text fields (rod, wheel, line, bait, group) of a diary record and lets the user view
 * them, edit the stored record, or keep them as drafts for a new entry. onCreate reads the
 * launching extras: when which is 1 or from is "listView", viewInfo fills the fields read-only
 * from the serialized record map or from preference drafts, and editMode then makes them editable
 * for the "tooledit" or "edit" modes; otherwise the drafts are preloaded. Saving updates the hunt
 * row in Diary.db by the record's id, writes the texts as draft keys in the "shared" preferences,
 * or does both. The edit button opens a second instance in "tooledit" mode, and the isToolEdit
 * preference lets it close the instance beneath it through onResume.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishingFree.R;

import java.util.Calendar;
import java.util.HashMap;

public class FishToolActivity extends Activity implements OnClickListener {

	/**
	 * A single editor from the "shared" preferences is reused for every write; each commit stores
	 * whatever was put since the previous one.
	 */
	private SharedPreferences sp;
	private Editor editor;

	private EditText rod_name, wheel_name, line_name, bait_name, group_name;
	private TextView time;
	private ImageButton edit, save, back, return_btn;
	private HashMap<String, Object> map;
	private Bundle bun;
	private String from;
	private TextView fishName;
	private boolean flag = false;
	private int which = 0;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_fishing_tool);
		sp = this.getSharedPreferences("shared", MODE_PRIVATE);
		editor = sp.edit();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		back = (ImageButton) findViewById(R.id.t_back);
		return_btn = (ImageButton) findViewById(R.id.return_btn);
		edit = (ImageButton) findViewById(R.id.view_edit);
		save = (ImageButton) findViewById(R.id.view_save);
		time = (TextView) findViewById(R.id.t_time);
		rod_name = (EditText) findViewById(R.id.rod_name);
		wheel_name = (EditText) findViewById(R.id.wheel_name);
		line_name = (EditText) findViewById(R.id.line_name);
		bait_name = (EditText) findViewById(R.id.bait_name);
		group_name = (EditText) findViewById(R.id.group_name);

		// Next moves focus through the first four fields, and Done on the last one hides the
		// keyboard through the listener below.
		rod_name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		wheel_name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		line_name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		bait_name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		group_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		group_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 关闭软键盘
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning true consumes the action, so Done does nothing beyond hiding the
				// keyboard.
				return true;
			}
		});

		// getExtras returns null for an intent without extras, so the launcher must always supply
		// them.
		bun = this.getIntent().getExtras();
		// Bundle.getInt gives 0 when the extra is missing; the value 1 selects the view-and-update
		// path.
		which = bun.getInt("which");
		from = bun.getString("from");
		// Today's date is shown first, and viewInfo replaces it with the record's day.
		time.setText(getTime());

		if (which == 1 || "listView".equals(from)) {
			viewInfo();
			// Editing is entered only on top of viewInfo, so the record map is loaded before the
			// fields become editable.
			if ("tooledit".equals(bun.getString("mode")) || "edit".equals(bun.get("mode"))) {
				editMode();
			}

		} else {
			// New-entry path: drafts from preferences prefill the fields, with empty strings for
			// missing keys.
			if (sp != null) {
				rod_name.setText(sp.getString("rod_name", ""));
				wheel_name.setText(sp.getString("wheel_name", ""));
				line_name.setText(sp.getString("line_name", ""));
				bait_name.setText(sp.getString("bait_name", ""));
				group_name.setText(sp.getString("group_name", ""));
			}
		}
		return_btn.setOnClickListener(this);
		back.setOnClickListener(this);
		edit.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	private void viewInfo() {
		bun = this.getIntent().getExtras();
		map = (HashMap<String, Object>) bun.getSerializable("info");
		// The day is the record's date up to its first space, whichever values are shown.
		String date = map.get("date").toString();
		// A date without a space makes indexOf return -1, and substring then throws.
		time.setText(date.substring(0, date.indexOf(" ")));

		// Drafts win only when the rod draft is non-empty, so drafts with only other fields filled
		// are ignored and the record's values are shown.
		if (sp != null && !"".equals(sp.getString("rod_name", ""))) {
			rod_name.setText(sp.getString("rod_name", ""));
			wheel_name.setText(sp.getString("wheel_name", ""));
			line_name.setText(sp.getString("line_name", ""));
			bait_name.setText(sp.getString("bait_name", ""));
			group_name.setText(sp.getString("group_name", ""));
		} else {
			// This throws if any of these keys is missing.
			rod_name.setText(map.get("rod").toString());
			wheel_name.setText(map.get("wheel").toString());
			line_name.setText(map.get("line").toString());
			bait_name.setText(map.get("bait").toString());
			group_name.setText(map.get("group").toString());
		}
		back.setVisibility(View.GONE);
		return_btn.setVisibility(View.VISIBLE);
		// The fields lose touch focus and their box background so they read as plain white text;
		// editMode reverses each of these.
		rod_name.setFocusableInTouchMode(false);
		wheel_name.setFocusableInTouchMode(false);
		line_name.setFocusableInTouchMode(false);
		bait_name.setFocusableInTouchMode(false);
		group_name.setFocusableInTouchMode(false);
		rod_name.setBackgroundColor(Color.TRANSPARENT);
		wheel_name.setBackgroundColor(Color.TRANSPARENT);
		line_name.setBackgroundColor(Color.TRANSPARENT);
		bait_name.setBackgroundColor(Color.TRANSPARENT);
		group_name.setBackgroundColor(Color.TRANSPARENT);
		rod_name.setTextColor(Color.WHITE);
		wheel_name.setTextColor(Color.WHITE);
		line_name.setTextColor(Color.WHITE);
		bait_name.setTextColor(Color.WHITE);
		group_name.setTextColor(Color.WHITE);

		edit.setVisibility(View.VISIBLE);
		save.setVisibility(View.GONE);

	}

	private String getTime() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1 so January shows as 1; none of the numbers is
		// zero-padded.
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DATE);
		String dateTime = mYear + "年" + mMonth + "月" + mDay + "日";
		return dateTime;

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.t_back:
			finish();
			break;
		case R.id.view_save:
			// With which equal to 1, the database row is updated, and clear then drops the drafts
			// and raises isToolEdit before finishing.
			if (which == 1) {

				updateInfo();
				if (editor != null) {
					clear();
				}
				finish();

			} else if ("listView".equals(from)) {
				// On this path the edited texts go both to the database and to the draft keys,
				// which viewInfo prefers on a later view.
				if ("tooledit".equals(bun.get("mode")) || "edit".equals(bun.get("mode"))) {

					updateInfo();
					editor.putString("rod_name", rod_name.getText().toString());
					editor.putString("wheel_name", wheel_name.getText().toString());
					editor.putString("line_name", line_name.getText().toString());
					editor.putString("bait_name", bait_name.getText().toString());
					editor.putString("group_name", group_name.getText().toString());
					editor.putBoolean("isToolEdit", true);
					// In "edit" mode isToolEdit is reset to false before the final commit, so the
					// screen underneath stays open.
					if ("edit".equals(bun.get("mode"))) {
						editor.putBoolean("isToolEdit", false).commit();
					}

					editor.commit();
				}
				finish();
			} else {

				// New entry: only the preference drafts are written, and no database row is
				// touched.
				saveInfo();
				finish();
			}
			break;
		case R.id.view_edit:
			// The new instance gets the same record map and which, plus "tooledit" mode, so its
			// onCreate runs viewInfo and then editMode.
			Intent intent = new Intent(FishToolActivity.this, FishToolActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("info", map);
			b.putSerializable("map", bun.getSerializable("map"));
			b.putString("from", "listView");
			b.putString("mode", "tooledit");
			b.putInt("which", which);
			intent.putExtras(b);
			startActivity(intent);
			break;
		case R.id.return_btn:
			this.finish();
			break;
		}
	}

	/**
	 * Removes the "_name" draft keys. It also sets isToolEdit so the screen underneath closes.
	 */
	private void clear() {
		editor.remove("rod_name");
		editor.remove("wheel_name");
		editor.remove("line_name");
		editor.remove("bait_name");
		editor.remove("group_name");
		editor.putBoolean("isToolEdit", true).commit();
	}

	private void editMode() {
		edit.setVisibility(View.GONE);
		return_btn.setVisibility(View.GONE);
		back.setVisibility(View.VISIBLE);
		save.setVisibility(View.VISIBLE);

		rod_name.setFocusableInTouchMode(true);
		wheel_name.setFocusableInTouchMode(true);
		line_name.setFocusableInTouchMode(true);
		bait_name.setFocusableInTouchMode(true);
		group_name.setFocusableInTouchMode(true);

		rod_name.setBackgroundColor(Color.WHITE);
		rod_name.setTextColor(Color.BLACK);
		wheel_name.setBackgroundColor(Color.WHITE);
		line_name.setBackgroundColor(Color.WHITE);
		bait_name.setBackgroundColor(Color.WHITE);
		group_name.setBackgroundColor(Color.WHITE);
		wheel_name.setTextColor(Color.BLACK);
		line_name.setTextColor(Color.BLACK);
		bait_name.setTextColor(Color.BLACK);
		group_name.setTextColor(Color.BLACK);
	}

	private void updateInfo() {
		// map is assigned only in viewInfo, which onCreate runs on both save paths that reach this
		// method, so the id is present.
		DBDataHandler handler = new DBDataHandler(this, "Diary.db");
		SQLiteDatabase dabase = handler.getWritableDatabase();
		String sql = "update hunt set rod=?,wheel=?,line=?,bait=?,"
				+ "groups=? where id=?" ;
		// The values are bound as parameters in the order rod, wheel, line, bait, groups, id,
		// matching the placeholders.
		dabase.execSQL(sql, new Object[] { rod_name.getText().toString(), wheel_name.getText().toString(),
						line_name.getText().toString(), bait_name.getText().toString(), group_name.getText().toString(),
						map.get("id") });
		dabase.close();
	}

	/**
	 * The returned flag is always true, and the caller ignores it.
	 */
	private boolean saveInfo() {
		String rod = rod_name.getText().toString();
		String wheel = wheel_name.getText().toString();

		String bait = bait_name.getText().toString();
		String group = group_name.getText().toString();
		String line = line_name.getText().toString();

		editor.putString("rod_name", rod);
		editor.putString("wheel_name", wheel);
		editor.putString("line_name", line);
		editor.putString("bait_name", bait);
		editor.putString("group_name", group);
		editor.commit();
		flag = true;
		return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same rule as in DirectoryActivity: only the result for Back is forced to false, after
		// super has handled it.
		boolean handled = super.onKeyDown(keyCode, event);
		return keyCode != KeyEvent.KEYCODE_BACK && handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so a flag left true makes a newly opened screen
		// close at once; resetting it before finishing means each raise closes only one waiting
		// screen.
		if (sp.getBoolean("isToolEdit", false)) {
			editor.putBoolean("isToolEdit", false).commit();
			finish();
		}
	}

}
