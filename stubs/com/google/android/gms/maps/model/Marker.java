/* Stand-in for the Google Maps Android API (the map drawn by Google Play services), which needs the Play services app on a device. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker held by the map's list until it is removed. No marker or info window is drawn. */
public class Marker {
    private final LatLng position;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.position = options.getPosition();
        this.onMap = onMap;
        onMap.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setTitle(String title) {
    }

    public void showInfoWindow() {
    }
}
