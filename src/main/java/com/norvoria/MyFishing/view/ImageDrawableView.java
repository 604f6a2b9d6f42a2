package com.norvoria.MyFishing.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvoria.MyFishingFree.R;

/**
 * 地图图标
 * 
 */

@SuppressLint("DrawAllocation")
public class ImageDrawableView extends LinearLayout {
	ImageView iv = null;
	TextView tv = null;

	public int width = 200, height = 100;

	Context context;

	/**
	 * 构造初始化view
	 * 
	 * @param context
	 * @param text
	 */
	public ImageDrawableView(Context context, String text) {
		super(context);
		this.context = context;

		setOrientation(LinearLayout.VERTICAL);

		tv = new TextView(context);
		tv.setText(text);
		iv = new ImageView(context);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.icon_markf));
		iv.setBackgroundColor(Color.TRANSPARENT);
		tv.setBackgroundColor(Color.DKGRAY);
		tv.setTextColor(Color.LTGRAY | Color.WHITE);
		tv.setSingleLine(false);
		tv.setMaxEms(10);
	

		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(tv.getTextSize());
		// The text box is as wide as the unwrapped text needs, rounded up to whole pixels, so the
		// layout holds one line unless the text contains line breaks.
		width = (int) Math.ceil(StaticLayout.getDesiredWidth(text, textPaint));
		StaticLayout sl = new StaticLayout(text, textPaint, width,
				Layout.Alignment.ALIGN_CENTER, 1.0F, 10.0F, false);
		float dpi = context.getResources().getDisplayMetrics().scaledDensity;
		//将图片高度算上
		
		height = (int) ((sl.getHeight())+(60f*dpi));
		addView(tv, new LayoutParams(width, sl.getHeight()));
		addView(iv, new LayoutParams((int)(60f*dpi), (int)(60f*dpi)));
		
	

		
	}
}
