/*
 * Lets the user type text, choose one of ten colours and a size, then renders the text into a
 * bitmap that is either added as a new movable layer in the diary editor or replaces an existing
 * text layer. onCreate builds the views and, when a layer tag is given, restores its text, colour
 * and size from DiaryCreateMainActivity.map. onClick steps the size and, on confirm, calls
 * stringToBitmap, writes the PNG to the app files directory and updates the activity's static
 * layout, toolBar, map and drawList. The last rendered bitmap and confirmed text stay in the
 * static fields can and contents.
 */
package com.norvoria.MyFishing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishing.infor.LayerInfor;
import com.norvoria.MyFishing.listener.MulitPointTouchListener;
import com.norvoria.MyFishing.listener.ToolBarOnClickListener;
import com.norvoria.MyFishing.listener.TouchDListener;
import com.norvoria.MyFishing.operation.DiaryDrawLine;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;

public class TextDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private LayerInfor lTag;
	/**
	 * Last rendered text bitmap; it is assigned inside the confirm condition and then shared
	 * through drawList and the layer's ImageView.
	 */
	public static Bitmap can;
	private GridView colorChoose;
	private ImageButton previous, next;
	/**
	 * Reset to empty by both constructors, and set to the confirmed text only when a bitmap was
	 * produced.
	 */
	public static String contents = "";
	/**
	 * Scaled density, used to turn fixed sizes into pixels; with scale 2.0 the delete button is
	 * (int)(20*2.0*0.8) = 32 px square.
	 */
	private float scale;
	private DisplayMetrics dm;
	/**
	 * A grid position indexes this array directly, and a reopened layer's stored colour is matched
	 * back against it to reselect its cell.
	 */
	private String color[] = { "#000000", "#620900", "#FF0000", "#FF8400",
			"#FCFF00", "#0A8A2B", "#008AE0", "#005AFF", "#023AA1", "#42059D" };
	/**
	 * textColor 0 means no colour has been picked yet, which stringToBitmap turns into black; the
	 * size TextView, not fontSize, is what the other methods read.
	 */
	private int fontSize = 0, textColor = 0;
	private TextView size;
	private EditText content;
	private Button confirm, cancle;
	/**
	 * Only the value 11 takes the edit path on confirm; any other value adds a new layer.
	 */
	private int FLAG = 0;
	private final static String FONT = "font";

	public TextDialog(Context context, LayerInfor tag, int flag) {
		super(context);
		mContext = context;
		lTag = tag;
		FLAG = flag;
		contents = "";
	}

	public TextDialog(Context context) {
		super(context);
		mContext = context;
		contents = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, so these calls come before
		// the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fishing_diary_font);
		dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		scale = dm.scaledDensity;
		colorChoose = (GridView) findViewById(R.id.colorView);
		previous = (ImageButton) findViewById(R.id.previous);
		next = (ImageButton) findViewById(R.id.next);
		size = (TextView) findViewById(R.id.size);
		content = (EditText) findViewById(R.id.content);
		confirm = (Button) findViewById(R.id.confirm);
		cancle = (Button) findViewById(R.id.cancle);
		ImageViewAdapter adapter = new ImageViewAdapter(getContext(), 3);
		// Editing needs a map entry for lTag whose last two comma-separated parts parse as
		// integers.
		if (lTag != null) {
			// The stored entry is "text,color,size"; it is split at its last two commas only, so a
			// comma typed into the text stays in str[0].
			String[] str = DiaryCreateMainActivity.map.get(lTag).split(",(?=[^,]*(,[^,]*)?$)");
			content.setText(str[0]);
			textColor = Integer.parseInt(str[1]);
			content.setTextColor(textColor);
			content.setTextSize(Integer.parseInt(str[2]));
			size.setText(str[2]);
			// If the stored colour matches none of the ten entries, no index is set here.
			for (int i = 0; i < color.length; i++) {
				if (Color.parseColor(color[i]) == textColor) {
					adapter.setColorSelectedIndex(i);
					break;
				}
			}
		} else {
			// New layers start at size 17, which is what the size buttons step from.
			size.setText("17");
			content.setTextSize(17);
			adapter.setColorSelectedIndex(0);
		}
		previous.setOnClickListener(TextDialog.this);
		next.setOnClickListener(TextDialog.this);
		confirm.setOnClickListener(TextDialog.this);
		cancle.setOnClickListener(TextDialog.this);
		colorChoose.setAdapter(adapter);
		colorChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Gives the clicked cell the border background and clears all other visible cells,
				// matching them by tag string.
				for (int index = 0; index < colorChoose.getChildCount(); index++) {
					if (view.getTag().toString()
							.equals(colorChoose.getChildAt(index).getTag().toString())) {
						view.setBackgroundResource(R.drawable.bg_border);
					} else {
						colorChoose.getChildAt(index).setBackgroundResource(
								0);
					}
				}
				int color = new Color().parseColor(TextDialog.this.color[position]);
				textColor = color;
				content.setTextColor(textColor);
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			// Sizes move in steps of 2 between 11 and 35; from 17, three presses give 11, and a
			// further press disables this button until next re-enables it.
			if (Integer.parseInt(size.getText().toString()) > 11) {
				fontSize = Integer.parseInt(size.getText().toString()) - 2;
				size.setText(fontSize + "");
				if (Integer.parseInt(size.getText().toString()) <= 35) {
					next.setClickable(true);
				}
				content.setTextSize(fontSize);
			} else {
				previous.setClickable(false);
			}
			break;
		case R.id.next:
			// From 17, nine presses reach 35 (17 + 2*9); the next press only disables this button.
			if (Integer.parseInt(size.getText().toString()) < 35) {
				fontSize = Integer.parseInt(size.getText().toString()) + 2;
				size.setText(fontSize + "");
				if (Integer.parseInt(size.getText().toString()) > 11) {
					previous.setClickable(true);
				}
				content.setTextSize(fontSize);
			} else {
				next.setClickable(false);
			}
			break;
		case R.id.confirm:
			// Empty text, or text whose bitmap cannot be made, adds nothing, but the keyboard is
			// still hidden and the dialog closed.
			if (!TextUtils.isEmpty(content.getText().toString())
					&& (can = stringToBitmap(content.getText().toString())) != null) {
				// The condition has already stored the rendered bitmap in can.
				contents = content.getText().toString();
				String path = getContext().getFilesDir() + File.separator
						+ System.currentTimeMillis();
				// A failed write is only logged; the layer still records this path.
				try {
					FileOutputStream fos = new FileOutputStream(path);
					can.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ImageView iv = new ImageView(getContext());
				ImageButton ib = new ImageButton(getContext());
				ImageView tv = new ImageView(getContext());
				LinearLayout lin = new LinearLayout(getContext());
				// 11: edit the existing text layer instead of adding a new one
				if (FLAG == 11) {
					// The existing layer is found by its tag, and that same LayerInfor object is
					// updated in place, so it stays the key in map and drawList.
					iv = (ImageView) DiaryCreateMainActivity.layout
							.findViewWithTag(lTag);
					LayerInfor tag = (LayerInfor) iv.getTag();
					tag.setType(FONT);
					tag.setFontColor(textColor + "");
					tag.setFontSize(size.getText().toString());
					tag.setText(contents);
					tag.setImagePath(path);
					iv.setImageBitmap(can);
					// drawLine wraps the new bitmap in the red selection border and puts the view
					// first in the selected list.
					drawLine(iv);
					DiaryCreateMainActivity.drawList.put(lTag, can);
					// Rewritten in the "text,color,size" form that onCreate splits when the layer
					// is edited again.
					DiaryCreateMainActivity.map.put(lTag, content.getText()
							.toString()
							+ "," + textColor + "," + size.getText().toString());
				} else {
					DiaryCreateMainActivity.tag += 1;
					LayerInfor tag = new LayerInfor();
					tag.setType(FONT);
					tag.setFontColor(textColor + "");
					tag.setFontSize(size.getText().toString());
					tag.setText(contents);
					tag.setImagePath(path);
					// One LayerInfor tags all four views, so the canvas image and its toolbar
					// entry can be found from each other.
					iv.setTag(tag);
					tv.setTag(tag);
					ib.setTag(tag);
					lin.setTag(tag);
					DiaryCreateMainActivity.map.put(tag, content.getText()
							.toString()
							+ "," + textColor + "," + size.getText().toString());
					iv.setScaleType(ImageView.ScaleType.MATRIX);
					iv.setImageBitmap(can);
					tv.setImageDrawable(getContext().getResources().getDrawable(
							R.drawable.text_color_right));
					ib.setBackgroundResource(R.drawable.pp_delete);
					tv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					int width_delete = (int) (20 * scale * 0.8);
					int width_choose = (int) (40 * scale * 0.8);
					int height_choose = (int) (45 * scale * 0.8);
					ib.setLayoutParams(new ViewGroup.LayoutParams(width_delete,
							width_delete));
					lin.addView(ib);
					tv.setLayoutParams(new ViewGroup.LayoutParams(
							width_choose, height_choose));
					lin.addView(tv);
					iv.setOnTouchListener(new MulitPointTouchListener(mContext,
							iv));
					lin.setOnClickListener(new ToolBarOnClickListener(
							getContext()));
					ib.setOnClickListener(new TouchDListener(getContext()));
					// The delete button starts hidden.
					ib.setVisibility(View.INVISIBLE);
					DiaryCreateMainActivity.layout.addView(iv);
					// Index 0 places the newest layer first in the toolbar.
					DiaryCreateMainActivity.toolBar.addView(lin, 0);
					DiaryCreateMainActivity.drawList.put(tag, can);
					new DiaryDrawLine(getContext()).choose(lin);
				}
			}
			hideSoftInputKeyboard();
			// Both buttons hide the keyboard before closing, so it does not stay open over the
			// editor.
			cancel();
			break;
		case R.id.cancle:
			hideSoftInputKeyboard();
			cancel();
			break;
		default:
			break;
		}
	}

	public Bitmap stringToBitmap(String string) {
		TextPaint textPaint = new TextPaint();
		// Renders at twice the shown size: a shown 17 gives a 34 px paint size.
		textPaint.setTextSize(Integer.parseInt(size.getText().toString()) * 2);
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor == 0 ? Color.BLACK : textColor);
		// Writes the resolved colour back, so a layer with no picked colour is stored as
		// Color.BLACK (-16777216), not 0.
		textColor = textPaint.getColor();
		// The width is measured from the EditText's text, not from the argument. Text wider than
		// the screen wraps at screen width minus 60*scale; for example, 1080 px with scale 3 gives
		// 900 px.
		int maxWidth = (int) StaticLayout.getDesiredWidth(
				content.getText().toString(), textPaint);
		if (maxWidth > dm.widthPixels) {
			maxWidth = (int) (dm.widthPixels - 60 * scale);
		}
		StaticLayout layout = new StaticLayout(string, textPaint, maxWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		Bitmap bitmap = null;
		try {
			// Any Exception or Error here, such as running out of memory for a large bitmap, is
			// logged and null is returned, and confirm then adds nothing.
			bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			layout.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void hideSoftInputKeyboard() {
		try {
			// Uses the EditText's window token; failures are only logged.
			if (mContext != null) {
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The source bitmap is drawn unscaled into a canvas 10 px larger each way, inside a 2 px red
	 * rectangle inset by 5 px; for example, 200x80 becomes 210x90.
	 */
	private void drawLine(ImageView iv) {
		try {
			// Runs before the drawing, so the view stays in the selected list even if the border
			// fails.
			FishingApplication.getInstance().getSelectedView().add(0, iv);
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable == null) {
				iv.setImageBitmap(null);
			}
			Bitmap source = drawable.getBitmap();
			int width = source.getWidth();
			int height = source.getHeight();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			width += 10;
			height += 10;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect rect = new Rect(5, 5, source.getWidth() + 5,
					source.getHeight() + 5);
			canvas.drawRect(rect, paint);
			canvas.drawBitmap(source, null, rect, paint);
			iv.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
