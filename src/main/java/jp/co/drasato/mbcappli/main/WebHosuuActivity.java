/*
 * Hosts the pedometer web pages in a WebView and steers navigation between the page, native
 * screens and outside apps. onCreate checks the network and the start URL, configures the WebView
 * and loads the first page. Every link the page opens goes through commonShouldOverrideUrlLoading,
 * which turns custom schemes into server URLs, intents, preference changes or prize-application
 * requests. goBack decides between history navigation, reloading the first page and leaving. The
 * prize flow runs two chained background requests before opening a native form, and
 * startStepService starts the step-counting service from onResume and when the pedometer is
 * switched on.
 */
package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.service.StepSensorService;
import jp.co.drasato.mbcappli.util.EnpDb;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHosuuActivity extends RnbBaseActivity {

    /**
     * Request code sent with the ACTIVITY_RECOGNITION request in requestSensorPermissions.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1;

    private final boolean DEBUG = false;

    /**
     * Intent extra keys read in onCreate: a boolean telling whether the screen was opened from a
     * link, and the URL to load first.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    static final String INTENT_ACTION_EXTRA_URL = "url";

    WebView webView;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * When true, leaving from the first page relaunches MainActivity before finishing, so the user
     * does not fall back to whatever was below this screen.
     */
    private boolean startLinkFlag = false;
    /**
     * goBack compares the WebView's current URL with this value to decide whether to leave. It
     * also reloads this page when no history is left to go back through.
     */
    private String firstPageUrl = "";

    /**
     * History index saved when a ranking link is intercepted; -1 means no return point. For
     * example, if the page at index 3 opens the ranking page at index 4, goBack computes 3 - 4 =
     * -1 and steps back once.
     */
    private int backPageIndex = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web_hosuu);

        // The network check runs before any WebView setup. On failure the dialog's OK finishes the
        // activity, and webView stays null, so goBack, onResume, onPause and onDestroy skip their
        // WebView work.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // The header back button shares the back-key logic in goBack.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes
                // the activities above it, instead of stacking a new one.
                Intent intent = new Intent(WebHosuuActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        Intent intent = getIntent();
        startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        firstPageUrl = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

        // API ドメイン以外は WebView では開かず外部で開く
        if (firstPageUrl != null && !firstPageUrl.startsWith(SpAppURL.URL_FOR_APP)) {
            if (firstPageUrl.startsWith("http:") || firstPageUrl.startsWith("https:")) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(firstPageUrl)));
            }
            finish();
            return;
        }

        webView = findViewById(R.id.webView);
        // https ページ内の http コンテンツは画像等のみ許可し、スクリプトは読み込まない
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach RnbHosuuJavascriptInterface under the name "jsIF". This needs the
        // JavaScript setting enabled on the line above.
        webView.addJavascriptInterface(new RnbHosuuJavascriptInterface(this), "jsIF");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // DOM Storage を使えるようにする
        webView.getSettings().setDomStorageEnabled(true);
        // キャッシュ利用の設定
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.clearCache(true);

        webView.loadUrl(firstPageUrl);
        // Only one analytics event is logged for the start page, chosen by the first matching URL
        // prefix.
        if (firstPageUrl.startsWith(SpAppURL.URL_STEP_PAGE)) {
            mFirebaseAnalytics.logEvent("mbc_pedometer_steps", new Bundle());
        }
        else if (firstPageUrl.startsWith(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE)) {
            mFirebaseAnalytics.logEvent("mbc_pedometer_campaign_list", new Bundle());
        }
        else if (firstPageUrl.startsWith(SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE)) {
            mFirebaseAnalytics.logEvent("mbc_pedometer_campaign_detail", new Bundle());
        }

        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Both overloads forward to commonShouldOverrideUrlLoading, so older platforms (string
        // overload) and newer ones (request overload) route links the same way.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
        });

        webView.setVisibility(View.VISIBLE);
        // ACTIVITY_RECOGNITION is a runtime permission from Android Q, so it is requested only on
        // those versions and only when it is not yet granted.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //ACTIVITY_RECOGNITION パーミッションが無ければ許可を求める
            if (!checkSensorPermissions()) {
                requestSensorPermissions();
            }
        }
    }

    /*
     * 戻るボタン
     *
     */
    private void goBack() {
        // webView is null after an early return from onCreate or after onDestroy, and then back
        // simply closes the screen.
        if (webView == null) {
            finish();
            return;
        }
        String strLoadingUrl = webView.getUrl();
        // On the first page, back leaves the screen. If the screen came from a link, MainActivity
        // is brought up first.
        if (strLoadingUrl.equals(firstPageUrl)) {
            if (startLinkFlag) {
                Intent intent = new Intent(WebHosuuActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        } else
            if (strLoadingUrl.startsWith(SpAppURL.URL_PEDOMETER_RANKING_PAGE)) {
                // Returns to the page that opened the ranking link. Example: saved index 2,
                // current index 5 gives 5 steps back as -3. If history can no longer move that
                // far, the saved index is dropped and the first page is reloaded.
                if (backPageIndex >= 0) {
                    int currentLoadedPageIndex = webView.copyBackForwardList().getCurrentIndex();
                    int steps = backPageIndex - currentLoadedPageIndex;
                    if (webView.canGoBackOrForward(steps)) {
                        webView.goBackOrForward(steps);
                        backPageIndex = -1;
                        return;
                    } else {
                        backPageIndex = -1;
                    }
                }
                webView.loadUrl(firstPageUrl);
            } else {
                // WebView内の戻る処理
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.loadUrl(firstPageUrl);
                }
            }
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        if ("mbcapp://pedometer_setting".equals(url)) {
            // Setting, campaign list and history links become server pages with the user id
            // attached by addQueryOnCustomUrl.
            String customUrl = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_SETTING_PAGE);
            webView.loadUrl(customUrl);
            mFirebaseAnalytics.logEvent("mbc_pedometer_setting", new Bundle());
            return true;
        } else if ("mbcapp://pedometer_campaign_list".equals(url)) {
            String customUrl = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE);
            webView.loadUrl(customUrl);
            mFirebaseAnalytics.logEvent("mbc_pedometer_campaign_list", new Bundle());
            return true;
        } else if (url.startsWith("mbcapp://pedometer_ranking")) {
            // The current history index is recorded before the ranking page loads, so goBack can
            // return to this exact entry.
            backPageIndex = webView.copyBackForwardList().getCurrentIndex();
            Uri rankingParamUri = Uri.parse(url);
            String rankingParam = rankingParamUri.getQuery();
            String customUrl = "";
            if (rankingParam != null && rankingParam.length() != 0) {
                customUrl = SpAppURL.URL_PEDOMETER_RANKING_PAGE + "?" + rankingParam;
            } else {
                customUrl = SpAppURL.URL_PEDOMETER_RANKING_PAGE;
            }
            webView.loadUrl(customUrl);
            mFirebaseAnalytics.logEvent("mbc_pedometer_ranking", new Bundle());
            return true;
        } else if (url.startsWith("mbcapp://pedometer_history")) {
            String customUrl = addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_HISTORY_PAGE);
            webView.loadUrl(customUrl);
            mFirebaseAnalytics.logEvent("mbc_pedometer_history", new Bundle());
            return true;
        } else if ("mbcapp://osSettingPrivacy".equals(url)) {
            // Opens the system details screen for this package through a "package:" URI, where the
            // user can change the app's permissions.
            String packageName = "package:" + getPackageName();
            Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageName));
            startActivity(appInfo);
            return true;
        } else if (url.startsWith("in-app://prize/")) {
            final String prize_id = url.substring(15);// "in-app://prize/" 以降が懸賞ID
            if (prize_id.isEmpty()) {
                // 何も処理はしない
                return true;
            }
            openSubscriptionFromTelop(prize_id);
            return true;
        } else if (url.startsWith("in-app://web/")) {
            String inAppUrl = url.substring(13);
            Uri uri = Uri.parse(inAppUrl);
            if (uri == null) {
                return true;
            }
            if (!AppModel.isMbcDomain(inAppUrl)) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            Intent intent = new Intent(WebHosuuActivity.this, WebViewActivity.class);
            intent.putExtra("url", inAppUrl);
            startActivity(intent);
            return true;
        } else if (url.startsWith("in-app://")) {
            // All other in-app links are resolved by MbcLinkHandler.
            checkInAppLink(url);
            return true;
        } else if (url.startsWith("out-app://web/")) {
            // 外部アプリWEBリンク
            Uri uri = Uri.parse(url.substring(14));
            if (uri == null) {
                return true;
            }
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if ("mbcapp://isPedometerEnabled=true".equals(url)) {
            //歩数計ON
            SharedPreferences.Editor edit = SpAppPref.getPref(WebHosuuActivity.this).edit();
            edit.putBoolean("sp.stepsensor.user.available", true);
            edit.apply();
            // DB Init
            CustomApplication.getInstance().getModel().initDB();
            // データ削除
            EnpDb mDb = CustomApplication.getInstance().getModel().mDb;
            // Passes yesterday's date to deleteSmartStepLog. Calendar months are zero-based, hence
            // the +1; for example, on 1 March the call receives that year, 2 and the last day of
            // February.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            mDb.deleteSmartStepLog(calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH));
            // The two utility values are reset to -1 before the service starts.
            mDb.writeUtilityTable("LATEST_STEP", -1L);
            mDb.writeUtilityTable("LATEST_TIME", -1L);
            // 歩数計起動
            startStepService();
            return true;
        } else if ("mbcapp://isPedometerEnabled=false".equals(url)) {
            //歩数計OFF
            SharedPreferences.Editor edit = SpAppPref.getPref(WebHosuuActivity.this).edit();
            edit.putBoolean("sp.stepsensor.user.available", false);
            edit.apply();
            // 歩数計停止
            Intent service = new Intent(CustomApplication.getInstance(), StepSensorService.class);
            CustomApplication.getInstance().stopService(service);
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // API ドメイン以外と pdf は外部で開き、それ以外は WebView 内で読み込む
            if ( url.startsWith(SpAppURL.URL_FOR_APP)) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (extension != null && extension.contains("pdf")) {
                    Uri uri = Uri.parse(url);
                    startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
            }
            else {
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // Logs analytics by the last path segment. For example, a path ending in
            // "/pedometer_nickname.php" yields "pedometer_nickname.php". A malformed URL is only
            // logged and does not change the false result.
            try {
                URL urlUrl = new URL(url);
                String path = urlUrl.getPath();
                String filename = FilenameUtils.getName(path);
                if (filename != null) {
                    if (filename.equals("pedometer_campaign_detail.php")) {
                        mFirebaseAnalytics.logEvent("mbc_pedometer_campaign_detail", new Bundle());
                    } else if (filename.equals("pedometer_nickname.php")) {
                        mFirebaseAnalytics.logEvent("mbc_pedometer_nickname", new Bundle());
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // WebView 内で読み込む
            return false;
        } else {
            // その他（mailto等)
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    /**
     * Public entry point that passes this activity and the link to MbcLinkHandler.
     */
    public void checkInAppLink(String inAppUrl) {
        MbcLinkHandler.handleWebSpecialLink(this, inAppUrl);
    }

    /**
     * Appends "?uuid=" plus the stored USER_ID directly, so the base URL is expected to have no
     * query of its own. When no id is stored, the result ends in "?uuid=" with an empty value.
     */
    private String addQueryOnCustomUrl(String customUrl) {
        String userId = SpAppPref.getPref(WebHosuuActivity.this).getString("USER_ID", "");
        customUrl += "?uuid=" + userId;
        return customUrl;
    }

    /**
     * True only when ACTIVITY_RECOGNITION is currently granted.
     */
    private boolean checkSensorPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION);

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestSensorPermissions() {
        String[] PERMISSIONS_SENSOR = {
                Manifest.permission.ACTIVITY_RECOGNITION
        };
        ActivityCompat.requestPermissions(this, PERMISSIONS_SENSOR, REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR);
    }

    /**
     * Informational dialog whose OK only dismisses it, unlike showServerErrorDialog, whose OK
     * closes the screen.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alert.create().show();
    }


    /**
     * First stage of a prize application. It checks the prize on the server with the prize id and
     * the stored user id on a pool thread. The reply is then handled on the UI thread, which
     * either shows a message, opens a hook page, opens the ad page, or calls openSubscriptionForm
     * for the second request.
     */
    public void openSubscriptionFromTelop(final String prize_id){

        final SharedPreferences pref = SpAppPref.getPref(WebHosuuActivity.this);
        final String uuid = pref.getString("USER_ID", "");

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    result = http.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prize_id + "&uuid=" + uuid);
                } catch (IOException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means doGet threw IOException, so the network error dialog is
                // shown and its OK finishes the screen.
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject jsonData = new JSONObject(result);
                    // has_sent is checked before status, so an already-applied reply always gets
                    // that message. A missing has_sent counts as not yet applied, and a missing
                    // status counts as failure.
                    String hasSent = jsonData.optString("has_sent", "0");
                    if ("1".equals(hasSent)) {
                        showMessageDialog("既に応募済みです");
                        return;
                    }
                    String status = jsonData.optString("status", "0");
                    if ("0".equals(status)) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }
                    String hook_url = jsonData.optString("hook_url", "");
                    // A missing page_flg reads as 0. Only the value 2 opens the hook page in
                    // WebAllAllowActivity; any other value sends it to an outside viewer.
                    int hookPageFlg = jsonData.optInt("page_flg", 0);
                    if (!hook_url.equals("")) {
                        //フックページが設定されている場合
                        Intent intent;

                        if (hookPageFlg == 2) {
                            //フック先ページの表示フラグが２の場合は全ての表示を許可
                            intent = new Intent(WebHosuuActivity.this, WebAllAllowActivity.class);
                            intent.putExtra("url", hook_url);
                            startActivity(intent);
                        } else {
                            Uri uri = Uri.parse(hook_url);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);
                        }
                    } else {
                        String use_koukoku = jsonData.optString("use_koukoku", "");
                        String koukoku_timing = jsonData.optString("koukoku_timing", "");

                        // The ad page is used only when both use_koukoku and koukoku_timing are
                        // "1". Otherwise the form is fetched directly.
                        if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                            // 広告を使う
                            String url = SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=" + prize_id;
                            Intent intent = new Intent(WebHosuuActivity.this, SubscriptionListActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {
                            openSubscriptionForm(prize_id);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged here, and no dialog is shown.
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second stage: fetches the full prize definition with the id appended to PRIZE_GET_PRIZE. It
     * copies the fields into a SubscriptionInfoData and opens SubscriptionActivity with it as the
     * "data" extra. Every getString throws JSONException when a key is missing, so one absent
     * field stops the whole form and shows the failure message.
     */
    private void openSubscriptionForm(final String prize_id){

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... urlArray) {
                HttpManager http = new HttpManager();

                String result = null;
                try {
                    result = http.doGet(SpAppURL.PRIZE_GET_PRIZE + prize_id);
                } catch (IOException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject jsonData = new JSONObject(result);

                    //プログラム側で使う為のBeanクラスを生成
                    SubscriptionInfoData data = new SubscriptionInfoData();
                    data.setId(Integer.parseInt(jsonData.getString("id")));
                    data.setViewtext(jsonData.getString("viewtext"));

                    //サービス情報等リンクの項目
                    data.setLink_label(jsonData.getString("link_label"));
                    data.setLink_url(jsonData.getString("link_url"));

                    data.setTitle(jsonData.getString("title"));

                    //ユーザ情報のフラグ
                    data.setUse_address(jsonData.getString("use_address"));

                    data.setUse_name(jsonData.getString("use_name"));
                    data.setUse_pic(jsonData.getString("use_pic"));
                    data.setUse_furigana(jsonData.getString("use_furigana"));
                    data.setUse_nickname(jsonData.getString("use_nickname"));
                    data.setUse_age(jsonData.getString("use_age"));
                    data.setUse_sex(jsonData.getString("use_sex"));
                    data.setUse_mailaddress(jsonData.getString("use_mailaddress"));
                    data.setUse_tel(jsonData.getString("use_tel"));
                    data.setUse_blood(jsonData.getString("use_blood"));

                    //キーワード
                    data.setUse_keyword(jsonData.getString("use_keyword"));

                    //プレゼント
                    data.setUse_present(jsonData.getString("use_present"));

                    //感想
                    data.setUse_impression(jsonData.getString("use_impression"));

                    //アンケート
                    data.setUse_survey(jsonData.getString("use_survey"));
                    data.setSurvey_title(jsonData.getString("survey_title"));

                    // ユーザ情報の必須
                    data.setRequire_address(jsonData.getString("require_address"));
                    data.setRequire_name(jsonData.getString("require_name"));
                    data.setRequire_pic(jsonData.getString("require_pic"));
                    data.setRequire_furigana(jsonData.getString("require_furigana"));
                    data.setRequire_nickname(jsonData.getString("require_nickname"));
                    data.setRequire_age(jsonData.getString("require_age"));
                    data.setRequire_sex(jsonData.getString("require_sex"));
                    data.setRequire_mailaddress(jsonData.getString("require_mailaddress"));
                    data.setRequire_tel(jsonData.getString("require_tel"));
                    data.setRequire_blood(jsonData.getString("require_blood"));

                    //キーワード
                    data.setRequire_keyword(jsonData.getString("require_keyword"));

                    //プレゼント
                    data.setRequire_present(jsonData.getString("require_present"));

                    //感想
                    data.setRequire_impression(jsonData.getString("require_impression"));

                    //アンケート
                    data.setRequire_survey(jsonData.getString("require_survey"));

                    //プレゼントのタイトル
                    data.setPresent_name(jsonData.getString("present_name"));

                    //プレゼント情報を格納する配列を生成
                    List<SubscriptionPresentData> presentData = new ArrayList<SubscriptionPresentData>();
                    // getString returns the text "null" for a JSON null, which here means no
                    // presents. Otherwise the value, an array or a string holding one, is parsed
                    // into present_no and present_name pairs in server order.
                    if (!"null".equals(jsonData.getString("present"))) {
                        JSONArray presentJsonArray = new JSONArray(jsonData.getString("present"));
                        //APIから取得した情報をプログラム側で配列にセット
                        for (int i=0;i < presentJsonArray.length();i++){
                            JSONObject current = presentJsonArray.getJSONObject(i);
                            SubscriptionPresentData presentCurrentData = new SubscriptionPresentData();
                            presentCurrentData.setPresentNo(current.getString("present_no"));
                            presentCurrentData.setPresentName(current.getString("present_name"));
                            presentData.add(presentCurrentData);
                        }
                    }

                    //感想タイトルをセット
                    data.setImpression_title(jsonData.getString("impression_title"));

                    //プレゼントをセット
                    data.setPresent(presentData);

                    //アンケート情報を格納する配列を生成
                    List<SubscriptionSurveyData> surveyData = new ArrayList<SubscriptionSurveyData>();
                    // Same null handling as for presents. Each survey entry keeps its number, name
                    // and type.
                    if (!"null".equals(jsonData.getString("survey"))) {
                        JSONArray surveyJsonArray = new JSONArray(jsonData.getString("survey"));
                        //APIから取得した情報をプログラム側で配列にセット
                        for (int i=0;i < surveyJsonArray.length();i++) {
                            JSONObject current = surveyJsonArray.getJSONObject(i);
                            SubscriptionSurveyData surveyCurrentData = new SubscriptionSurveyData();
                            surveyCurrentData.setSurvey_no(current.getString("survey_no"));
                            surveyCurrentData.setSurvey_name(current.getString("survey_name"));
                            surveyCurrentData.setSurvey_type(current.getString("survey_type"));
                            surveyData.add(surveyCurrentData);
                        }
                    }

                    //アンケートをセット
                    data.setSurvey(surveyData);

                    // survey2 to survey10 are copied as raw strings without parsing.
                    data.setSurvey2(jsonData.getString("survey2"));
                    data.setSurvey3(jsonData.getString("survey3"));
                    data.setSurvey4(jsonData.getString("survey4"));
                    data.setSurvey5(jsonData.getString("survey5"));
                    data.setSurvey6(jsonData.getString("survey6"));
                    data.setSurvey7(jsonData.getString("survey7"));
                    data.setSurvey8(jsonData.getString("survey8"));
                    data.setSurvey9(jsonData.getString("survey9"));
                    data.setSurvey10(jsonData.getString("survey10"));

                    data.setUse_koukoku(jsonData.getString("use_koukoku"));
                    data.setKoukoku_timing(jsonData.getString("koukoku_timing"));

                    data.setLink_label(jsonData.getString("link_label"));
                    data.setLink_url(jsonData.getString("link_url"));

                    data.setTop_img(jsonData.getString("app_img_filename1"));

                    data.setUse_free_text(jsonData.getString("use_free_text"));
                    data.setFree_text(jsonData.getString("free_text"));

                    Intent intent = new Intent(WebHosuuActivity.this, SubscriptionActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                } catch (JSONException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                    showMessageDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Catches ActivityNotFoundException so a URL no installed app can open is logged instead of
     * crashing the screen. The method returns false in every case.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted: the menu key is consumed, and the back key is
        // routed to goBack in place of the default finish. Every other event goes to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;    // 何もしない
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                goBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Network or server failure dialog. Its OK finishes the activity, so the user leaves a screen
     * that could not load.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.alert_message_network_error);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alert.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when onCreate returned early. Otherwise WebView processing resumes, the step
        // service is started if it is not running, and the current page reloads each time the
        // screen returns to the foreground.
        if (webView != null) {
            webView.onResume();

            // 歩数計起動
            startStepService();

            webView.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any load in progress before pausing the WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is emptied, its history and cache are cleared, and then it is destroyed.
        // Setting the field to null makes any later null checks skip it.
        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /*
     歩数計サービスが起動していない時だけ起動する
   */
    private void startStepService() {
        // Scans the running services for StepSensorService by class name. getRunningServices still
        // lists the caller's own services on newer Android versions, so this check keeps working
        // there.
        boolean isStarted = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningList = manager.getRunningServices(Integer.MAX_VALUE);
        String serviceName = StepSensorService.class.getName();
        for (ActivityManager.RunningServiceInfo eachServiceInfo : runningList) {
            ComponentName componentName = eachServiceInfo.service;
            if (componentName.getClassName().equals(serviceName)) {
                isStarted = true;
                break;
            }
        }
        // 歩数計サービスが起動済みなら何もしない
        if( !isStarted ) {
            // 歩数計起動
            SharedPreferences pref = SpAppPref.getPref(WebHosuuActivity.this);
            boolean bsensor = pref.getBoolean("sp.stepsensor.available", true);  /* デフォルトは歩数計利用可 */
            boolean buser = pref.getBoolean("sp.stepsensor.user.available", false);  /* デフォルトは歩数計利用しない */
            if (bsensor && buser) {
                // DB 再生成
                CustomApplication app = (CustomApplication) getApplicationContext();
                app.getModel().initDB();
                // 歩数計起動
                StepSensorService.start(this);
            }
        }
    }

}
