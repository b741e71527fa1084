/*
 * Keeps the server's copy of this device's Firebase push token and notification settings current.
 * checkToken exits unless a token was saved earlier and the last successful send is at least
 * DAYS_OF_SEND_INTERVAL days old. It then fetches the current token asynchronously, saves it if it
 * changed, and hands it to sendTokenData. That method packs the user's identity and every push
 * preference from the same SharedPreferences into JSON and posts it on a background thread. Only a
 * non-null reply lets updateTokenLastSendDateNow stamp today, so a failed send is retried on a
 * later check.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.HashMap;

import jp.co.drasato.mbcappli.util.DateUtils;
import jp.co.drasato.mbcappli.util.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmTokenChecker {
    static final String TAG = "FcmTokenChecker";
    static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Minimum age in days of the last successful send before checkToken sends again.
     */
    static final int DAYS_OF_SEND_INTERVAL = 30;

    public static void checkToken(final Context context) {
        final SharedPreferences sp = SpAppPref.getPref(context);
        final String savedToken = sp.getString("PUSH_TOKEN", "");
        // checkToken never creates the first token: with no saved PUSH_TOKEN it returns without
        // contacting Firebase.
        if ("".equals(savedToken)) {
            return;
        }

        {
            // No stored date means there has been no successful send yet, so the interval check is
            // skipped. Otherwise a count of 29 days returns early, and 30 or more proceeds.
            final String lastSendDate = sp.getString("PUSH_TOKEN_LAST_SEND_DATE", null);
            if (lastSendDate != null) {
                long diffDays = DateUtils.getDiffDaysFromPastToNow(lastSendDate);
                if (diffDays < DAYS_OF_SEND_INTERVAL) {
                    return;
                }
            }
        }

        // The token arrives in a later callback, so checkToken returns before anything is saved or
        // sent. A failed task drops out silently and leaves the last-send date untouched, so the
        // next call tries again.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                final String token = task.getResult().getToken();
                // Only a changed token is written, and commit blocks until it is stored. The send
                // below runs either way, because the interval has already elapsed.
                if (!token.equals(savedToken)) {
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("PUSH_TOKEN", token);
                    ed.commit();
                }

                sendTokenData(context, token);
            }
        });
    }

    /**
     * Snapshots the user identity and every push preference, serialises them into one JSON string
     * and posts it off the main thread. On any non-null reply it records today as the last send
     * date.
     */
    private static void sendTokenData(final Context context, final String token) {
        final SharedPreferences pref = SpAppPref.getPref(context);

        // data
        final String user_id = pref.getString("USER_ID", "");
        final String user_key = pref.getString("USER_KEY", "");

        // These defaults decide what is reported for settings that were never stored. Most are
        // true, but PUSH_ADVISORY, PUSH_EVENING_NEWS and PUSH_KAZAN default to false.
        final String furusato_code = pref.getString("PUSH_FURUSATO_CODE", "");
        final boolean push_eruption = pref.getBoolean("PUSH_ERUPTION", true);

        final boolean push_eruption_area1 = pref.getBoolean("ERUPTION_AREA1", true);
        final boolean push_eruption_area2 = pref.getBoolean("ERUPTION_AREA2", true);
        final boolean push_eruption_area3 = pref.getBoolean("ERUPTION_AREA3", true);
        final boolean push_eruption_area4 = pref.getBoolean("ERUPTION_AREA4", true);
        final boolean push_eruption_area5 = pref.getBoolean("ERUPTION_AREA5", true);
        final boolean push_eruption_area6 = pref.getBoolean("ERUPTION_AREA6", true);
        final boolean push_eruption_area7 = pref.getBoolean("ERUPTION_AREA7", true);
        final boolean push_eruption_area8 = pref.getBoolean("ERUPTION_AREA8", true);

        final boolean push_volcanic_ash = pref.getBoolean("PUSH_VOLCANIC_ASH", true);
        final boolean volcanic_time = pref.getBoolean("VOLCANIC_TIME", true);
        // Stored hours fall back to AppModel's defaults of 7 and 21.
        final int volcanic_push_start = pref.getInt("VOLCANIC_START_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_START);
        final int volcanic_push_end = pref.getInt("VOLCANIC_END_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_END);

        final boolean push_typhoon = pref.getBoolean("PUSH_TYPHOON", true);

        final boolean push_weather_warning = pref.getBoolean("PUSH_WEATHER_WARNING", true);
        final boolean push_advisory = pref.getBoolean("PUSH_ADVISORY", false);
        final boolean push_sediment_disaster = pref.getBoolean("PUSH_SEDIMENT_DISASTER", true);
        final boolean push_tornade = pref.getBoolean("PUSH_TORNADE", true);
        final boolean push_earthquake = pref.getBoolean("PUSH_EARTHQUAKE", true);
        final boolean push_tsunami = pref.getBoolean("PUSH_TSUNAMI", true);

        final boolean push_news_flash = pref.getBoolean("PUSH_NEWS_FLASH", true);
        final boolean push_evening_news = pref.getBoolean("PUSH_EVENING_NEWS", false);

        final boolean push_municipality = pref.getBoolean("PUSH_MUNICIPALITY", true);
        final boolean push_bangumi = pref.getBoolean("PUSH_BANGUMI", true);
        final boolean push_preview = pref.getBoolean("PUSH_PREVIEW", true);

        final boolean push_deals = pref.getBoolean("PUSH_DEALS", true);
        final boolean push_kazan = pref.getBoolean("PUSH_KAZAN", false);

        final JSONObject obj = new JSONObject();
        try {
            // token status city_code
            obj.put("token", token);
            // Status defaults to "1" and the city code to an empty string when nothing is stored.
            obj.put("status", pref.getString("PUSH_STATUS", "1"));
            obj.put("citycode", pref.getString("PUSH_CITY_CODE", ""));

            // Morning cue
            obj.put("asaichi_push", pref.getBoolean("PUSH_ASAICHI", true));
            obj.put("asaichi_sun", pref.getBoolean("ASAICHI_SUN", true));
            obj.put("asaichi_mon", pref.getBoolean("ASAICHI_MON", true));
            obj.put("asaichi_tue", pref.getBoolean("ASAICHI_TUE", true));
            obj.put("asaichi_wed", pref.getBoolean("ASAICHI_WED", true));
            obj.put("asaichi_thu", pref.getBoolean("ASAICHI_THU", true));
            obj.put("asaichi_fri", pref.getBoolean("ASAICHI_FRI", true));
            obj.put("asaichi_sat", pref.getBoolean("ASAICHI_SAT", true));
            obj.put("asaichi_time", pref.getInt("ASAICHI_TIME", 0));

            // furusato_code
            obj.put("furusato_code", furusato_code);

            // Eruption
            obj.put("eruption_push", push_eruption);
            obj.put("eruption_area1", push_eruption_area1);
            obj.put("eruption_area2", push_eruption_area2);
            obj.put("eruption_area3", push_eruption_area3);
            obj.put("eruption_area4", push_eruption_area4);
            obj.put("eruption_area5", push_eruption_area5);
            obj.put("eruption_area6", push_eruption_area6);
            obj.put("eruption_area7", push_eruption_area7);
            obj.put("eruption_area8", push_eruption_area8);

            obj.put("volcanic_ash_push", push_volcanic_ash);
            // With VOLCANIC_TIME off, the stored hours are ignored and the window is sent as 0 to
            // 23.
            obj.put("volcanic_push_start", volcanic_time ? volcanic_push_start : 0);
            obj.put("volcanic_push_end", volcanic_time ? volcanic_push_end : 23);

            obj.put("typhoon_weather_push", push_typhoon);
            obj.put("weather_push", push_weather_warning);
            obj.put("chuihou_push", push_advisory);
            obj.put("sediment_push", push_sediment_disaster);
            obj.put("tornade_push", push_tornade);
            obj.put("earthquake_push", push_earthquake);
            obj.put("tsunami_push", push_tsunami);

            // News
            obj.put("news_flash_push", push_news_flash);
            obj.put("evening_news_push", push_evening_news);

            // municipality
            obj.put("municipality_push", push_municipality);

            // Programs
            obj.put("bangumi_oshirase_push", push_bangumi);
            obj.put("preview_film_push", push_preview);

            // Coupon
            obj.put("coupon_push", push_deals);
            obj.put("kazan_push", push_kazan);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        // THREAD_POOL_EXECUTOR runs the post concurrently rather than on AsyncTask's serial queue.
        // The JSON text reaches doInBackground as params[0].
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // The server receives three form fields, with the whole settings JSON nested as
                // the single data value, encoded as UTF-8.
                final HashMap<String, String> data = new HashMap<>();
                data.put("user_id", user_id);
                data.put("user_key", user_key);
                data.put("data", params[0]);
                String s = null;
                final HttpManager manager = new HttpManager();
                try {
                    s = manager.doPost(SpAppURL.TOKEN, data, "UTF-8");
                } catch (IOException e) {
                    // An IOException is only logged and leaves s null, which onPostExecute treats
                    // as failure.
                    Log.e(TAG, e.getMessage(), e);
                }

                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                // Any non-null reply counts as success, since its content is not examined. A null
                // reply leaves the date unchanged, so the next checkToken resends.
                if (s == null) {
                    // error.
                    return;
                }

                updateTokenLastSendDateNow(context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj.toString());
    }

    /**
     * Stores today's date through DateUtils in the form that checkToken later passes to
     * DateUtils.getDiffDaysFromPastToNow; apply writes asynchronously.
     */
    public static void updateTokenLastSendDateNow(final Context context) {
        SharedPreferences.Editor ed = SpAppPref.getPref(context).edit();
        ed.putString("PUSH_TOKEN_LAST_SEND_DATE", DateUtils.getTodayDateString());
        ed.apply();
    }
}
