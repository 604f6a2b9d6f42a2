package com.norvoria.MyFishing.adapter;

import android.graphics.Point;

/**
 * 秤盘角度换算
 */
public class DegreeAdapter {

	/**
	 * The dial angle of a point given relative to the dial centre with y pointing up: 0 straight
	 * up, growing clockwise (90 right, 180 down, 270 left), as canvas.rotate turns the needle.
	 * 
	 * @return whole degrees 0..359
	 */
	public static int GetRadianByPos(Point point) {
		// atan2(x, y), not (y, x), measures clockwise from up: (1, 0) gives 90 and (0, -1) gives
		// 180.
		int degree = (int) Math.round(Math.toDegrees(Math.atan2(point.x, point.y)));
		if (degree < 0) {
			degree += 360;
		}
		return degree % 360;
	}
}
