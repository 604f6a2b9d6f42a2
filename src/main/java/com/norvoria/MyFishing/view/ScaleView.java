/*
 * Dial scale view that draws a background bitmap and a needle rotated about a centre point, with
 * 0–360 degrees standing for 0–999 grams. The AttributeSet constructor loads and scales both
 * bitmaps, creates curWeight and registers the view as its own touch listener. A touch converts
 * the finger position relative to the centre into an angle through DegreeAdapter, and
 * CurrentWeight normalises it and writes the grams to FishSizeActivity.weight. refresh works the
 * other way, turning a weight string into an angle.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norvoria.MyFishing.activity.FishSizeActivity;
import com.norvoria.MyFishing.adapter.DegreeAdapter;
import com.norvoria.MyFishing.dataHandler.PicHandler;
import com.norvoria.MyFishingFree.R;

public class ScaleView extends View implements View.OnTouchListener{
	/**
	 * Top-left corner where the background is drawn; it stays 0, so the centre offsets are
	 * measured from the view's origin.
	 */
	private int scaleX = 0, scaleY = 0; // 秤盘坐标
	private int scaleCenterX = 0, scaleCenterY = 0;

	private int pointOffsetY = 0;
	/**
	 * Needle drawing offset relative to the rotation centre: centred horizontally, with its bottom
	 * pointOffsetY pixels below the centre.
	 */
	private int PointPosX = 0, pointPosY = 0;
	/**
	 * onDraw draws nothing until init(Bitmap, Bitmap) has assigned the bitmaps.
	 */
	private boolean bInitComplete = false;
	private Bitmap scaleBitmap, pointBitmap;
	private int width ;
	private int height ;
	private CurrentWeight curWeight;

	public ScaleView(Context context) {
		super(context);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager windowManage = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManage.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		init();
		curWeight = new CurrentWeight();
		System.out.println(width+"-------"+ height);
		setOnTouchListener(this);
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(Bitmap background, Bitmap point) {
		scaleBitmap = background;
		pointBitmap = point;
		// The one-third default centre is later overwritten by setCenter in init().
		pointPosition();
		defaultCenter();
		bInitComplete = true;
	}
	
	public void init() {
		try {
			// For a 1920-pixel-high screen, scaleHeight is 710 and pointHeight is 437, so the
			// needle is scaled to 218 pixels high at its original width.
			int scaleHeight = (int)(height*0.37);
			PicHandler picHandler = new PicHandler();
			Bitmap imgescale = picHandler.resizeImg(BitmapFactory.decodeResource(getResources(), R.drawable.scale1), width,scaleHeight);
			Bitmap imgpoint = BitmapFactory.decodeResource(getResources(), R.drawable.point);
			int pointHeight = (int)(scaleHeight*0.6168831f);
			Bitmap imgpoint1 = Bitmap.createScaledBitmap(
					imgpoint,imgpoint.getWidth(), 
					pointHeight/2, false);
		    init(imgescale, imgpoint1);
		    // The centre is 5 pixels right of the background's middle and 64% of the way down.
		    setCenter(imgescale.getWidth()/2+5,(int)(imgescale.getHeight()*0.64));
		    setPointOffset(22,17);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public void setCenter(int xoffset, int yoffset) {
		scaleCenterX = scaleX + xoffset;
		scaleCenterY = scaleY + yoffset;
	}

	public void setPointOffset(int xoffset, int yoffset) {
		pointOffsetY = yoffset;
		pointPosition();
	}

	public void defaultCenter() {
		if ( scaleBitmap != null) {
			scaleCenterX = scaleX + scaleBitmap.getWidth() / 3;
			scaleCenterY = scaleY + scaleBitmap.getHeight() / 3;
		}
	}

	public void pointPosition() {
		if (pointBitmap != null) {
			int width = pointBitmap.getWidth();
			int height = pointBitmap.getHeight();
			PointPosX = -width / 2;
			// For a 20×100 needle with offset 17, this gives (-10,-83): the needle reaches 83
			// pixels above the centre and 17 below.
			pointPosY = -height + pointOffsetY;
		}
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (bInitComplete) {
			drawscale(canvas);
			drawpoint(canvas);
		}
	}

	public void drawscale(Canvas canvas) {
		if (scaleBitmap != null) {
			canvas.drawBitmap(scaleBitmap, scaleX, scaleY, null);
		}
	}

	public void drawpoint(Canvas canvas) {
		if (pointBitmap != null) {
			canvas.save();
			// Translating and then rotating makes the needle pivot about the centre; save and
			// restore keep the transform out of later drawing.
			canvas.translate(scaleCenterX, scaleCenterY);
			canvas.rotate(curWeight.mpointDegree);
			Paint p = new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(pointBitmap, PointPosX, pointPosY, p);
			canvas.restore();
		}
	}
	
	public void refresh(String weight){
		try{
			if(!TextUtils.isEmpty(weight)){
				// Every "g" is removed before parsing, and 0–999 maps onto 0–360: "500g" gives 180
				// degrees. Text that is not a number throws, the exception is printed, and the
				// needle stays where it was.
				int mweight = Integer.valueOf(weight.replaceAll("g", ""));
				curWeight.mpointDegree = (int)(mweight*1.0f/999*360);
				invalidate();
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class CurrentWeight {
		int mpoint = 0; 
		int mpointDegree = 0; 
		int mPreDegree = 0;

		public void calcDegreeByTime() {
			mpointDegree = mpoint * 6;
			mPreDegree = mpointDegree;
		}

		public void calcTime(boolean bFlag) {
			// A single correction of 360 brings values from -360 to 719 into the range 0–359.
			if (mpointDegree >= 360) {
				mpointDegree -= 360;
			}
			if (mpointDegree < 0) {
				mpointDegree += 360;
			}
			// 180 degrees gives 499 g; FishSizeActivity.weight must already be set when a touch
			// arrives.
			mpoint = (int) (mpointDegree / 360.0 * 999);
			FishSizeActivity.weight.setText(mpoint+"g");
			mPreDegree = mpointDegree; 
		}

		public boolean deasil() {
			boolean flag = true;
			// Returns true for a turn of less than half a circle in the direction of increasing
			// angle: from 10 to 50 is true, 10 to 300 is false, 50 to 10 is false, and 350 to 10
			// is true.
			if (mpointDegree >= mPreDegree) {
				if (mpointDegree - mPreDegree >= 180)
					flag = false;
			} else {
				if (mPreDegree - mpointDegree <= 180)
					flag = false;
			}
			return flag;
		}
	}	
	/**
	 * 刻度移动
	 * @param x
	 * @param y
	 * @param bFlag
	 */
	public void calcDegree(int x, int y, boolean bFlag) { // 计算秤盘上真实的位置
		x = x - scaleCenterX; //移动过程中的X坐标
		// The y axis is flipped so that up is positive: with the centre at (540,450), a touch at
		// (540,300) becomes (0,150).
		y = -(y - scaleCenterY);//移动过程中的Y坐标
		Point mPoint = new Point(x, y);//移动中X和Y的坐标
		
		curWeight.mpointDegree = DegreeAdapter.GetRadianByPos(mPoint);
		curWeight.calcTime(bFlag);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down, move and up all recompute the angle from the finger position.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			calcDegree((int) event.getX(), (int) event.getY(),false);
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			calcDegree((int) event.getX(), (int) event.getY(),true);
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			calcDegree((int) event.getX(), (int) event.getY(),false);
			postInvalidate();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The D-pad changes only the needle angle, by 6 degrees; the grams text changes only
		// through calcTime on a touch.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			curWeight.mpointDegree -= 6;
			postInvalidate();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			curWeight.mpointDegree += 6;
			postInvalidate();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
