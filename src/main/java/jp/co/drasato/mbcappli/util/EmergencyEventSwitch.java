package jp.co.drasato.mbcappli.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.SpAppURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 緊急サービスの切り替え.
 * Run on a worker thread: fetches the current emergency event ({"id": int, "url": String}, or {}
 * when there is none). An event whose id differs from the stored one is stored and passed to
 * onOpen; one already seen goes to onThrough. Both are called on the given Handler's thread.
 * No event or no answer does nothing.
 */
public abstract class EmergencyEventSwitch implements Runnable {

    static final String TAG = "EmergencyEventSwitch";

    private final Handler mHandler;

    public EmergencyEventSwitch(Handler handler) {
        mHandler = handler;
    }

    /**
     * 新しい緊急イベントを開く.
     */
    protected abstract void onOpen(String url);

    /**
     * 表示済みの緊急イベント.
     */
    protected abstract void onThrough(Integer id, String url);

    protected abstract SharedPreferences sharedPreferences();

    @Override
    public void run() {
        String result = null;
        HttpManager http = new HttpManager();
        try {
            result = http.doGet(SpAppURL.EMERGE_EVENT);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (result == null) {
            return;
        }

        final int id;
        final String url;
        try {
            JSONObject json = new JSONObject(result);
            // 緊急イベントなし
            if (!json.has("id")) {
                return;
            }
            id = json.getInt("id");
            url = json.getString("url");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }

        SharedPreferences pref = sharedPreferences();
        if (pref.contains(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID)
                && pref.getInt(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, 0) == id) {
            // 表示済み
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onThrough(id, url);
                }
            });
            return;
        }

        // 新しい緊急イベントを記憶して開く
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, id);
        editor.apply();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onOpen(url);
            }
        });
    }
}
