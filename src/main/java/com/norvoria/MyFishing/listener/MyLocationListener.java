/*
 * Receives location callbacks but ignores them: both the location and point-of-interest handlers
 * are empty.
 */
package com.norvoria.MyFishing.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class MyLocationListener implements BDLocationListener {
        @Override
		public void onReceiveLocation(BDLocation location) {
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
