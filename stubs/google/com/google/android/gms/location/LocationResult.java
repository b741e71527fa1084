/*
 * Stand-in for the class of the same name in play-services-location (not in this build): the
 * fused location provider of Google Play services is missing on the device, so location comes
 * from the platform LocationManager (see FusedLocationProviderClient). Only what the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest location of this result. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
