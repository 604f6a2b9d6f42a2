package com.norvoria.MyFishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvoria.MyFishingFree.R;

/**
 * Column of paint colour swatches for the hand drawing tool.
 */
public class ToolViewAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Same order as the colour list of DiaryCreateMainActivity: #000000, #FF0000, #F500C4,
	 * #9600F5, #3A00F5, #0079F5, #00F2F5, #00E11A, #BAFF00, #FFC600.
	 */
	public static Integer[] mThumbIds = { R.drawable.paint_black,
			R.drawable.paint_red, R.drawable.paint_pink,
			R.drawable.paint_purple, R.drawable.paint_blue,
			R.drawable.paint_azure, R.drawable.paint_cyan,
			R.drawable.paint_green, R.drawable.paint_lime,
			R.drawable.paint_amber };

	public ToolViewAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		// Returns the drawable id, not the colour.
		return mThumbIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Size and scale type are set only on new views; recycled views keep theirs.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			// Square cells as wide as the column (a seventh of the screen) less 10 scaled units.
			int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			float density = mContext.getResources().getDisplayMetrics().scaledDensity;
			// For example, 1080 px wide at scaled density 3: 1080 / 7 = 154 (integer division),
			// minus 30, gives 124 px.
			int w = (int) (screenWidth / 7 - 10 * density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(w, w));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView = (ImageView) convertView;
		}
		// The position is also the index into mThumbIds and into the matching colour list.
		imageView.setTag(position);
		imageView.setImageResource(mThumbIds[position]);
		return imageView;
	}
}
