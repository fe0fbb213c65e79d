/* Stand-in for the Google Maps Android API (the map drawn by Google Play services), which needs the Play services app on a device. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The map's view: a plain background without tiles. A drag pans the camera and lifting the
 * finger brings it to rest; a tap on a marker's point clicks the marker.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private float lastX, lastY;
    private boolean dragged;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged || Math.hypot(event.getX() - lastX, event.getY() - lastY) > slop) {
                    dragged = true;
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    map.cameraIdle();
                } else {
                    map.tap(event.getX(), event.getY(), slop * 2);
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
