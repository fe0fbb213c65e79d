/*
 * Stand-in for the device's geocoding service, which Robolectric does not provide: a shadow of
 * Geocoder that answers from the addresses a test gives it, and fails when told to.
 */
package com.teltario.davinci.locationpicker.google;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@Implements(Geocoder.class)
public class ShadowGeocodingService {
    static final List<Address> addresses = new ArrayList<>();
    static boolean failing;

    /** The known addresses, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return answer(addresses.stream().sorted(Comparator.comparingDouble(
                a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude))), maxResults);
    }

    /** The known addresses whose first line holds the name. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return answer(addresses.stream().filter(a -> a.getAddressLine(0).toLowerCase()
                .contains(locationName.trim().toLowerCase())), maxResults);
    }

    private static List<Address> answer(java.util.stream.Stream<Address> found, int maxResults) throws IOException {
        if (failing) {
            throw new IOException("geocoding service unavailable");
        }
        return found.limit(maxResults).collect(Collectors.toList());
    }

    /** Robolectric resets only its own shadows, so the tests call this. */
    static void reset() {
        addresses.clear();
        failing = false;
    }
}
