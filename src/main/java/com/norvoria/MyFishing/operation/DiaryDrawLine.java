package com.norvoria.MyFishing.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;

import java.util.ArrayList;

/**
 * 选中图层: marks one layer of the diary editor as the selected one. The layer is known by the
 * LayerInfor tag its toolbar entry and its canvas view share.
 */
public class DiaryDrawLine {

	private Context context;

	public DiaryDrawLine(Context context) {
		this.context = context;
	}

	/**
	 * Selects the layer of the given toolbar entry (or canvas view): its delete button shows and
	 * its canvas image gets a red frame; every other entry hides its delete button and every
	 * other layer shows its plain image again. The chosen canvas view becomes the application's
	 * selected view (used by up/down) and moves to the front of the activity's viewList (the
	 * entry the delete button drops).
	 */
	public void choose(View v) {
		if (v == null) {
			return;
		}
		Object tag = v.getTag();
		LinearLayout toolBar = DiaryCreateMainActivity.toolBar;
		FrameLayout layout = DiaryCreateMainActivity.layout;

		for (int i = 0; i < toolBar.getChildCount(); i++) {
			View entry = toolBar.getChildAt(i);
			// A null tag selects nothing, and every delete button hides.
			boolean selected = tag != null && tag.equals(entry.getTag());
			// The entry's first child is taken as its delete button; entries without children are
			// skipped.
			if (entry instanceof LinearLayout && ((LinearLayout) entry).getChildCount() > 0) {
				((LinearLayout) entry).getChildAt(0).setVisibility(
						selected ? View.VISIBLE : View.INVISIBLE);
			}
		}

		ImageView chosen = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (!(child instanceof ImageView)) {
				continue;
			}
			ImageView layer = (ImageView) child;
			boolean selected = tag != null && tag.equals(layer.getTag());
			if (selected) {
				chosen = layer;
			}
			// drawList holds each layer's plain image. Framing always starts from it, so choosing
			// again never stacks frames.
			Bitmap source = DiaryCreateMainActivity.drawList.get(layer.getTag());
			// A layer with no stored image keeps whatever it shows.
			if (source == null) {
				continue;
			}
			layer.setImageBitmap(selected ? frame(source) : source);
		}
		// If no canvas view carries the tag, the selection and viewList stay as they were, though
		// the buttons and images were already updated.
		if (chosen == null) {
			return;
		}

		ArrayList<View> selectedViews = FishingApplication.getInstance().getSelectedView();
		selectedViews.clear();
		selectedViews.add(chosen);
		// remove first, then add(0), so the view is listed once, at the front.
		DiaryCreateMainActivity.viewList.remove(chosen);
		DiaryCreateMainActivity.viewList.add(0, chosen);
	}

	/**
	 * The source image with a red frame 5 px around it, as TextDialog draws it for an edited
	 * text layer.
	 */
	private Bitmap frame(Bitmap source) {
		try {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			// 5 px margin on each side: 100x50 becomes 110x60, with the image in 5..105 by 5..55.
			Bitmap bitmap = Bitmap.createBitmap(source.getWidth() + 10,
					source.getHeight() + 10, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect rect = new Rect(5, 5, source.getWidth() + 5, source.getHeight() + 5);
			canvas.drawRect(rect, paint);
			// Drawn after the rect, so the image covers the inner half of the 2 px stroke.
			canvas.drawBitmap(source, null, rect, null);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return source;
	}
}
