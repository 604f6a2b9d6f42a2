/*
 * Baidu map view that records where each touch starts and how long it lasts. On ACTION_DOWN it
 * converts the pixel position to a GeoPoint through the map projection. ACTION_UP stores the press
 * duration. Every event still goes to the map's own handling. The fields are static, so they hold
 * the last touch on any instance.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 
 * 主地图点击监听事件
 * 
 * 
 */
public class MyMapView extends MapView {
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyMapView(Context context) {
		super(context);
	}

	/**
	 * Degrees multiplied by one million (E6), e.g. 116.404° is stored as 116404000.
	 */
	public static int lon;
	public static int lat;
	public static boolean isforbiddenclick = false;
	/**
	 * Milliseconds from the last touch-down to touch-up: a down at 1000 and an up at 1250 give
	 * 250.
	 */
	public static long time = 0;
	int x1 = 0;
	int y2 = 0;
	int y1 = 0;
	int x2 = 0;
	long cTime;
	long uTime;
	boolean isclick = false;
	GeoPoint geoPoint;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cTime = System.currentTimeMillis();
			x1 = (int) event.getX();
			y1 = (int) event.getY();
			geoPoint = this.getProjection().fromPixels(x1, y1);
			lon = geoPoint.getLongitudeE6();
			lat = geoPoint.getLatitudeE6();
			System.out.println(lat + "-------" + lon);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {

			uTime = System.currentTimeMillis();
			time = uTime - cTime;
			Log.v("time", time + "");
		}
		// Passing every event on lets the map keep its own touch handling.
		return super.onTouchEvent(event);
	}
}
