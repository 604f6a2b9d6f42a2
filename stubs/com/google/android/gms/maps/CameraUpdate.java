// Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdate): a new target
// and/or zoom for the camera; a null part leaves that part of the camera as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
