package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.norvoria.MyFishing.PConstant;
import com.norvoria.MyFishing.infor.ContentInfor;
import com.norvoria.MyFishing.infor.DateInfor;
import com.norvoria.MyFishing.utils.ExpandableListAdapter;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

/**
 * Information screen: the fishing, sea, river and market lists, one at a time as chosen by the
 * buttons on top, each as always-expanded date groups; a tap on an item opens its URL.
 */
public class InformationActivity extends Activity implements View.OnClickListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * The order must match tabs and the indices passed to show: 0 fishing, 1 sea, 2 river, 3
	 * market.
	 */
	private static final String[] PATHS = { PConstant.URL_FISHING, PConstant.URL_SEA, PConstant.URL_RIVER,
			PConstant.URL_MARKET };

	private Button[] tabs;
	private ExpandableListView listView;
	private ExpandableListAdapter adapter;
	/** Index into PATHS of the list shown. */
	private int current = -1;

	/**
	 * Gets a loaded list as obj with its index as arg1; a list that comes in after another one was
	 * chosen is dropped.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// For example, sea (1) is requested and then river (2) is chosen: when the sea list
			// arrives with arg1 1, it is ignored.
			if (msg.arg1 == current) {
				adapter.setList((ArrayList<DateInfor>) msg.obj);
				// Every group is opened after each load, and onGroupClick then keeps it from
				// collapsing.
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information);

		findViewById(R.id.information_back).setOnClickListener(this);
		tabs = new Button[] { (Button) findViewById(R.id.information_fishing),
				(Button) findViewById(R.id.information_sea), (Button) findViewById(R.id.information_river),
				(Button) findViewById(R.id.information_market) };
		for (Button tab : tabs) {
			tab.setOnClickListener(this);
		}
		listView = (ExpandableListView) findViewById(R.id.information_listview);
		adapter = new ExpandableListAdapter(this, 0);
		listView.setGroupIndicator(null);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		show(0);
	}

	/**
	 * Marks the chosen button (disabled while its list is shown), empties the list and loads the
	 * chosen one off the main thread.
	 */
	private void show(final int index) {
		current = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setEnabled(i != index);
		}
		// The old list is cleared at once, so the previous tab's items do not show while the new
		// list loads.
		adapter.setList(null);
		adapter.notifyDataSetChanged();
		// Loading and parsing run off the main thread. The index goes along in arg1 so the handler
		// can tell a stale list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<DateInfor> list = XMLParser.parseInformation(PATHS[index]);
				mHandler.obtainMessage(0, index, 0, list).sendToTarget();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_back:
			finish();
			break;
		case R.id.information_fishing:
			show(0);
			break;
		case R.id.information_sea:
			show(1);
			break;
		case R.id.information_river:
			show(2);
			break;
		case R.id.information_market:
			show(3);
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String url = ((ContentInfor) adapter.getChild(groupPosition, childPosition)).getURL();
		// An item without a URL does nothing on tap, but the click is still consumed.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Groups stay expanded.
		return true;
	}
}
