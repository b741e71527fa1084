/*
 * Stand-in for the class of the same name in play-services-location (not in this build): the
 * fused location provider of Google Play services is missing on the device, so location comes
 * from the platform LocationManager (see FusedLocationProviderClient). Only what the app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** create()'s default interval of the real library: one hour. */
    long interval = 60L * 60 * 1000;

    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
