/*
 * Shows a full-screen map with one marker, placed at a point passed in the launching intent or at
 * the device's location. The flag extra decides the mode: "viewOnly" fixes the marker, "edit" lets
 * it be dragged, and any other value, or no extras, follows location updates. Every placement goes
 * through mark, which needs mMap from setUpMapIfNeeded first. mark copies the point into static
 * fields of ShowImageActivity and asks Contant.getAddress for an address on a worker thread. A
 * finished drag goes back through mark, so the new point and its address reach ShowImageActivity.
 */
package com.norvedex.location;

import android.app.Dialog;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.activity.ShowImageActivity;
import com.norvoria.MyFishingFree.R;

public class GoogleMapActivity extends FragmentActivity implements
		LocationListener {

	GoogleMap mMap;
	Location location;

	double lati;
	double longi;
	String flag;
	Button returnBtn;
	/**
	 * One options object is reused for every marker, and each mark overwrites its position. That
	 * position is also what late address answers are checked against.
	 */
	MarkerOptions markerOpt = new MarkerOptions();

	String address = "";
	/**
	 * True until the first mark. The first call centers the camera and zooms to 15 without
	 * clearing the map; each later call clears the map and leaves the camera where it is.
	 */
	boolean isZoom = true;
	/**
	 * Set by the first finished drag. After that, address answers are also written into
	 * ShowImageActivity.address.
	 */
	boolean dragged = false;
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_google_map);
		int isAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this.getBaseContext());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.get("flag").toString();
		}
		returnBtn = (Button) findViewById(R.id.reversegeocode);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without Play services, only the error dialog is shown and no map is set up.
		if (isAvailable != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable,
					this, requestCode);
			dialog.show();
		} else if ("viewOnly".equals(flag)) {
			longi = bundle.getDouble("lon");
			lati = bundle.getDouble("lati");
			address = bundle.getString("addr");
			setUpMapIfNeeded();
			markerOpt.draggable(false);
			mark(lati, longi);
		} else if ("edit".equals(flag)) {
			longi = bundle.getDouble("lon");
			lati = bundle.getDouble("lati");
			address = bundle.getString("addr");
			setUpMapIfNeeded();
			markerOpt.draggable(true);
			mark(lati, longi);
		} else {
			// Draggable is set before markLocation, because the marker drawn from the last known
			// fix already uses markerOpt.
			markerOpt.draggable(true);
			setUpMapIfNeeded();
			markLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// The map's own my-location layer is shown beside the app's marker.
			mMap.setMyLocationEnabled(true);

			mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

				@Override
				public void onMarkerDragStart(Marker marker) {
				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					LatLng latlng = marker.getPosition();
					double latitude = latlng.latitude;
					double longitude = latlng.longitude;

					System.out.println(latitude + ":" + longitude);
					dragged = true;
					// Since isZoom is already false here, mark clears the map and redraws a single
					// marker at the drop point.
					mark(latitude, longitude);
				}

				@Override
				public void onMarkerDrag(Marker marker) {
					markerOpt.title("");
					mMap.addMarker(markerOpt);
				}
			});
		}
	}

	public void markLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// With empty criteria and enabledOnly true, any enabled provider can be chosen, or null
		// when none is enabled.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		// With every provider off there is no fix to show and none to wait for.
		if (bestProvider == null) {
			return;
		}
		location = locationManager.getLastKnownLocation(bestProvider);
		if (location != null) {
			// The last known fix is drawn at once, so the marker appears before the first update
			// arrives.
			onLocationChanged(location);
		}
		locationManager.requestLocationUpdates(bestProvider, -1L, -1.0f, this);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The updates asked for in markLocation end with the screen.
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// Each update is passed through mark. Only the first placement moved the camera, so later
		// fixes move the marker but not the view.
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		mark(latitude, longitude);
	}

	private void mark(final double latitude, final double longitude) {
		LatLng latLng = new LatLng(latitude, longitude);
		if (isZoom) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
		}
		markerOpt.position(new LatLng(latitude, longitude));

		if (!isZoom) {
			mMap.clear();
		}
		markerOpt.title(address);
		final Marker marker = mMap.addMarker(markerOpt);
		// The latest point, whether from a fix, the extras or a drag, is left in these static
		// fields for ShowImageActivity to read.
		ShowImageActivity.latitude = latitude;
		ShowImageActivity.longitude = longitude;
		isZoom = false;
		// The address is looked up off the UI thread; handler.post hands it back to name the
		// marker and, once the marker has been dragged, the record's address. An answer that
		// comes after a later mark is dropped.
		new Thread() {
			public void run() {
				final String place = Contant.getAddress(latitude, longitude);
				handler.post(new Runnable() {
					public void run() {
						// If another mark has moved markerOpt since this lookup began, the
						// coordinates differ and the answer is dropped.
						if (!new LatLng(latitude, longitude).equals(markerOpt.getPosition())) {
							return;
						}
						address = place;
						marker.setTitle(address);
						if (dragged) {
							ShowImageActivity.address.setText(address);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		// Back returns false after the super call; every other key reports what super did.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return handled;
		}

	}
}
