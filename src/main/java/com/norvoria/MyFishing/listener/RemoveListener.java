/*
 * On long press, removes from DiaryCreateMainActivity.toolBar the view whose tag equals the
 * pressed view's tag. It returns true, so the press is consumed.
 */
package com.norvoria.MyFishing.listener;

import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;

import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;

public class RemoveListener implements OnLongClickListener {

	@Override
	public boolean onLongClick(View v) {
		Log.v("!!达到!", "!!not arrived");
		LinearLayout linearLayout = DiaryCreateMainActivity.toolBar;
		Object tag = v.getTag();
		linearLayout.removeView(linearLayout.findViewWithTag(tag));
		return true;
	}
}
