// Stand-in for the Baidu Location SDK (com.baidu.location.LocationClient): no Baidu location
// service here, so a fix is the Android LocationManager's last known location (GPS, then network,
// then any provider), handed to the registered listeners on the main thread.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	/** 0 when a request was made, 1 when the client is not started (as the real SDK answers). */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		final BDLocation location = getLastKnownLocation();
		if (location != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			});
		}
		return 0;
	}

	public BDLocation getLastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.addAll(manager.getAllProviders());
		for (String provider : providers) {
			Location fix;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (RuntimeException e) {
				// unknown provider or no permission
				continue;
			}
			if (fix != null) {
				BDLocation location = new BDLocation();
				// The Android fix stays WGS-84 here, unlike the SDK, which returns GCJ-02 or BD-09
				// coordinates.
				location.setLatitude(fix.getLatitude());
				location.setLongitude(fix.getLongitude());
				return location;
			}
		}
		return null;
	}
}
