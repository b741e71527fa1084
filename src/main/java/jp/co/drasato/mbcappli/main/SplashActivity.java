/*
 * Shows the splash screen, makes sure the server knows this device and its current app and OS
 * versions, and then opens the next screen. onCreate picks one path: with no stored user id it
 * registers the device, if the stored app or OS version differs it sends an update, and otherwise
 * it only waits. DeviceTask posts in the background and, on the UI thread, saves the reply and
 * calls startNextDelayed whether or not the request worked. startNext then chooses the main screen
 * or the first-settings screen and passes on the "target" extra.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import jp.co.drasato.mbcappli.util.AppVersion;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.MySplashUtils;

/**
 * 起動画面。スプラッシュ画像を少しの間表示し、端末登録（USER_ID/USER_KEY）またはバージョン更新の通知を
 * 済ませてから、初期設定画面かホーム画面を開く。通知から来た "target" はそのまま渡す。
 */
public class SplashActivity extends AppCompatActivity {

    static final String TAG = "SplashActivity";

    // スプラッシュ表示時間
    private static final long SPLASH_DELAY_MILLIS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 期間中のスプラッシュ画像（MainActivityの日次ダウンロードで保存）。無ければプレースホルダーのまま
        MySplashUtils.setContext(getApplicationContext());
        // A null path means no splash image is stored for the current period, so the layout's
        // placeholder and its title stay visible.
        String imagePath = MySplashUtils.getNowSplashImagePath();
        if (imagePath != null) {
            ((ImageView) findViewById(R.id.splash_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
            findViewById(R.id.splash_title).setVisibility(View.GONE);
        }

        SharedPreferences pref = SpAppPref.getPref(this);
        String appVersion = AppVersion.getVersionName(this);
        String osVersion = Build.VERSION.RELEASE;
        // Registration is checked first because UPD_DEVICE needs the stored user_id and user_key,
        // which only exist after a successful ADD_DEVICE.
        if (pref.getString(SpAppPref.SP_KEY_USER_ID, "").equals("")) {
            // 端末登録
            new DeviceTask(SpAppURL.ADD_DEVICE, appVersion, osVersion).execute();
        } else if (!pref.getString(SpAppPref.SP_KEY_APP_VERSION, "").equals(appVersion)
                || !pref.getString(SpAppPref.SP_KEY_OS_VERSION, "").equals(osVersion)) {
            // バージョン更新
            new DeviceTask(SpAppURL.UPD_DEVICE, appVersion, osVersion).execute();
        } else {
            // Nothing needs sending, so the splash is shown only for the fixed delay.
            startNextDelayed();
        }
    }

    /**
     * The delay starts when this is called, so after a DeviceTask the splash lasts for the request
     * time plus SPLASH_DELAY_MILLIS.
     */
    private void startNextDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startNext();
            }
        }, SPLASH_DELAY_MILLIS);
    }

    private void startNext() {
        SharedPreferences pref = SpAppPref.getPref(this);
        pref.edit().putBoolean(SpAppPref.SP_KEY_LAUNCHED_APP, true).apply();

        Intent intent;
        // The first-settings flag is stored as the string "1", not a boolean; any other value,
        // including absent, leads to SettingsFirstActivity.
        if (pref.getString(SpAppPref.SP_KEY_HAS_FIRST_SETTING, "").equals("1")) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SettingsFirstActivity.class); // 初期設定画面へ
        }
        // When the launching intent has no "target", null is forwarded and the next screen sees no
        // target.
        intent.putExtra("target", getIntent().getStringExtra("target"));
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    /**
     * 端末情報をurlへ送る。ADD_DEVICEの応答 {user_id, user_key} を保存し、成功時はバージョンも保存する。
     * 失敗しても次の画面へ進み、次回起動時に再送する。
     */
    private class DeviceTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String appVersion;
        private final String osVersion;

        DeviceTask(String url, String appVersion, String osVersion) {
            this.url = url;
            this.appVersion = appVersion;
            this.osVersion = osVersion;
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences pref = SpAppPref.getPref(SplashActivity.this);
            HashMap<String, String> param = new HashMap<>();
            // Only an update sends the stored id and key; a registration sends just the OS and
            // version fields.
            if (url.equals(SpAppURL.UPD_DEVICE)) {
                param.put("user_id", pref.getString(SpAppPref.SP_KEY_USER_ID, ""));
                param.put("user_key", pref.getString(SpAppPref.SP_KEY_USER_KEY, ""));
            }
            param.put("os", "android");
            param.put("os_version", osVersion);
            param.put("app_version", appVersion);
            try {
                return new HttpManager().doPost(url, param, "UTF-8");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // A null result tells onPostExecute that the request failed.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a failed request nothing is saved, so the next launch takes the same branch in
            // onCreate and sends again.
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    SharedPreferences.Editor editor = SpAppPref.getPref(SplashActivity.this).edit();
                    if (url.equals(SpAppURL.ADD_DEVICE)) {
                        // getString throws if the reply lacks user_id or user_key; the catch then
                        // skips apply, so neither the ids nor the versions are stored.
                        editor.putString(SpAppPref.SP_KEY_USER_ID, obj.getString("user_id"));
                        editor.putString(SpAppPref.SP_KEY_USER_KEY, obj.getString("user_key"));
                    }
                    editor.putString(SpAppPref.SP_KEY_APP_VERSION, appVersion);
                    editor.putString(SpAppPref.SP_KEY_OS_VERSION, osVersion);
                    editor.apply();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Runs on success and on every failure, so the app always moves on from the splash.
            startNextDelayed();
        }
    }
}
