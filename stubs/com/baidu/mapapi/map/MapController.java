// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.MapController): moves the MapView
// stand-in's centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCentre(point);
	}

	/** No animation here: the map is at the point at once. */
	public void animateTo(GeoPoint point) {
		mapView.setCentre(point);
	}

	public float setZoom(float zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
