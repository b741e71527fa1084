/*
 * Runs a first-launch setup screen where the user picks a home city within prefecture code 46 and
 * an optional furusato city for push notifications. On creation it requests the notification
 * permission on Android 13 and later, fetches the city list from the server, stores the list in
 * the application model and fills two spinners from it. Pressing OK writes the selections and
 * every push preference (existing values or defaults) to SharedPreferences and marks first setup
 * as done. When a push token is already stored, it also posts the full settings to the token
 * endpoint before confirming. After a successful save the user moves on to MainActivity, while a
 * network failure shows an error dialog that closes the screen.
 */
package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.adapter.PairAdapter;
import jp.co.drasato.mbcappli.util.AppVersion;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;
import jp.co.drasato.mbcappli.util.StringUtils;
import jp.co.drasato.mbcappli.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spinner contents come from the city list kept in the application model under key "46". The
 * spinners stay null until that list has loaded, and update_setting checks for this before reading
 * them.
 */
public class SettingsFirstActivity extends AppCompatActivity {

    /**
     * Tag for the IOException and JSONException entries written with Log.e below.
     */
    static final String TAG = "SettingFirst";
    static final boolean DEBUG = false;

    // データ受け取り
    Boolean isYouTubeLive;

    //ローカルデータ
    private ArrayList<String[]> mCityList = new ArrayList<>();

    //市町村アダプター
    PairAdapter mCityAdapter;
    /**
     * Home-city spinner. Its adapter lists the prefecture's cities followed by two
     * out-of-prefecture entries. It stays null until initSpinner_city runs.
     */
    private Spinner mSpinner_push_city;

    //ふるさとアダプター
    PairAdapter mFurusatoAdapter;
    /**
     * Furusato spinner. Its first row has an empty key meaning no selection, which update_setting
     * saves as an empty code.
     */
    private Spinner mSpinner_furusato;

