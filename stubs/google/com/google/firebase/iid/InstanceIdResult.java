/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult of firebase-iid (not in this build; the
 * instance-id service of Google Play services is missing on the device). Only what the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The push token of this app installation. */
    String getToken();
}
