/*
 * Shows a catalog of dates, each holding sponsor entries, in an expandable list whose groups stay
 * open, and lets the user filter entries by text and open an entry's URL. onCreate parses the
 * catalog on a worker thread into catalogList and then signals mHandler, which hands the list to
 * the adapter on the main thread. Typing rebuilds a filtered deep copy in onTextChanged, while
 * afterTextChanged swaps the box icons and restores the full catalog once the box is empty. Until
 * loading finishes catalogList is null, and the handler and both filtering callbacks do nothing.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.norvoria.MyFishing.infor.DateInfor;
import com.norvoria.MyFishing.infor.SponsorInfor;
import com.norvoria.MyFishing.utils.ExpandableListAdapter;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

public class DirectoryActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, AbsListView.OnScrollListener, TextWatcher, View.OnTouchListener {

	private Button btnBack;
	private EditText search;
	private ExpandableListView listView;
	private ExpandableListAdapter adapter;
	private ArrayList<DateInfor> catalogList;
	private Drawable closeDra, searchDra;

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * it uses that thread's looper and the worker's message is handled where views may be touched.
	 * If parsing left catalogList null, the list simply stays empty.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (catalogList != null) {
				adapter.setList(catalogList);
				// Groups are expanded after every new list because group clicks are consumed, so
				// the user has no way to open a group by hand.
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
				return true;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		closeDra = getResources().getDrawable(R.drawable.close_ico);
		searchDra = getResources().getDrawable(R.drawable.search);
		
		btnBack = (Button) this.findViewById(R.id.directory_back);
		// The back button gets the other background only when the launcher passed "list" under the
		// extra "where".
		if("list".equals(this.getIntent().getStringExtra("where"))){
			btnBack.setBackgroundResource(R.drawable.subinformation_back);
		}
		btnBack.setOnClickListener(this);
		search = (EditText) this.findViewById(R.id.directory_search);
		search.addTextChangedListener(this);
		search.setOnTouchListener(this);
		listView = (ExpandableListView) this.findViewById(R.id.directory_listview);
		adapter = new ExpandableListAdapter(this, 1);
		listView.setGroupIndicator(null);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		listView.setOnScrollListener(this);
		// The handler is given to the parser first, and the message is sent only after catalogList
		// is assigned, so handleMessage always sees the finished result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				XMLParser.setHandler(mHandler);
				catalogList = XMLParser.parseCatalog();
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.directory_back:
			this.finish();
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child is cast to SponsorInfor; an empty or null URL is ignored, and any other URL is
		// opened with ACTION_VIEW by whatever app handles it.
		String url = ((SponsorInfor) adapter.getChild(groupPosition, childPosition)).getURL();
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Consuming every group click stops groups from collapsing, which keeps the
		// always-expanded layout.
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			// If nothing has focus, getCurrentFocus returns null and the resulting exception is
			// caught and logged, leaving the keyboard as it is.
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(),  
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			if (catalogList != null) {
				// Matching is case-insensitive because both query and entry text are lowercased,
				// so "BAIT" matches an entry "Lake bait shop".
				String text = search.getText().toString().toLowerCase();
				// Filtering works on deep copies so catalogList stays intact; afterTextChanged
				// needs it to restore the full list when the box is cleared.
				ArrayList<DateInfor> dateListCopy = new ArrayList<DateInfor>();
				for (DateInfor dateInfor : catalogList) {
					DateInfor dateCopy = new DateInfor();
					dateCopy.setDate(dateInfor.getDate());
					ArrayList<SponsorInfor> sponsorListCopy = new ArrayList<SponsorInfor>();
					// A date with a null or empty sponsor list still gets an empty list, so it is
					// dropped below instead of shown.
					if (dateInfor.getSponsorList() != null && dateInfor.getSponsorList().size() > 0) {
						for (SponsorInfor sponsorInfor : dateInfor.getSponsorList()) {
							sponsorListCopy.add(sponsorInfor.deepCopy());
						}
					}
					dateCopy.setSponsorList(sponsorListCopy);
					dateListCopy.add(dateCopy);
				}
				// Removals are gathered in a separate pass, one list per date at the same index as
				// dateListCopy, because removing from a list during its for-each loop would throw
				// ConcurrentModificationException.
				ArrayList<ArrayList<SponsorInfor>> removeList = new ArrayList<ArrayList<SponsorInfor>>();
				for (DateInfor dateInfor : dateListCopy) {
					ArrayList<SponsorInfor> removeSponsorList = new ArrayList<SponsorInfor>();
					if (dateInfor.getSponsorList() != null && dateInfor.getSponsorList().size() > 0) {
						for (SponsorInfor sponsorInfor : dateInfor.getSponsorList()) {
							// 不带赞助商的防空
							if (TextUtils.isEmpty(sponsorInfor.getText())) {
								removeSponsorList.add(sponsorInfor);
								continue;
							}

							// An empty query is contained in every string, so it keeps every entry
							// that has text.
							if (!sponsorInfor.getText().toLowerCase().contains(text)) {
								removeSponsorList.add(sponsorInfor);
							}
						}
					}
					removeList.add(removeSponsorList);
				}

				// Empty dates are removed only after the index loop, so index i keeps pairing
				// removeList with dateListCopy while it runs.
				ArrayList<DateInfor> removeList2 = new ArrayList<DateInfor>();
				int i = 0;
				for (i = 0; i < removeList.size(); i++) {
					for (SponsorInfor sponsorInfor : removeList.get(i)) {
						dateListCopy.get(i).getSponsorList().remove(sponsorInfor);
					}
					if (dateListCopy.get(i).getSponsorList().size() == 0) {
						removeList2.add(dateListCopy.get(i));
					}
				}
				for (DateInfor dateInfo : removeList2) {
					dateListCopy.remove(dateInfo);
				}
				adapter.setList(dateListCopy);
				for (i = 0; i < adapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (catalogList != null) {
			// This runs after onTextChanged, so an empty box replaces the filtered result with the
			// original catalog and shows only the search icon; any other text adds the clear icon
			// on the right.
			if (TextUtils.isEmpty(s)) {
				search.setCompoundDrawablesWithIntrinsicBounds(searchDra, null, null, null);
				adapter.setList(catalogList);
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
			} else {
				search.setCompoundDrawablesWithIntrinsicBounds(searchDra, null, closeDra, null);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			int curX = (int) event.getX();
			// A release within the rightmost 38 pixels counts as a tap on the clear icon: for a
			// box 400 pixels wide, x must exceed 362.
			if (curX > v.getWidth() - 38 && !TextUtils.isEmpty(search.getText())) {
				search.setText("");
				// The release is forwarded while the input type is TYPE_NULL and the saved type is
				// restored afterwards; returning true keeps the box from handling the same release
				// a second time.
				int cacheInputType = search.getInputType();
				search.setInputType(InputType.TYPE_NULL);
				search.onTouchEvent(event);
				search.setInputType(cacheInputType);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		// super runs first, so Back still gets its default handling. Back is then reported as
		// unhandled and every other key as super reported it, so volume keys still work.
		return keyCode != KeyEvent.KEYCODE_BACK && handled;
	}
}
