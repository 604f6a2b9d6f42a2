// Stand-in for the Baidu Location SDK (com.baidu.location.BDLocation): a fix in degrees.
package com.baidu.location;

/**
 * Holds only a latitude and a longitude, while the SDK's class also carries more, such as location
 * type and radius.
 */
public class BDLocation {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
