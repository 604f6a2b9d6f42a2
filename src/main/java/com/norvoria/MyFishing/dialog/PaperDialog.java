/*
 * Dialog for choosing the background of the diary page. Its grid comes from ImageViewAdapter mode
 * 1 and fills half the screen height. A tap stores the position in p, passes it to the adapter and
 * outlines the tapped cell. Confirm applies the choice to DiaryCreateMainActivity's static layout,
 * which onCreate captures: position 0 paints it white, and any other position sets the drawable
 * from arry and stores the matching paperName entry as the layout's tag.
 */
package com.norvoria.MyFishing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishingFree.R;

public class PaperDialog extends Dialog implements View.OnClickListener {
	private GridView bgChoose;
	private FrameLayout layout;
	private Button cancel;
	private Button confirm;
	private ImageViewAdapter imageViewAdapter;
	private int p;
	private int height;

	/**
	 * Indexed the same way as paperName; slot 0 holds 0 rather than a drawable and is applied as
	 * plain white.
	 */
	Integer[] arry = { 0, R.drawable.wallpaper_2_big,
			R.drawable.wallpaper_3_big, R.drawable.wallpaper_4_big,
			R.drawable.wallpaper_5_big, R.drawable.wallpaper_6_big,
			R.drawable.wallpaper_7_big, R.drawable.wallpaper_8_big,
			R.drawable.wallpaper_9_big, R.drawable.wallpaper_10_big,
			R.drawable.wallpaper_11_big, R.drawable.wallpaper_12_big,
			R.drawable.wallpaper_13_big, R.drawable.wallpaper_14_big,
			R.drawable.wallpaper_15_big, R.drawable.wallpaper_16_big,
			R.drawable.wallpaper_17_big, R.drawable.wallpaper_18_big,
			R.drawable.wallpaper_19_big, R.drawable.wallpaper_20_big,
			R.drawable.wallpaper_21_big, R.drawable.wallpaper_22_big,
			R.drawable.wallpaper_23_big, R.drawable.wallpaper_24_big,
			R.drawable.wallpaper_25_big, R.drawable.wallpaper_26_big,
			R.drawable.wallpaper_27_big, R.drawable.wallpaper_28_big };

	/**
	 * Each name has to sit at the same index as its drawable in arry, because confirm reads both
	 * with p.
	 */
	String paperName[] = { "0", "wallpaper_2_big", "wallpaper_3_big",
			"wallpaper_4_big", "wallpaper_5_big", "wallpaper_6_big",
			"wallpaper_7_big", "wallpaper_8_big", "wallpaper_9_big",
			"wallpaper_10_big", "wallpaper_11_big", "wallpaper_12_big",
			"wallpaper_13_big", "wallpaper_14_big", "wallpaper_15_big",
			"wallpaper_16_big", "wallpaper_17_big", "wallpaper_18_big",
			"wallpaper_19_big", "wallpaper_20_big", "wallpaper_21_big",
			"wallpaper_22_big", "wallpaper_23_big", "wallpaper_24_big",
			"wallpaper_25_big", "wallpaper_26_big", "wallpaper_27_big",
			"wallpaper_28_big" };

	public PaperDialog(Context context) {
		super(context);
		// Half the screen height, for example 960 on a 1920-pixel-tall display, later used as the
		// content height.
		height = context.getResources().getDisplayMetrics().heightPixels / 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// Read once here, so a later change to the activity's static field does not reach this
		// dialog.
		layout =  DiaryCreateMainActivity.layout;
		RelativeLayout root = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_fishing_diary_bg, null);
		this.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		bgChoose = (GridView) findViewById(R.id.colorView);

		imageViewAdapter = new ImageViewAdapter(getContext(), 1);
		bgChoose.setAdapter(imageViewAdapter);

		cancel = (Button) findViewById(R.id.cancle);
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);

		bgChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				p = position;
				imageViewAdapter.setWallpaperSelectedIndex(p);

				// getCount covers every item, but getChildAt returns only visible children, so the
				// null check skips the rest.
				for (int i = 0; i < bgChoose.getCount(); i++) {
					if (bgChoose.getChildAt(i) != null)
						bgChoose.getChildAt(i).setBackgroundResource(0);
				}
				view.setBackgroundResource(R.drawable.bg_border);
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			this.dismiss();
			break;
		case R.id.confirm:
			// p starts at 0, so confirming without a tap turns the page white; this branch leaves
			// the layout's tag as it was.
			if (p==0)
				layout.setBackgroundColor(Color.WHITE);
			else	
			{
			layout.setBackgroundDrawable(getContext().getResources().getDrawable(arry[p]));
			layout.setTag(paperName[p]);
			}
				this.dismiss();
			break;
		}

	}
}
