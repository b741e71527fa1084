/*
 * Object exposed to WebView JavaScript; only the @JavascriptInterface methods can be called from
 * the page. It answers questions about the pedometer with ints, 1 for true and 0 for false, taken
 * from SharedPreferences flags, the step database and the ACTIVITY_RECOGNITION permission. It also
 * returns the stored nickname and logs page events to Firebase Analytics. Every method works
 * through the Context given to the constructor.
 */
package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import jp.co.drasato.mbcappli.util.EnpDb;

public class RnbHosuuJavascriptInterface {

    private final Context mContext;

    /**
     * コンストラクタ
     * @param context
     */
    public RnbHosuuJavascriptInterface(Context context) {
        mContext = context;
    }

    /**
     * webview表示イベント Firebaseにログを送る
     */
    @JavascriptInterface
    public void webLogEvent(String eventName, String url) {
        // The page chooses the event name, and the page URL is sent as the "url" parameter.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    @JavascriptInterface
    public int getIsPedometerSensorAvailable() {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        // Defaults to true, so the sensor counts as available until a false has been stored.
        boolean sensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
        if (sensorAvailable) {
            return 1;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int getIsPedometerEnabled() {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        // Defaults to false, so the pedometer counts as off until the user enables it.
        boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
        if (userAvailable) {
            return 1;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int getTodayStep() {
        // initDB is called before mDb is read, so the database is ready for the query.
        CustomApplication.getInstance().getModel().initDB();
        EnpDb enpDb = CustomApplication.getInstance().getModel().mDb;
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Sums the steps from 00:00:00 to 23:59:59 of today's local date and casts the total to
        // int for JavaScript.
        return (int) enpDb.sumTotalStepSpan(y, m, d, 0, 0, 0, y, m, d, 23, 59, 59);
    }

    @JavascriptInterface
    public int checkSensorPermission() {
        // Below Android 10 (API Q), ACTIVITY_RECOGNITION is not a runtime permission, so the
        // method reports 1 without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 1;
        int activityRecognition = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION);
        if (activityRecognition == PackageManager.PERMISSION_GRANTED) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * SharedPreferencesからニックネームを返す
     * @return
     */
    @JavascriptInterface
    public String getContributionName() {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        // Returns an empty string when no nickname has been saved.
        return pref.getString("CONTRIBUTION_NAME", "");
    }
}
