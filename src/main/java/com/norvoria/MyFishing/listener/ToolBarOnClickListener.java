/*
 * Each click creates a fresh DiaryDrawLine with the stored context and hands it the clicked view;
 * no state is kept between clicks.
 */
package com.norvoria.MyFishing.listener;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.norvoria.MyFishing.operation.DiaryDrawLine;

public class ToolBarOnClickListener implements OnClickListener {
	
	static final String TAG = "TOOL";
	
	Context context;

	public ToolBarOnClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		DiaryDrawLine drawLine = new DiaryDrawLine(context);
		drawLine.choose(v);
	}





}
