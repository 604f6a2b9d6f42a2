package com.norvoria.MyFishing.utils;

/**
 * 手指轨迹: the current and the previous location of one finger. hasOld turns true from the
 * second setLocation on, once there is a previous location to compare with.
 */
public class TracePoint {

	public float x;
	public float y;
	public float oldX;
	public float oldY;
	public boolean hasOld = false;
	private boolean hasLocation = false;

	public void setLocation(float x, float y) {
		// On the first call there is no earlier location, so oldX and oldY stay 0 until the second
		// call.
		if (hasLocation) {
			oldX = this.x;
			oldY = this.y;
			hasOld = true;
		}
		this.x = x;
		this.y = y;
		hasLocation = true;
	}
}
