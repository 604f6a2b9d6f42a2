/*
 * Robolectric tests for the map screens opened from a catch record and from a catch list row.
 * savedCatch writes a row straight into the diary database. editRecord and rowMap walk through the
 * real activities to get the map Intent, and touch feeds raw motion events to the map views. Which
 * map opens depends on Contant.countryCode and, after freshLookup, on the device fix set by
 * deviceAt. Results arrive in static fields of ShowImageActivity, so the tests poll those while
 * idling the main looper. Net replaces the default ProxySelector to spot requests made on the main
 * thread and to cut the network.
 */
package com.norvedex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.activity.GeoCoderActivity;
import com.norvoria.MyFishing.activity.ShowImageActivity;
import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishingFree.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Maps (issue 9): the record's location button and the catch list row's map button. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A catch row as ShowImageActivity.saveForResult stores it: address "place[lon,lat]". */
	private void savedCatch(String place, double lon, double lat) {
		// Uses the database name the activities read, so the list finds the row without going
		// through its UI. The address is stored as place[lon,lat], longitude first, and the map
		// assertions expect the coordinates to be read back from it.
		SQLiteDatabase db = new DBDataHandler(app, "Diary.db").getWritableDatabase();
		db.execSQL("insert into hunt(title,family,image_path,build_date,length,weight,rod,wheel,line,bait,groups,"
				+ "fish_name,address,classify,is_published,fname,content,layer,paper) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { "Catch", "", "", "2014年5月12日 周一 08:30:00", "30", "500", "", "", "", "", "", "Bass",
						place + "[" + lon + "," + lat + "]", "", "0", "", "", "", "" });
		db.close();
	}

	private FishingListViewActivity catchList() {
		// setup() runs the activity through create, start and resume, so the list has loaded its
		// rows before the caller reads them.
		return Robolectric.buildActivity(FishingListViewActivity.class).setup().get();
	}

	/** Catch list -> tap the row -> record -> edit. */
	private ShowImageActivity editRecord() {
		FishingListViewActivity list = catchList();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Clicks row 0, which is the catch just saved. Each started Intent is passed to the next
		// buildActivity, so the chain runs from the list to the record and then to the record in
		// edit form.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		record.findViewById(R.id.edit).performClick();
		return Robolectric.buildActivity(ShowImageActivity.class,
				shadowOf(record).getNextStartedActivity()).setup().get();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The event uses one timestamp for down and event time, and metaState 0. It is recycled
		// after dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Runs the main looper until the background geocode has written ShowImageActivity.latitude. */
	private static void awaitLatitude(double latitude) throws InterruptedException {
		// Tries up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each time so
		// posted results are applied. On timeout it returns without error and leaves the failure
		// to the next assertion.
		for (int i = 0; i < 500 && Math.abs(ShowImageActivity.latitude - latitude) > 1e-6; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(View markerView) {
		// The marker view is expected to be a ViewGroup whose first child is the label TextView.
		return ((TextView) ((ViewGroup) markerView).getChildAt(0)).getText().toString();
	}

	/** A fresh start of the app: Contant's first lookup has not decided the country yet. */
	private static void freshLookup() throws Exception {
		// isFirst is private, so it is reset through reflection. With countryCode cleared as well,
		// the next lookup decides the country again from the device fix.
		Field first = Contant.class.getDeclaredField("isFirst");
		first.setAccessible(true);
		first.setBoolean(null, true);
		Contant.countryCode = "";
	}

	/** The device's last known fix, as a location provider gives it. */
	public static void deviceAt(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Application.LOCATION_SERVICE);
		// Both providers get the same fix and are enabled, so the code finds it whichever provider
		// it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
	}

	/** Catch list -> the row's map button. */
	private Intent rowMap() {
		FishingListViewActivity list = catchList();
		ListView rows = (ListView) list.findViewById(R.id.list);
		View row = rows.getAdapter().getView(0, null, rows);
		((ImageButton) row.findViewById(R.id.map)).performClick();
		// The map screen is not started here; only the Intent the button sent is returned.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void rowMapFollowsTheDevicesCountryAndIsViewOnly() throws Exception {
		// The asserted activity classes expect a fix of (35.0, 135.75) to be judged outside China,
		// giving the Google map. A fix of (30.5, 114.25) is expected to be judged inside it,
		// giving the Baidu map.
		savedCatch("Lake Biwa", 136.0, 35.25);
		freshLookup();
		deviceAt(35.0, 135.75);
		Intent intent = rowMap();
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		GoogleMapActivity google = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		awaitLookup(google, "Lake Biwa");
		SupportMapFragment fragment = (SupportMapFragment) google.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = fragment.getMap();
		LatLng place = new LatLng(35.25, 136.0);
		// The camera centres on the saved place, not on the device's fix.
		assertEquals(place, map.getCameraPosition().target);
		Point p = map.getProjection().toScreenLocation(place);
		touch(fragment.getView(), MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(fragment.getView(), MotionEvent.ACTION_MOVE, p.x + 50, p.y);
		touch(fragment.getView(), MotionEvent.ACTION_UP, p.x + 50, p.y);
		// The drag starts on the marker's own screen point, so a draggable marker would have been
		// moved.
		assertEquals(35.25, ShowImageActivity.latitude, 0);	// the marker of a view-only map does not move

		// The lookup is reset again so that the second row map follows the new fix, not the
		// country decided above.
		freshLookup();
		deviceAt(30.5, 114.25);
		intent = rowMap();
		assertEquals(GeoCoderActivity.class.getName(), intent.getComponent().getClassName());
		GeoCoderActivity baidu = Robolectric.buildActivity(GeoCoderActivity.class, intent).setup().get();
		MapView view = (MapView) baidu.findViewById(R.id.bmapView);
		View marker = view.getChildAt(0);
		// GeoPoint takes latitude, then longitude, in millionths of a degree. So 35.25 and 136.0
		// become 35250000 and 136000000, the reverse of the lon,lat order in the stored address.
		assertEquals(new GeoPoint(35250000, 136000000), ((MapView.LayoutParams) marker.getLayoutParams()).point);
		assertEquals("Lake Biwa", text(marker));
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_UP, 10, 10);
		// A fixed wait and then one idle give any tap handling time to post its result before the
		// marker is compared.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(marker, view.getChildAt(0));	// nor does a tap on a view-only map
		assertEquals(35.25, ShowImageActivity.latitude, 0);
	}

	@Test
	public void chinaRecordOpensBaiduMapAndATapMovesThePoint() throws Exception {
		// Set directly, so no fresh lookup runs and no device fix is needed.
		Contant.countryCode = "CN";	// as an earlier lookup decided
		savedCatch("Huangpu River", 121.5, 31.25);
		ShowImageActivity edit = editRecord();
		edit.findViewById(R.id.location_gps).performClick();
		Intent intent = shadowOf(edit).getNextStartedActivity();
		assertEquals(GeoCoderActivity.class.getName(), intent.getComponent().getClassName());
		GeoCoderActivity screen = Robolectric.buildActivity(GeoCoderActivity.class, intent).setup().get();

		MapView map = (MapView) screen.findViewById(R.id.bmapView);
		assertEquals(1, map.getChildCount());
		View marker = map.getChildAt(0);
		assertEquals(new GeoPoint(31250000, 121500000), ((MapView.LayoutParams) marker.getLayoutParams()).point);
		assertEquals("Huangpu River", text(marker));

		// Picks a point to the right of and above the centre, away from the marker. The expected
		// place comes from the map's own projection, so the test does not depend on the zoom.
		int x = map.getWidth() / 2 + 60, y = map.getHeight() / 2 - 40;
		GeoPoint tapped = map.getProjection().fromPixels(x, y);
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
		awaitLatitude(tapped.getLatitudeE6() / 1E6);

		assertEquals(tapped.getLatitudeE6() / 1E6, ShowImageActivity.latitude, 1e-9);
		assertEquals(tapped.getLongitudeE6() / 1E6, ShowImageActivity.longitude, 1e-9);
		String address = ShowImageActivity.address.getText().toString();
		// Locale.ROOT keeps a dot as the decimal separator under any default locale; for example
		// 31.2512345 is formatted as 31.2512. The checks after this expect the one marker to be
		// moved and relabelled, with no second marker added.
		assertTrue(address, address.contains(String.format(Locale.ROOT, "%.4f", ShowImageActivity.latitude)));
		marker = map.getChildAt(0);
		assertEquals(1, map.getChildCount());
		assertEquals(tapped, ((MapView.LayoutParams) marker.getLayoutParams()).point);
		assertEquals(address, text(marker));
	}

	/**
	 * Native graphics mode measures text with real fonts, so getLineCount reports the label's
	 * actual wrapping.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void baiduMarkerLabelHoldsItsPlaceOnOneLine() {
		Contant.countryCode = "CN";
		savedCatch("Huangpu River", 121.5, 31.25);
		ShowImageActivity edit = editRecord();
		edit.findViewById(R.id.location_gps).performClick();
		GeoCoderActivity screen = Robolectric.buildActivity(GeoCoderActivity.class,
				shadowOf(edit).getNextStartedActivity()).setup().get();
		View marker = ((MapView) screen.findViewById(R.id.bmapView)).getChildAt(0);
		TextView label = (TextView) ((ViewGroup) marker).getChildAt(0);
		assertEquals(1, label.getLineCount());	// the label box is one line high: a second line is cut off
	}

	@Test
	public void otherRecordOpensGoogleMapAndADragMovesThePoint() throws Exception {
		// Net is closed in finally so the default ProxySelector is restored even when the drag
		// fails. The main-thread flag is checked only after both drags have run.
		Net net = new Net();
		try {
			dragOnGoogleMap(net);
		} finally {
			net.close();
		}
		assertFalse("address looked up on the main thread", net.onMainThread);
	}

	private void dragOnGoogleMap(Net net) throws Exception {
		Contant.countryCode = "";	// no lookup placed the device in China
		savedCatch("Tokyo Bay", 139.75, 35.5);
		ShowImageActivity edit = editRecord();
		edit.findViewById(R.id.location_gps).performClick();
		Intent intent = shadowOf(edit).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		GoogleMapActivity screen = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		awaitLookup(screen, "Tokyo Bay");

		SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = fragment.getMap();
		LatLng start = new LatLng(35.5, 139.75);
		assertEquals(start, map.getCameraPosition().target);
		// The edit map is expected to open at zoom 15, centred on the saved place.
		assertEquals(15f, map.getCameraPosition().zoom, 0f);

		Point p = map.getProjection().toScreenLocation(start);
		View surface = fragment.getView();
		// Presses on the marker's point, moves, and lifts 50 px to the right and 30 px up. The
		// place under the lift point, read through the projection, is where the point is expected
		// to land.
		touch(surface, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(surface, MotionEvent.ACTION_MOVE, p.x + 20, p.y - 10);
		touch(surface, MotionEvent.ACTION_UP, p.x + 50, p.y - 30);
		LatLng dropped = map.getProjection().fromScreenLocation(new Point(p.x + 50, p.y - 30));

		// The coordinates are checked at once, before any looper idle, so they have to be set
		// during the touch itself. Only the address waits for the background lookup.
		assertEquals(dropped.latitude, ShowImageActivity.latitude, 1e-9);
		assertEquals(dropped.longitude, ShowImageActivity.longitude, 1e-9);
		String address = awaitAddress("Tokyo Bay");
		assertTrue(address, address.contains(String.format(Locale.ROOT, "%.4f", dropped.latitude)));

		// with the geocoder out of reach, a second drag leaves the address empty, not the first one's
		net.cut();
		// The second drag starts where the first one dropped the marker.
		p = map.getProjection().toScreenLocation(dropped);
		touch(surface, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(surface, MotionEvent.ACTION_MOVE, p.x - 20, p.y);
		touch(surface, MotionEvent.ACTION_UP, p.x - 40, p.y + 20);
		// Waits until the text differs from the first address. With no network the lookup must
		// leave the address empty.
		assertEquals("", awaitAddress(address));
	}

	@Test
	public void newRecordsMapFollowsTheDeviceOnlyWhileOpenAndOpensWithLocationOff() throws Exception {
		Contant.countryCode = "";
		deviceAt(35.0, 139.0);
		// An Intent with which 2 opens the record without a saved row. The record then looks up
		// the device's place itself, which the next line waits for.
		ShowImageActivity record = Robolectric.buildActivity(ShowImageActivity.class,
				new Intent().putExtra("which", 2)).setup().get();
		awaitAddress("");	// the record's own lookup of the device's place
		record.findViewById(R.id.location_gps).performClick();
		Intent intent = shadowOf(record).getNextStartedActivity();
		ActivityController<GoogleMapActivity> map = Robolectric.buildActivity(GoogleMapActivity.class, intent)
				.setup();
		// The new record's map starts at the device's latitude.
		assertEquals(35.0, ShowImageActivity.latitude, 0);
		awaitLookup(map.get(), "");
		// Once the map is destroyed, the later fixes must not reach ShowImageActivity.latitude, so
		// its location updates have to stop with the screen.
		map.pause().stop().destroy();
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location moved = new Location(provider);
			moved.setLatitude(36.0);
			moved.setLongitude(140.0);
			shadowOf(lm).simulateLocation(moved);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(35.0, ShowImageActivity.latitude, 0);	// the closed map moves the record's point no more

		shadowOf(lm).setLocationEnabled(false);	// the phone's location switch off
		// With location turned off, the map must still open rather than finish at once.
		assertFalse(Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get().isFinishing());
	}

	/** Runs the main looper until the record's address is no longer old, for at most 5 s. */
	private static String awaitAddress(String old) throws InterruptedException {
		for (int i = 0; i < 500 && old.equals(ShowImageActivity.address.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the current text even after a timeout, so callers make the comparison
		// themselves.
		return ShowImageActivity.address.getText().toString();
	}

	/** Runs the main looper until the map's own address lookup has answered, for at most 5 s. */
	private static void awaitLookup(GoogleMapActivity map, String old) throws InterruptedException {
		// The loop ends as soon as map.address differs from old, including when it becomes null.
		for (int i = 0; i < 500 && old.equals(map.address); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Watches the app's HTTP requests as Android's StrictMode does, and can cut the network off. */
	private static final class Net extends ProxySelector {
		/**
		 * Holds the selector that was in place before. Requests go through it until cut is called,
		 * and close puts it back.
		 */
		final ProxySelector was = ProxySelector.getDefault();
		ServerSocket down;	// once cut, every request goes to this socket, which hangs up at once
		boolean onMainThread;

		Net() {
			ProxySelector.setDefault(this);
		}

		@Override
		public List<Proxy> select(URI uri) {
			// The flag is set whenever a connection asks for a proxy from the main looper's
			// thread, and it stays set.
			onMainThread |= Looper.getMainLooper().isCurrentThread();
			// Once the network is cut, every URI is routed through an HTTP proxy at the local
			// socket, so the request fails instead of reaching the network.
			return down == null ? was.select(uri)
					: Collections.singletonList(new Proxy(Proxy.Type.HTTP, down.getLocalSocketAddress()));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException e) {
		}

		void cut() throws IOException {
			// Port 0 lets the system pick a free loopback port, and the backlog is 50. The thread
			// accepts each connection and closes it at once, until closing the socket makes accept
			// throw.
			final ServerSocket socket = down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			new Thread() {
				public void run() {
					try {
						while (true) {
							socket.accept().close();
						}
					} catch (IOException e) {
						// closed
					}
				}
			}.start();
		}

		void close() throws IOException {
			ProxySelector.setDefault(was);
			// Closing the socket also ends the accept thread.
			if (down != null) {
				down.close();
			}
		}
	}
}
