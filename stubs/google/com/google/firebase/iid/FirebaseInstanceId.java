/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of firebase-iid (not in this build).
 * The instance-id service of Google Play services is missing on the device, so the real
 * library's task always fails. This stand-in answers getInstanceId() with a completed task
 * holding the device's token, made once per install (a random UUID) and kept in its own
 * SharedPreferences file as Play services keeps it. Only what the app calls.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import jp.co.drasato.mbcappli.main.CustomApplication;

public class FirebaseInstanceId {

    private static final String PREF_NAME = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * For the app's Application (main.CustomApplication, set in its onCreate). Not cached, so a
     * new Application (as in each Robolectric test) is always the one used.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(CustomApplication.getInstance());
    }

    /** A completed task holding this installation's token. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken(mContext);
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static synchronized String getToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            pref.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
