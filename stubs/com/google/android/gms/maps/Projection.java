// Stand-in for the Google Maps Android API (com.google.android.gms.maps.Projection): converts
// between screen pixels of the map view and LatLng for the current camera, in Web Mercator with a
// world 256 dp wide at zoom 0 that doubles with every zoom level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, float density, int width, int height) {
		worldSize = 256.0 * density * Math.pow(2.0, zoom);
		centreX = worldX(target.longitude);
		centreY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude) - centreX + width / 2.0),
				(int) Math.round(worldY(location.latitude) - centreY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centreX + point.x - width / 2.0;
		double y = centreY + point.y - height / 2.0;
		double longitude = x / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