    /**
     * Builds the screen and starts two asynchronous steps: the permission request and the city
     * list load. The OK button is wired before the spinners exist, so a tap before the list
     * arrives is ignored by update_setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_first);
        ViewUtils.setEdgePaddingFor35(this);

        Intent intent = getIntent();
        // Carried through unchanged and handed to MainActivity once the settings are saved. It is
        // false when the launching intent did not set it.
        isYouTubeLive = intent.getBooleanExtra("is_youtube_live", false);

        findViewById(R.id.settingFirstPushOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_setting();
            }
        });

        //通知権限のチェック（Android 13以上じゃないとできない）
        checkNotificationPermission();

        //都市リストをアダプターにセット
        if (mCityList == null || mCityList.size() == 0) {
            //都市リストが無い場合はAPIから取得
            loadCityData();
        } else {
            // Either branch ends in initSpinner_city, but the fetch path calls it only after the
            // model has been filled.
            initSpinner_city();
        }
    }

    //サーバーエラー用のダイアログ
    private void showServerErrorDialog() {
        // Network callbacks can arrive after the user has left, so no dialog is shown for an
        // activity that is already finishing.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.alert_title_error);
        dialog.setMessage(R.string.alert_message_network_error);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing this dialog also closes the screen. Both the city load and the settings
                // upload therefore end setup here on a network failure.
                finish();
            }
        });

        dialog.create().show();
    }

    //設定保存完了後の表示
    private void showDialogAfterSetting() {
        // Not shown once the user has left this screen with Back while the upload was running.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("設定情報を保存しました。");
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Moves on to MainActivity with the same is_youtube_live flag this screen
                // received. The screen then finishes, so Back does not return to setup.
                Intent intent = new Intent(SettingsFirstActivity.this, MainActivity.class);
                intent.putExtra("is_youtube_live", isYouTubeLive); // インテントにデータを追加
                startActivity(intent); // MainActivityを起動
                finish();
            }
        });

        dialog.create().show();
    }

    // APIから地域データを取得
    private void loadCityData() {
        // The GET runs on the thread pool. onPostExecute runs on the main thread, where the
        // dialogs and spinners can be touched.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();

                try {
                    // Returns the response body, or null from the catch below on an IOException. A
                    // null result leads to the error dialog.
                    return httpManager.doGet(SpAppURL.CITY);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // The body must be a JSON array of city objects. A parse failure lands in the
                    // catch and shows the same error dialog as a network failure.
                    JSONArray dataArray = new JSONArray(result);
                    ArrayList<String[]> list = new ArrayList<>();
                    for (int i = 0, size = dataArray.length(); i < size; i++) {
                        JSONObject data = (JSONObject) dataArray.get(i);

                        //「都市コード」の読み込み＆チェック
                        String key = JSONUtils.optString(data, "citycode", "");
                        // Entries without a citycode are dropped, so every stored row has a
                        // non-empty key.
                        if (key.equals("")) {
                            continue;
                        }

                        //「都市名」の読み込み＆セット
                        String value = JSONUtils.optString(data, "cityname", "");

                        //鹿児島県（46）のコードのみ
                        String areaTrm = key.substring(0, 2);
                        // Keeps only codes whose first two characters are 46, so "46201" is kept
                        // and "45201" is dropped. The filtered list replaces the model's entry for
                        // 46, and initSpinner_city reads it back from the model rather than from
                        // this local list.
                        if ("46".equals(areaTrm)) {
                            list.add(new String[]{key, value});
                        }
                    }
                    //Modelへ保存
                    ((CustomApplication) getApplicationContext()).getModel().setCityList("46", list);

                    //保存後に地域選択アダプターをセット
                    initSpinner_city();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //push通知許可のリクエスト
    private void checkNotificationPermission() {

        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so nothing is requested on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            int mypermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

            if (mypermission != PackageManager.PERMISSION_GRANTED) {

                // Uses request code 0. The answer only goes to super in
                // onRequestPermissionsResult, so setup continues whether or not permission is
                // granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    //通知許可の結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //APIから取得後＆ローカルデータ読み込み後に呼ばれる
    //地域選択の表示
    private void initSpinner_city() {
        //地域選択アダプターのセット
        mCityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        //「都市リストをModelから読む」
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList("46");
        // Reads back the list that loadCityData stored in the model. The two fixed entries are
        // appended after the cities, so index 0 is the first city returned by the server.
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] set = mCityList.get(i);
                mCityAdapter.add(new KeyValuePair(set[0], set[1]));
            }

            //鹿児島県外と海外をいれる
            mCityAdapter.add(new KeyValuePair("00000", "鹿児島県外"));
            // Codes 00000 and 00001 stand for outside the prefecture and abroad. They are
            // non-empty, so update_setting saves them unchanged as the city code.
            mCityAdapter.add(new KeyValuePair("00001", "海外"));
        }
        mCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //----地域

        mSpinner_push_city = findViewById(R.id.setting_push_city_sp);
        mSpinner_push_city.setAdapter(mCityAdapter);
        mSpinner_push_city.setSelection(0);//初回時は先頭を選択

        //----ふるさと選択

        mFurusatoAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        //先頭に「選択しない」
        mFurusatoAdapter.add(new KeyValuePair("", "選択しない"));

        //市町村の項目
        for (int i = 0; i < mCityList.size(); i++) {
            // Holds the same rows as the city spinner minus the two fixed entries. They follow the
            // empty-key "選択しない" row, so position 0 means no furusato.
            String[] set = mCityList.get(i);
            mFurusatoAdapter.add(new KeyValuePair(set[0], set[1]));
        }
        mFurusatoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_furusato = findViewById(R.id.setting_push_hurusato_sp);//ふるさと用
        mSpinner_furusato.setAdapter(mFurusatoAdapter);
        mSpinner_furusato.setSelection(0);//初回時は「選択しない」を選択

    }

    // 地域選択後，「登録ボタン」を押したとき
    private void update_setting() {
        // Called from the OK button. It reads both spinners, which initSpinner_city sets up once
        // the city list has loaded. Until then the tap does nothing.
        if (mSpinner_push_city == null) {
            return;
        }
        // All reads and writes below go to this one preferences file. The getters still see the
        // old values, because the editor's changes apply only at the commit further down.
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        String citycode = "";
        String furusato = "";

        //----都市選択
        //選択された行を取得
        KeyValuePair city = (KeyValuePair) mSpinner_push_city.getSelectedItem();
        // A key that isEmptyTrm reports as empty is replaced by 46201 before it is saved as
        // PUSH_CITY_CODE. Any other key, including 00000 and 00001, is saved as is.
        if (StringUtils.isEmptyTrm(city.getKey())) {
            citycode = "46201";
            editor.putString("PUSH_CITY_CODE", citycode);
        } else {
            citycode = city.getKey();
            editor.putString("PUSH_CITY_CODE", citycode);
        }

        //----ふるさと選択
        //選択された行を取得
        KeyValuePair hurusato = (KeyValuePair) mSpinner_furusato.getSelectedItem();
        // The first row, whose key is empty, saves PUSH_FURUSATO_CODE as an empty string, while
        // any city row saves its own code.
        if (StringUtils.isEmptyTrm(hurusato.getKey())) {
            furusato = "";
            editor.putString("PUSH_FURUSATO_CODE", furusato);
        } else {
            furusato = hurusato.getKey();
            editor.putString("PUSH_FURUSATO_CODE", furusato);
        }

        //----spから「プッシュ設定のステータス」を取得

        boolean asaichi_push = pref.getBoolean("PUSH_ASAICHI", true);
        // Each push setting is read with its default and written back, so keys never set before
        // are stored explicitly. The values are also kept in locals, which the upload task below
        // sends and saves again. Most defaults are true, but PUSH_ADVISORY, PUSH_EVENING_NEWS and
        // PUSH_KAZAN default to false.
        editor.putBoolean("PUSH_ASAICHI", asaichi_push);
        boolean asaichi_sun = pref.getBoolean("ASAICHI_SUN", true);
        editor.putBoolean("ASAICHI_SUN", asaichi_sun);
        boolean asaichi_mon = pref.getBoolean("ASAICHI_MON", true);
        editor.putBoolean("ASAICHI_MON", asaichi_mon);
        boolean asaichi_tue = pref.getBoolean("ASAICHI_TUE", true);
        editor.putBoolean("ASAICHI_TUE", asaichi_tue);
        boolean asaichi_wed = pref.getBoolean("ASAICHI_WED", true);
        editor.putBoolean("ASAICHI_WED", asaichi_wed);
        boolean asaichi_thu= pref.getBoolean("ASAICHI_THU", true);
        editor.putBoolean("ASAICHI_THU", asaichi_thu);
        boolean asaichi_fri = pref.getBoolean("ASAICHI_FRI", true);
        editor.putBoolean("ASAICHI_FRI", asaichi_fri);
        boolean asaichi_sat= pref.getBoolean("ASAICHI_SAT", true);
        editor.putBoolean("ASAICHI_SAT", asaichi_sat);
        // ASAICHI_TIME defaults to 0 when it was never set.
        int asaichi_time = pref.getInt("ASAICHI_TIME", 0);
        editor.putInt("ASAICHI_TIME", asaichi_time);

        boolean eruption_push = pref.getBoolean("PUSH_ERUPTION", true);
        editor.putBoolean("PUSH_ERUPTION", eruption_push);
        boolean eruption_area1 = pref.getBoolean("ERUPTION_AREA1", true);
        editor.putBoolean("ERUPTION_AREA1", eruption_area1);
        boolean eruption_area2 = pref.getBoolean("ERUPTION_AREA2", true);
        editor.putBoolean("ERUPTION_AREA2", eruption_area2);
        boolean eruption_area3 = pref.getBoolean("ERUPTION_AREA3", true);
        editor.putBoolean("ERUPTION_AREA3", eruption_area3);
        boolean eruption_area4 = pref.getBoolean("ERUPTION_AREA4", true);
        editor.putBoolean("ERUPTION_AREA4", eruption_area4);
        boolean eruption_area5 = pref.getBoolean("ERUPTION_AREA5", true);
        editor.putBoolean("ERUPTION_AREA5", eruption_area5);
        boolean eruption_area6 = pref.getBoolean("ERUPTION_AREA6", true);
        editor.putBoolean("ERUPTION_AREA6", eruption_area6);
        boolean eruption_area7= pref.getBoolean("ERUPTION_AREA7", true);
        editor.putBoolean("ERUPTION_AREA7", eruption_area7);
        boolean eruption_area8 = pref.getBoolean("ERUPTION_AREA8", true);
        editor.putBoolean("ERUPTION_AREA8", eruption_area8);
        boolean volcanic_ash_push = pref.getBoolean("PUSH_VOLCANIC_ASH", true);
        editor.putBoolean("PUSH_VOLCANIC_ASH", volcanic_ash_push);
        boolean volcanic_push_time = pref.getBoolean("VOLCANIC_TIME", true);
        editor.putBoolean("VOLCANIC_TIME", volcanic_push_time);
        // The volcanic window defaults to AppModel's start and end constants. VOLCANIC_TIME
        // decides below whether this window or the whole day is sent.
        int volcanic_push_start = pref.getInt("VOLCANIC_START_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_START);
        editor.putInt("VOLCANIC_START_TIME", volcanic_push_start);
        int volcanic_push_end = pref.getInt("VOLCANIC_END_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_END);
        editor.putInt("VOLCANIC_END_TIME", volcanic_push_end);
        boolean typhoon_weather_push= pref.getBoolean("PUSH_TYPHOON", true);
        editor.putBoolean("PUSH_TYPHOON", typhoon_weather_push);
        boolean weather_push = pref.getBoolean("PUSH_WEATHER_WARNING", true);
        editor.putBoolean("PUSH_WEATHER_WARNING", weather_push);
        boolean advisory_push = pref.getBoolean("PUSH_ADVISORY", false);
        editor.putBoolean("PUSH_ADVISORY", advisory_push);
        boolean sediment_push = pref.getBoolean("PUSH_SEDIMENT_DISASTER", true);
        editor.putBoolean("PUSH_SEDIMENT_DISASTER", sediment_push);

        boolean tornade_push = pref.getBoolean("PUSH_TORNADE", true);
        editor.putBoolean("PUSH_TORNADE", tornade_push);
        boolean earthquake_push = pref.getBoolean("PUSH_EARTHQUAKE", true);
        editor.putBoolean("PUSH_EARTHQUAKE", earthquake_push);
        boolean tsunami_push = pref.getBoolean("PUSH_TSUNAMI", true);
        editor.putBoolean("PUSH_TSUNAMI", tsunami_push);
        boolean news_flash_push = pref.getBoolean("PUSH_NEWS_FLASH", true);
        editor.putBoolean("PUSH_NEWS_FLASH", news_flash_push);
        boolean evening_news_push = pref.getBoolean("PUSH_EVENING_NEWS", false);
        editor.putBoolean("PUSH_EVENING_NEWS", evening_news_push);
        boolean municipality_push = pref.getBoolean("PUSH_MUNICIPALITY", true);
        editor.putBoolean("PUSH_MUNICIPALITY", municipality_push);
        boolean bangumi_push = pref.getBoolean("PUSH_BANGUMI", true);
        editor.putBoolean("PUSH_BANGUMI", bangumi_push);
        boolean preview_film_push = pref.getBoolean("PUSH_PREVIEW", true);
        editor.putBoolean("PUSH_PREVIEW", preview_film_push);
        boolean coupon_push = pref.getBoolean("PUSH_DEALS", true);
        editor.putBoolean("PUSH_DEALS", coupon_push);
        boolean kazan_push = pref.getBoolean("PUSH_KAZAN", false);
        editor.putBoolean("PUSH_KAZAN", kazan_push);

        // Marks first setup as done for prefecture 46 and records the app version code that
        // completed it.
        editor.putString("PREF_CODE", "46");
        editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));
        editor.putString("HAS_FIRST_SETTING", "1");
        // commit writes synchronously, so the furusato code saved above is in place when the
        // background task reads PUSH_FURUSATO_CODE back.
        editor.commit();

        // Without a stored push token there is nothing to register, so the confirmation dialog is
        // shown at once. With a token, the settings are posted first and the dialog waits for a
        // valid response.
        String token = pref.getString("PUSH_TOKEN", "");//登録済みのトークン
        if (!token.equals("")) {
            //送信する都市コード
            final String citycode_tmp = citycode;

            //トークン送信
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    SharedPreferences pref = SpAppPref.getPref(SettingsFirstActivity.this);

                    // The form fields are user_id and user_key from preferences (empty strings
                    // when absent), plus data, which is the settings object below serialized as a
                    // JSON string.
                    HashMap<String, String> param = new HashMap<>();
                    param.put("user_id", pref.getString("USER_ID", ""));
                    param.put("user_key", pref.getString("USER_KEY", ""));
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", token);
                        obj.put("status", "1");
                        obj.put("citycode", citycode_tmp);
                        obj.put("furusato_code", pref.getString("PUSH_FURUSATO_CODE", ""));
                        obj.put("asaichi_push", asaichi_push);
                        obj.put("asaichi_sun", asaichi_sun);
                        obj.put("asaichi_mon", asaichi_mon);
                        obj.put("asaichi_tue", asaichi_tue);
                        obj.put("asaichi_wed", asaichi_wed);
                        obj.put("asaichi_thu", asaichi_thu);
                        obj.put("asaichi_fri", asaichi_fri);
                        obj.put("asaichi_sat", asaichi_sat);
                        obj.put("asaichi_time", asaichi_time);
                        obj.put("eruption_push", eruption_push);
                        obj.put("eruption_area1", eruption_area1);
                        obj.put("eruption_area2", eruption_area2);
                        obj.put("eruption_area3", eruption_area3);
                        obj.put("eruption_area4", eruption_area4);
                        obj.put("eruption_area5", eruption_area5);
                        obj.put("eruption_area6", eruption_area6);
                        obj.put("eruption_area7", eruption_area7);
                        obj.put("eruption_area8", eruption_area8);
                        obj.put("volcanic_ash_push", volcanic_ash_push);
                        // When VOLCANIC_TIME is false, the whole day is sent instead of the stored
                        // window. For example, a stored 6 and 20 with the flag off are sent as 0
                        // and 23.
                        obj.put("volcanic_push_start", (volcanic_push_time ? volcanic_push_start : 0));
                        obj.put("volcanic_push_end", (volcanic_push_time ? volcanic_push_end : 23));
                        obj.put("typhoon_weather_push", typhoon_weather_push);
                        obj.put("weather_push", weather_push);
                        // From here on, some server field names differ from the preference keys:
                        // PUSH_ADVISORY is sent as chuihou_push and PUSH_BANGUMI as
                        // bangumi_oshirase_push.
                        obj.put("chuihou_push", advisory_push);
                        obj.put("sediment_push", sediment_push);
                        obj.put("tornade_push", tornade_push);
                        obj.put("earthquake_push", earthquake_push);
                        obj.put("tsunami_push", tsunami_push);
                        obj.put("news_flash_push", news_flash_push);
                        obj.put("evening_news_push", evening_news_push);
                        obj.put("municipality_push", municipality_push);
                        obj.put("bangumi_oshirase_push", bangumi_push);
                        obj.put("preview_film_push", preview_film_push);
                        obj.put("coupon_push", coupon_push);
                        obj.put("kazan_push", kazan_push);
                    } catch (JSONException e) {
                        // A JSONException is only printed, and the object built up to that point
                        // is still sent.
                        e.printStackTrace();
                    }
                    param.put("data", obj.toString());
                    HttpManager httpManager = new HttpManager();

                    try {
                        // Posts the form encoded as UTF-8. An IOException is logged and yields
                        // null.
                        return httpManager.doPost(SpAppURL.TOKEN, param, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // On a network failure the error dialog closes this screen. The settings
                    // committed above remain saved.
                    if (result == null) {
                        showServerErrorDialog();
                        return;
                    }

                    // Only a body that parses as a JSON object counts as success, and its contents
                    // are not read.
                    try {
                        // レスポンスがJSONであることを確認
                        new JSONObject(result);

                        SharedPreferences pref = SpAppPref.getPref(SettingsFirstActivity.this);
                        SharedPreferences.Editor prefEditor = pref.edit();
                        // PUSH_STATUS 1 records that the server accepted the registration. The
                        // remaining puts rewrite values that were committed before the upload.
                        prefEditor.putString("PUSH_STATUS", "1");
                        prefEditor.putString("PUSH_CITY_CODE", citycode_tmp);
                        prefEditor.putBoolean("PUSH_ASAICHI", asaichi_push);
                        prefEditor.putBoolean("ASAICHI_SUN", asaichi_sun);
                        prefEditor.putBoolean("ASAICHI_MON", asaichi_mon);
                        prefEditor.putBoolean("ASAICHI_TUE", asaichi_tue);
                        prefEditor.putBoolean("ASAICHI_THU", asaichi_thu);
                        prefEditor.putBoolean("ASAICHI_FRI", asaichi_fri);
                        prefEditor.putBoolean("ASAICHI_SAT", asaichi_sat);
                        prefEditor.putInt("ASAICHI_TIME", asaichi_time);
                        prefEditor.putBoolean("PUSH_ERUPTION", eruption_push);
                        prefEditor.putBoolean("ERUPTION_AREA1", eruption_area1);
                        prefEditor.putBoolean("ERUPTION_AREA2", eruption_area2);
                        prefEditor.putBoolean("ERUPTION_AREA3", eruption_area3);
                        prefEditor.putBoolean("ERUPTION_AREA4", eruption_area4);
                        prefEditor.putBoolean("ERUPTION_AREA5", eruption_area5);
                        prefEditor.putBoolean("ERUPTION_AREA6", eruption_area6);
                        prefEditor.putBoolean("ERUPTION_AREA7", eruption_area7);
                        prefEditor.putBoolean("ERUPTION_AREA8", eruption_area8);
                        prefEditor.putBoolean("PUSH_VOLCANIC_ASH", volcanic_ash_push);
                        prefEditor.putBoolean("VOLCANIC_TIME", volcanic_push_time);
                        prefEditor.putInt("VOLCANIC_START_TIME", volcanic_push_start);
                        prefEditor.putInt("VOLCANIC_END_TIME", volcanic_push_end);
                        prefEditor.putBoolean("PUSH_TYPHOON", typhoon_weather_push);
                        prefEditor.putBoolean("PUSH_WEATHER_WARNING", weather_push);
                        prefEditor.putBoolean("PUSH_ADVISORY", advisory_push);
                        prefEditor.putBoolean("PUSH_SEDIMENT_DISASTER", sediment_push);

                        prefEditor.putBoolean("PUSH_TORNADE", tornade_push);
                        prefEditor.putBoolean("PUSH_EARTHQUAKE", earthquake_push);
                        prefEditor.putBoolean("PUSH_TSUNAMI", tsunami_push);
                        prefEditor.putBoolean("PUSH_NEWS_FLASH", news_flash_push);
                        prefEditor.putBoolean("PUSH_EVENING_NEWS", evening_news_push);
                        prefEditor.putBoolean("PUSH_MUNICIPALITY", municipality_push);
                        prefEditor.putBoolean("PUSH_BANGUMI", bangumi_push);
                        prefEditor.putBoolean("PUSH_PREVIEW", preview_film_push);
                        prefEditor.putBoolean("PUSH_DEALS", coupon_push);
                        prefEditor.putBoolean("PUSH_KAZAN", kazan_push);

                        prefEditor.commit();

                        //トークン最終送信日時を更新
                        FcmTokenChecker.updateTokenLastSendDateNow(SettingsFirstActivity.this);

                        // Reached only after a valid response, so the dialog confirms both the
                        // local save and the server update.
                        showDialogAfterSetting();

                    } catch (JSONException e) {
                        // A body that is not a JSON object is only logged. No dialog appears,
                        // PUSH_STATUS is not written, and the user stays on this screen and can
                        // press OK again.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            showDialogAfterSetting();//トークンが未取得のとき
        }
    }

    //戻るボタン
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without writing any settings.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //backボタンでActivity終了
            finish();
            return true;
        }
        // Other keys return false, reporting them as not handled by this method.
        return false;
    }
}
