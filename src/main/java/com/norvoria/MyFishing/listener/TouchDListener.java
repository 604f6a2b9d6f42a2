/*
 * Deletes a drawing entry when its control is clicked: it removes the tag from drawList, drops
 * viewList's first element, and removes the views with that tag from the toolbar and the canvas
 * layout.
 */
package com.norvoria.MyFishing.listener;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.operation.DiaryDrawLine;

public class TouchDListener implements OnClickListener {
	Context context;
	public TouchDListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		FrameLayout insLayout = DiaryCreateMainActivity.layout;
		LinearLayout insToolBar = DiaryCreateMainActivity.toolBar;
		Object tag = v.getTag();
		DiaryCreateMainActivity.drawList.remove(tag);
		
		// Always removes index 0, whichever view was clicked; viewList must not be empty here.
		DiaryCreateMainActivity.viewList.remove(0);
		
		insToolBar.removeView(insToolBar.findViewWithTag(tag));
		insLayout.removeView(insLayout.findViewWithTag(tag));
		// If the canvas still holds views, the toolbar child at the last drawList position is
		// selected again through a new DiaryDrawLine.
		if(insLayout.getChildCount() > 0) {
			DiaryDrawLine drawLine = new DiaryDrawLine(context);
			drawLine.choose(insToolBar.getChildAt(DiaryCreateMainActivity.drawList.size() - 1));
		}
	}
}
