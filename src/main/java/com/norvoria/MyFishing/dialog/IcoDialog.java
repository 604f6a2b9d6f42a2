/*
 * Picker dialog for stickers on the diary page being built. It shows a grid from ImageViewAdapter
 * mode 0 and remembers the tapped position. On confirm it scales the matching thumbnail to 100 by
 * 100 pixels and adds it as an image with a touch listener to DiaryCreateMainActivity's static
 * layout. It also adds a toolbar entry for the sticker and records the bitmap in the static
 * drawList. The image, its toolbar icon, a hidden delete button and their wrapper all share one
 * LayerInfor tag, which ties them together for the listeners.
 */
package com.norvoria.MyFishing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishing.listener.MulitPointTouchListener;
import com.norvoria.MyFishing.listener.ToolBarOnClickListener;
import com.norvoria.MyFishing.listener.TouchDListener;
import com.norvoria.MyFishing.operation.DiaryDrawLine;
import com.norvoria.MyFishingFree.R;

public class IcoDialog extends Dialog implements View.OnClickListener {

	private GridView ico;
	private Button cancle;
	private Button confirm;
	/**
	 * Each name becomes the layer's image path; position p indexes both this array and
	 * ImageViewAdapter.mThumbIds.
	 */
	private String[] icons = { "icon_1", "icon_2", "icon_3", "icon_4",
			"icon_5", "icon_6", "icon_7", "icon_8" };
	private int p;
	private static String ICON = "icon";
	private float scale;

	public IcoDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fishing_diary_expression);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Multiplying by scaledDensity converts the sizes used on confirm into pixels.
		scale = dm.scaledDensity;
		
		ico = (GridView) findViewById(R.id.icoView);
		cancle = (Button) findViewById(R.id.cancle);
		confirm = (Button) findViewById(R.id.confirm);
		cancle.setOnClickListener(this);
		confirm.setOnClickListener(this);
		
		

		ico.setAdapter(new ImageViewAdapter(getContext(), 0));

		ico.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same highlight pass as the other pickers: the tapped cell gets the border and
				// every other visible child has its background cleared.
				p = position;
				for (int i = 0; i < ico.getChildCount(); i++) {
					if (view.getTag().toString()
							.equals(ico.getChildAt(i).getTag().toString())) {
						view.setBackgroundResource(R.drawable.bg_border);
					} else
						ico.getChildAt(i).setBackgroundResource(0);
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			this.dismiss();
			break;
		case R.id.confirm:
			// p stays 0 until a cell is tapped, so confirming at once adds the first icon.
			int id = ImageViewAdapter.mThumbIds[p];

			ImageView img = new ImageView(getContext());
			// This local ico shadows the grid field for the rest of the branch.
			ImageView ico = new ImageView(getContext());
			ImageButton btn = new ImageButton(getContext());
			LinearLayout lin = new LinearLayout(getContext());
			
			BitmapDrawable bd = (BitmapDrawable) getContext().getResources().getDrawable(id);
			Bitmap bitmap = bd.getBitmap();
	
			// If scaling throws an exception or error, it is printed and the unscaled bitmap is
			// used instead.
			try {
				bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error ee) {
				ee.printStackTrace();
			}
			
			img.setImageBitmap(bitmap);
			img.setOnTouchListener(new MulitPointTouchListener(getContext(),img));
			ico.setImageDrawable(getContext().getResources().getDrawable(R.drawable.little_ico_right));
			btn.setBackgroundResource(R.drawable.pp_delete);
			btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			btn.setOnClickListener(new TouchDListener(getContext()));
			
			// The shared counter is bumped first so this layer receives the next index.
			DiaryCreateMainActivity.tag++;
			String filename = icons[p];
			LayerInfor layer = new LayerInfor();
			layer.setImagePath(filename);
			layer.setType(ICON);
			layer.setIndex(DiaryCreateMainActivity.tag);
			img.setTag(layer);
			ico.setTag(layer);
			btn.setTag(layer);
			lin.setTag(layer);
			
			// With scaledDensity 2.0 the delete button becomes 40 by 40 pixels and the toolbar
			// icon 80 by 90.
			int btn_width = (int) (20*scale);
			int lin_width = (int) (40*scale);
			int lin_height = (int) (45 * scale);
			btn.setLayoutParams(new ViewGroup.LayoutParams(btn_width, btn_width));
			ico.setLayoutParams(new ViewGroup.LayoutParams(lin_width, lin_height));
			
			lin.addView(btn);
			lin.addView(ico);
			btn.setVisibility(View.INVISIBLE);	
			lin.setOnClickListener(new ToolBarOnClickListener(getContext()));
			
			// MATRIX scaling draws the image through its matrix instead of fitting it to the view.
			img.setScaleType(ImageView.ScaleType.MATRIX);
			
			DiaryCreateMainActivity.layout.addView(img);
			// Index 0 puts the newest layer at the front of the toolbar.
			DiaryCreateMainActivity.toolBar.addView(lin, 0);
			DiaryCreateMainActivity.drawList.put(layer, bitmap);
			new DiaryDrawLine(getContext()).choose(lin);
			this.dismiss();
			break;
		}

	}

}
