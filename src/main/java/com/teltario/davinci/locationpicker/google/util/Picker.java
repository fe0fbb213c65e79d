/*
 * Shared static constants and two helpers for a map-based location picker. The constants cover
 * intent extra keys for returning the picked coordinates, map URL and address text, snapshot size
 * limits, activity request codes, saved-state keys for restoring the picker, fragment and dialog
 * tags, and timing, zoom and search defaults. The helpers flatten a geocoder Address into one line
 * and compare two map positions within a small tolerance.
 */
package com.teltario.davinci.locationpicker.google.util;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public class Picker {
	public static final String DIRECTORY_LOCATION_PICKER = "Location";
	public static final String EXTRA_DATA = "extra_data";
	public static final String EXTRA_LATITUDE = "extra_latitude";
	public static final String EXTRA_LONGITUDE = "extra_longitude";
	public static final String EXTRA_GOOGLEMAP_URL = "extra_googlemap_url";
	public static final String EXTRA_ADDRESS_LINE = "extra_address_line";
	
	public static final String EXTRA_MAX_WIDTH_DP = "extra_max_width_dp";
	public static final String EXTRA_MAX_HEIGHT_DP = "extra_max_height_dp";
	public static final String EXTRA_MIN_WIDTH_DP = "extra_min_width_dp";
	public static final String EXTRA_MIN_HEIGHT_DP = "extra_min_height_dp";
	public static final String EXTRA_OUTPUT_X = "outputX";
	public static final String EXTRA_OUTPUT_Y = "outputY";


	
	/**
	 * Request codes 1 to 4 and 9000 are all distinct, so a result handler can tell which launched
	 * activity replied.
	 */
	public static final int REQUEST_RECOGNITION = 1;
	public static final int REQUEST_NETWORK_SETTINGS = 2;
	public static final int REQUEST_LOCATION_SETTINGS = 3;
	public static final int REQUEST_SNAPSHOT_EDITOR = 4;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Each position is saved as separate latitude and longitude keys, and each pair has a matching
     * KEY_HAS_ flag further down.
     */
    public static final String KEY_GEOPOINT_STICK_LOCATION_LATITUDE = "key_geopoint_stick_location_latitude";
    public static final String KEY_GEOPOINT_STICK_LOCATION_LONGITUDE = "key_geopoint_stick_location_longitude";
    public static final String KEY_GEOPOINT_MY_LOCATION_LATITUDE = "key_geopoint_my_location_latitude";
    public static final String KEY_GEOPOINT_MY_LOCATION_LONGITUDE = "key_geopoint_my_location_longitude";
    public static final String KEY_GEOPOINT_SEARCH_LOCATION_LATITUDE = "key_geopoint_search_location_latitude";
    public static final String KEY_GEOPOINT_SEARCH_LOCATION_LONGITUDE = "key_geopoint_search_location_longitude";

    public static final String KEY_GEOPOINT_STICK_VIEW_MARGIN_LEFT = "key_geopoint_stick_view_margin_left";
    public static final String KEY_GEOPOINT_STICK_VIEW_MARGIN_TOP = "key_geopoint_stick_view_margin_top";
    
    public static final String KEY_HAS_GEOPOINT_STICK_LOCATION = "key_has_geopoint_stick_location";
    public static final String KEY_HAS_GEOPOINT_MY_LOCATION = "key_has_geopoint_my_location";
    public static final String KEY_HAS_GEOPOINT_SEARCH_LOCATION = "key_has_geopoint_search_location";


    public static final String KEY_PREPARED_INTENT = "key_prepared_intent";
    public static final String KEY_FIRST_START = "key_first_start";
    public static final String KEY_NEED_CHECK_SERVICE = "key_need_check_service";
    public static final String KEY_NEED_CHECK_GPS = "key_need_check_gps";
    public static final String KEY_NEED_LOCATE = "key_need_locate";

    public static final String TAG_QUERY_RESULT_LIST = "query_result_list";
    public static final String TAG_SEARCH_PROGRESS = "search_dialog";
    public static final String SEARCH_VIEW_EXPAND = "search_view_expend";
    public static final String SEARCH_VIEW_QUERY = "search_view_query";
    
    public static final String LOCATE_STATE = "locate_state";
    
    public static final String TAG_CHECK_NETWORK_DIALOG = "check_network";
    public static final String TAG_CHECK_GPS_DIALOG = "check_gps";
    public static final String TAG_LOCATING_TOO_LONG = "locating_too_long";
    public static final String GPS_CHECK_DIALOG_SHOW = "gps_check_dialog_show";
    public static final String LOCATION_TOO_LONG_DIALOG_SHOW = "location_too_long_dialog_show";
    
    public static final String KEY_RESIZE_WINDOW_WIDTH = "key_resize_window_width";
    public static final String KEY_RESIZE_WINDOW_HEIGHT = "key_resize_window_height";
    
    /**
     * Shares the value 3 with REQUEST_LOCATION_SETTINGS. That does not clash, because message
     * codes and request codes are checked by different callbacks.
     */
    public static final int MSG_LOCATING_DIALOG = 3;

    
    /**
     * The product is computed in int and then widened to long, giving 30000, which is 30 seconds
     * if used as a millisecond delay.
     */
    public static final long MSG_LOCATING_DIALOG_DELAY = 30 * 1000; 
    public static final int CLICK_MOVE_THRESHOLD = 10;
    public static final int SCALE_IMAGE_SIZE_DP = 36;
    public static final int DEFAULT_ZOOM_LEVEL = 17;
    public static final int DEFAULT_MAX_SEARCH_RESULT = 15;
    public static final int DEFAULT_MIN_CAPTURE_WIDTH_DP = 100;
    public static final int DEFAULT_MIN_CAPTURE_HEIGHT_DP = 100;
    public static final String TAG = "Kestrel";



    public static String buildAddressString(Address address) {
        // Join all address lines, separated by commas.
        StringBuilder s = new StringBuilder(address.getMaxAddressLineIndex() < 0 ? "" : address.getAddressLine(0));
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            s.append(", ");
            s.append(address.getAddressLine(i));
        }
        return s.toString();
    }
    /**
     * The test is a strict less-than, applied to latitude and longitude separately, so the match
     * area is a square, not a circle. A null argument throws on field access, and the result is a
     * boxed Boolean.
     */
    public static Boolean isPositionEqual(LatLng position1, LatLng position2) {
        // 10^-5 degrees, about 1.1 m of latitude. For example, 10.000001 and 10.000009 differ by
        // 0.000008 and count as equal, while a gap of exactly 0.00001 does not.
        double threshold = Math.pow(10, -5);
        return Math.abs(position1.latitude - position2.latitude) < threshold
                && 
                Math.abs(position1.longitude - position2.longitude) < threshold;
    }
  
  
}
