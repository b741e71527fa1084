/*
 * Stand-in for the class of the same name in play-services-location (not in this build): the
 * fused location provider of Google Play services is missing on the device, so location comes
 * from the platform LocationManager (see FusedLocationProviderClient). Only what the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
