/*
 * Stand-in for the class of the same name in play-services-ads (not in this build): no ad service
 * is rebuilt here. AdView shows a grey box with the word "AD" in the size the AdSize asks for and
 * loads nothing. Only what the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
