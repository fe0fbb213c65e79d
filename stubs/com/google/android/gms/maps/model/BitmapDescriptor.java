/* Stand-in for the Google Maps Android API (the map drawn by Google Play services), which needs the Play services app on a device. */
package com.google.android.gms.maps.model;

/** The image of a marker, which this stand-in does not draw. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
