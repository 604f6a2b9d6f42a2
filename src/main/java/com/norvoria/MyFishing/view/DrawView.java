/*
 * Freehand drawing view that paints strokes onto an offscreen bitmap the size of the screen and
 * keeps undo and redo lists of finished strokes. A touch-down starts a new Path and an ActionData
 * that pairs it with the current paint. Moves add smoothed segments, and touch-up finishes the
 * stroke, files it in cancelAction and swaps in a fresh Paint. Undo, redo and clear-all move
 * records between the two lists, then rebuild the bitmap by replaying cancelAction. The eraser
 * modes replace the paint with a DST_OUT stroke that clears pixels.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvoria.MyFishing.operation.ActionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 画笔类
 *
 */
public class DrawView extends View {
	private Canvas canvas = null;
	/**
	 * Minimum movement in pixels on either axis before a new segment is added: from (10,10), a
	 * move to (12,13) adds nothing, while a move to (14,10) adds one.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Last point accepted into the path; it is the control point for the next quadratic segment.
	 */
	float mX, mY;
	
	/**
	 * Stroke in progress; null between touch-up and the next touch-down, and onDraw skips it while
	 * null.
	 */
	private Path mpath ;
    private Paint mBitmapPaint;
    
    /**
     * Static, so it is shared by every instance; both init and redrawOnBitmap replace it.
     */
    public static Bitmap bitmap = null;
    
	public static Paint mpaint = null;
	
	private ActionData action;
	
	/**
	 * Finished strokes in drawing order; undo takes from the end, and a redraw replays them from
	 * the start.
	 */
	public ArrayList<ActionData> cancelAction = new ArrayList<ActionData>();
	
	/**
	 * Undone strokes, with the most recently undone last.
	 */
	public ArrayList<ActionData> resumeAction = new ArrayList<ActionData>();
	
	public boolean isErase = false;
	
