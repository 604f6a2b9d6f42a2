package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.listener.MyLocationListener;
import com.norvoria.MyFishing.view.ImageDrawableView;
import com.norvoria.MyFishing.view.MyMapView;
import com.norvoria.MyFishingFree.R;

/**
 * The map screen used in China (Baidu map). Shows a marker with the address at the point passed in
 * the extras (lati and lon in millionths of a degree, addr), or at the device's last known place
 * when none is passed. Unless flag is "viewOnly", a tap on the map moves the marker there and
 * writes the point and its address into ShowImageActivity's static fields.
 */
public class GeoCoderActivity extends Activity {

	MyMapView mapView;
	ImageDrawableView marker;
	LocationClient client;
	Button returnBtn;
	String flag;
	String address = "";
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_geocoder);
		mapView = (MyMapView) findViewById(R.id.bmapView);
		returnBtn = (Button) findViewById(R.id.reversegeocode);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		client = new LocationClient(getApplicationContext());
		client.registerLocationListener(new MyLocationListener());
		// Stopped again in onDestroy.
		client.start();

		// 0/0 means no point was passed, so a place at exactly 0,0 is treated the same way.
		int lati = 0;
		int lon = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			lati = bundle.getInt("lati");
			lon = bundle.getInt("lon");
			if (bundle.getString("addr") != null) {
				address = bundle.getString("addr");
			}
			flag = bundle.getString("flag");
		}
		// The catch list's map button only shows the stored place; taps do not move it.
		MyMapView.isforbiddenclick = "viewOnly".equals(flag);
		mapView.getController().setZoom(15);
		if (lati == 0 && lon == 0) {
			// no point passed (a record without a fix): start from the device's place
			BDLocation location = client.getLastKnownLocation();
			// With no last fix the map keeps its default centre and no marker is drawn.
			if (location != null) {
				// Degrees to millionths, cut toward zero: 30.5 becomes 30500000.
				GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				mapView.getController().setCenter(point);
				mark(point);
			}
		} else {
			// lati and lon from the extras are already in millionths and are used as they are.
			GeoPoint point = new GeoPoint(lati, lon);
			mapView.getController().setCenter(point);
			showMarker(point, address);
		}

		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MyMapView keeps the touched point and the press time: a tap moves the marker, a
				// long press does not.
				if (!MyMapView.isforbiddenclick
						&& MyMapView.time < ViewConfiguration.getLongPressTimeout()) {
					mark(new GeoPoint(MyMapView.lat, MyMapView.lon));
				}
			}
		});
	}

	/**
	 * Looks up the point's address off the UI thread, then shows the marker there and hands point
	 * and address to ShowImageActivity.
	 */
	private void mark(final GeoPoint point) {
		// Back to degrees for the lookup and for ShowImageActivity, e.g. 30500000 gives 30.5.
		final double latitude = point.getLatitudeE6() / 1E6;
		final double longitude = point.getLongitudeE6() / 1E6;
		// The address lookup runs on its own thread, and its result comes back through handler so
		// that the views are changed only on the UI thread.
		new Thread() {
			public void run() {
				final String place = Contant.getAddress(latitude, longitude);
				handler.post(new Runnable() {
					public void run() {
						// Each tap starts its own lookup, so the lookup that finishes last sets
						// the marker and the fields.
						address = place;
						showMarker(point, address);
						ShowImageActivity.latitude = latitude;
						ShowImageActivity.longitude = longitude;
						ShowImageActivity.address.setText(address);
					}
				});
			}
		}.start();
	}

	/** Replaces the marker by one at the point, its bottom centre on the point. */
	private void showMarker(GeoPoint point, String text) {
		// Only one marker at a time: the old one is removed before the new one is added.
		if (marker != null) {
			mapView.removeView(marker);
		}
		marker = new ImageDrawableView(this, text);
		mapView.addView(marker, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER));
	}

	@Override
	protected void onDestroy() {
		client.stop();
		super.onDestroy();
	}
}
