/*
 * Full-width dialog with no title that shows a grid of categories from ImageViewAdapter mode 2;
 * tapping a cell records its position and outlines it. Confirm writes the matching entry of the
 * arry_names string array into FishSizeActivity's static fname text view, posts the position as an
 * empty message's what to the handler, and closes. Cancel posts a message whose obj is
 * "auto_back", then closes.
 */
package com.norvoria.MyFishing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.norvoria.MyFishing.activity.FishSizeActivity;
import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishingFree.R;

public class ClassifyChooseDilog extends Dialog implements View.OnClickListener {
	private GridView classify;
	private Button confirm;
	private Button cancel;
	private Context context;
	/**
	 * Starts at 0, so confirming without tapping a cell picks the first name.
	 */
	private int selectedPosition;
	private String[] names;
	private Handler mHandler;

	public ClassifyChooseDilog(Context context,Handler mHandler) {
		super(context);
		this.context = context;
		this.mHandler=mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this runs ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fishing_diary_classify);
	
		classify = (GridView) findViewById(R.id.classify);
	
		confirm = (Button) findViewById(R.id.confirm);
		cancel = (Button) findViewById(R.id.cancle);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		names = getContext().getResources().getStringArray(R.array.arry_names);
		
		classify.setAdapter(new ImageViewAdapter(getContext(), 2));

		// Set after the content so the dialog spans the display's full pixel width, for example
		// 1080 on a 1080-pixel-wide screen.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = context.getResources().getDisplayMetrics().widthPixels;
		getWindow().setAttributes(lp);
		
		classify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				// Only visible children are walked; matching tag strings single out the tapped
				// cell for the border, and every other child has its background cleared.
				for (int i = 0; i < classify.getChildCount(); i++) {
					if (view.getTag().toString()
							.equals(classify.getChildAt(i).getTag().toString())) {
						view.setBackgroundResource(R.drawable.bg_border);
					} else
						classify.getChildAt(i).setBackgroundResource(0);
				}
			}
		});
	}

	/**
	 * Back returns false, while every other key is reported as super reported it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return handled;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			Message msg=new Message();
			msg.obj="auto_back";
			mHandler.sendMessage(msg);
			dismiss();
			break;
		case R.id.confirm:
			TextView fname=FishSizeActivity.fname;
			// Positions above 3 match no case, so nothing is written and the dialog stays open.
			switch (selectedPosition) {
			case 0:
				fname.setText(names[0]);
				
				if (mHandler != null) {
					mHandler.sendEmptyMessage(selectedPosition);
				}
				this.dismiss();
				break;
			case 1:
				fname.setText(names[1]);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(selectedPosition);
				}
				this.dismiss();
				break;
			case 2:
				fname.setText(names[2]);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(selectedPosition);
				}
				this.dismiss();
				break;
			case 3:
				fname.setText(names[3]);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(selectedPosition);
				}
				this.dismiss();
				break;

			}
			
			break;
		}
	}
}
