// Stand-in for the Google Maps Android API (com.google.android.gms.maps.SupportMapFragment), for
// the support library's Fragment (com.google.android:support-v4:r7): its view is a plain
// placeholder that passes touches to the GoogleMap stand-in; getMap() gives that map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private MapSurface surface;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		surface = new MapSurface(inflater.getContext());
		map = new GoogleMap(surface);
		return surface;
	}

	/** The map of this fragment's view; null until the view is made, as with the real fragment. */
	public GoogleMap getMap() {
		return map;
	}

	/** The map's view: a plain placeholder colour; touches go to the map. */
	private class MapSurface extends View {

		MapSurface(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return map.onTouchEvent(event);
		}
	}
}
