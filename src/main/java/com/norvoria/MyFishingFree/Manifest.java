/*
 * Groups two custom Android permission names as string constants under a nested permission class.
 */
package com.norvoria.MyFishingFree;

public final class Manifest { 
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String MAPS_RECEIVE="com.norvedex.location.permission.MAPS_RECEIVE";
    }
}
