/*
 * Stand-in for the class of the same name in play-services-ads (not in this build): no ad service
 * is rebuilt here. AdView shows a grey box with the word "AD" in the size the AdSize asks for and
 * loads nothing. Only what the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** Banner height in dp (the simple rule of this stand-in). */
    private static final int BANNER_HEIGHT = 50;

    /** Size in dp. */
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width (dp) with a banner height of 50dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