	public HashMap<String, Paint> saveMap = new HashMap<String, Paint>();

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size comes from the display metrics, not the laid-out view, so the bitmap covers the
		// full screen.
		phWidth = getResources().getDisplayMetrics().widthPixels;
		phHeight = getResources().getDisplayMetrics().heightPixels;
		this.VIEW_WIDTH = phWidth;
		this.VIEW_HEIGHT = phHeight;
		init(VIEW_HEIGHT);
	}
	
	public void init(int height){
		try{
			// Errors are caught as well as exceptions, so a failed bitmap allocation only prints a
			// stack trace.
			bitmap = Bitmap.createBitmap(VIEW_WIDTH, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas();
			canvas.setBitmap(bitmap);
			//背景色设置透明
	    	canvas.drawColor(Color.TRANSPARENT);
			mpaint = new Paint(Paint.DITHER_FLAG);
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			
			mpaint.setColor(Color.BLACK);
			mpaint.setStyle(Paint.Style.STROKE);
			mpaint.setStrokeWidth(2);
			mpaint.setAntiAlias(true);
			mpaint.setDither(true);			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error ee) {
			ee.printStackTrace();
		}
	}


	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		// The live path is drawn on top of the bitmap only outside erase mode; eraser strokes
		// appear through the bitmap, where ACTION_MOVE draws them.
		canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
		if(mpath!=null && !isErase){
			canvas.drawPath(mpath, mpaint);
		}
	}
	/**
	 * 用户开始触摸
	 * @param x
	 * @param y
	 */
	private void touch_start(float x, float y) {
		mpath.moveTo(x, y);
		mX = x; mY = y;
	}
	/**
	 * 用户移动轨迹
	 * @param x
	 * @param y
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(mY - y);
		
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The control point is the previous sample and the end point is the midpoint: going
			// from (0,0) to (8,4) gives quadTo(0,0,4,2).
			mpath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			
			mX = x;
			mY = y;
		}
	}
	
	private void touch_up() {	
		int color;
		float width;
		PorterDuffXfermode mode;
		
		// The quadratic segments stop at midpoints, so this line extends the stroke to the last
		// accepted point.
		mpath.lineTo(mX, mY);
		canvas.drawPath(mpath, mpaint);
		cancelAction.add(action);
		// The stroke now lives in the bitmap and in cancelAction, so clearing mpath stops onDraw
		// from drawing it again.
		mpath = null;
		color = mpaint.getColor();
		width = mpaint.getStrokeWidth();
		mode = (PorterDuffXfermode)mpaint.getXfermode();
		Paint.Style s = mpaint.getStyle();
		// A new Paint with the same colour, width, xfermode and style replaces the old one, so the
		// recorded stroke keeps its own Paint object.
		mpaint = new Paint();
		mpaint.setColor(color);
		mpaint.setStrokeWidth(width);
		mpaint.setAntiAlias(true);
		mpaint.setDither(true);
		mpaint.setXfermode(mode);
		mpaint.setStyle(s);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each touch-down creates a new path and record; the record holds this same Path
			// object, so later moves extend it.
			mpath = new Path();
			action = new ActionData();
			action.setPath(mpath);
			action.setPaint(mpaint);
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			// The whole path so far is drawn onto the bitmap on every move.
			canvas.drawPath(mpath, mpaint);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		default:
			break;
		}
		// Consuming the event keeps the MOVE and UP events of the gesture coming.
		return true;
	}
	//撤销全部
	public void redo(){
		// Clears both lists and redraws a blank bitmap; it does nothing when no stroke has been
		// finished.
		if(cancelAction !=null && cancelAction.size() >0){
			cancelAction.clear();
			resumeAction.clear();
			redrawOnBitmap();
		}
	}
	//橡皮
	public void erase(){
		if(!isErase){
			// The paint is stored only on the first switch into erase mode, so moving between the
			// two eraser sizes keeps the paint from before erasing.
			saveMap.put("last", mpaint);
		}
		isErase = true;
		mpaint = new Paint();
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setStrokeWidth(8);
		mpaint.setColor(Color.WHITE);
		// DST_OUT removes destination alpha wherever the stroke passes, so the white colour itself
		// never shows.
		mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		this.invalidate();
	}
	//大号橡皮
	public void choose(){
		if(!isErase){
			saveMap.put("last", mpaint);
		}
		isErase = true;
		mpaint = new Paint();
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setStrokeWidth(60);
		mpaint.setColor(Color.WHITE);
		mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		this.invalidate();
	}
	//撤销
	public void cancelDraw(){
		if(cancelAction !=null && cancelAction.size() >0){
			// The newest stroke moves to resumeAction and the bitmap is rebuilt without it.
			int cancelsize = cancelAction.size() - 1;
			ActionData cancelData = cancelAction.remove(cancelsize);
			resumeAction.add(cancelData);
			redrawOnBitmap();
		}
	}
	//重做
	public void resumeDraw(){
		if(resumeAction!=null && resumeAction.size() >0){
			int resumesize = resumeAction.size() - 1;
			// The most recently undone stroke goes back to the end of cancelAction.
			ActionData resumeData = resumeAction.get(resumesize);
			resumeAction.remove(resumeData);
			cancelAction.add(resumeData);
			redrawOnBitmap();
		}
	}
	/**
	 * 重绘
	 */
	private void redrawOnBitmap() {
		try {
			// Starts from a blank bitmap and replays every stroke in order with its own paint, so
			// eraser strokes clear the strokes drawn before them again.
			bitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
			Iterator<ActionData> iter = cancelAction.iterator();
			while (iter.hasNext()) {
				ActionData drawPath = iter.next();
				canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
			}
			invalidate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error ee) {
			ee.printStackTrace();
		}
	}

	public void paintSizeSet(){
	}
	public void paintColorSet(){
	}


	

	private int phWidth ;
	private int phHeight ;
	int VIEW_WIDTH;
	int VIEW_HEIGHT; 
}
