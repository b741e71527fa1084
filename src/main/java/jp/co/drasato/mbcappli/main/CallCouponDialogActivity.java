/*
 * Activity that, when created, obtains a FirebaseAnalytics instance for itself and keeps it in a
 * field; it sets no content view.
 */
package jp.co.drasato.mbcappli.main;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CallCouponDialogActivity extends Activity {
    private FirebaseAnalytics mFirebaseAnalytics;
    private String url = "";

    public CallCouponDialogActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    protected void onStart() {
        super.onStart();
    }

}
