package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header back button and the hardware back key share the same rule: step back in web history
 * if possible, otherwise leave, going to MainActivity first when startLinkFlag is set.
 */
public class WebStamprallyActivity extends RnbBaseActivity {

    /**
     * Stays null if onCreate returns early for lack of network, and is set back to null in
     * onDestroy, which is why every lifecycle method checks it first.
     */
    WebView webView;

    static final String TAG = "WebStamp";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Read from the "start_link" extra; when true, leaving this screen relaunches MainActivity
     * with FLAG_ACTIVITY_CLEAR_TOP before finishing.
     */
    private boolean startLinkFlag = false;
    /**
     * Filename of the last page seen in onPageStarted, compared against each new page so an
     * analytics event is logged only when the page changes.
     */
    String currentPage = "";

    /**
     * Intent extra keys read in onCreate; the URL key's value is "url".
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    public static final String INTENT_ACTION_EXTRA_URL = "url";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onPageStarted for per-page events and by commonShouldOverrideUrlLoading for
        // in-app link events.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // requestWindowFeature has to run before setContentView, or Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_stamp);

        // With no network the error dialog's OK button finishes the activity; returning here
        // leaves the listeners unset and webView null.
        if(!AppModel.checkNetwork(this)){
            showServerErrorDialog();
            return;
        }

        //header設定
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View v) {
                clearEmergencyEventId();

                // Goes to the main screen without intent flags and closes this one.
                Intent intent = new Intent(WebStamprallyActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            // Back first pops one page of WebView history; only when there is none does the screen
            // close.
            if (webView != null) {
              if (webView.canGoBack()) {
                    webView.goBack();
                    return;
              }
            }
                // When opened from a start link, CLEAR_TOP brings MainActivity to the top of the
                // task so the user lands on the main screen.
                if(startLinkFlag){
                    Intent intent = new Intent(WebStamprallyActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                finish();
                finish();
            }
        });

        // The close icon ignores web history and startLinkFlag and just finishes.
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebStamprallyActivity.this.finish();
            }
        });

        //intentパラメータ取得
        Intent intent = getIntent();
        // Null when the extra is missing.
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
		startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);

        //WEBView設定
        webView = findViewById(R.id.webView);
        // Compatibility mode lets an HTTPS page load some HTTP subresources that the strict mode
        // would block.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes RnbJavascriptInterface to page scripts as the global "mbcapp"; it only works
        // because JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "mbcapp");
        // Pinch zoom stays on while setDisplayZoomControls(false) hides the on-screen zoom
        // buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // Passing true also clears the disk cache, so each opening fetches fresh pages.
        webView.clearCache(true);
        // An https URL on the app's domain or under URL_FOR_APP loads here; any other non-null
        // URL, such as an http link or a foreign host, opens in an outside app and the WebView
        // stays empty.
        if (url != null && !isInAppWebUrl(url)) {
            startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            webView.loadUrl(url);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // Without fine location, a coarse grant is accepted at once only after a
                // permission result has already arrived in this activity; otherwise fine location
                // is requested with request code 0. In invoke(origin, true, false) the last
                // argument false means WebView does not remember the grant.
                if(ActivityCompat.checkSelfPermission(WebStamprallyActivity.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    if(hasPermissionRequired && ActivityCompat.checkSelfPermission(WebStamprallyActivity.this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        callback.invoke(origin,true,false);
                        return;
                    }
                    ActivityCompat.requestPermissions(WebStamprallyActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},0);

                    // The callback and origin are held for onRequestPermissionsResult; a second
                    // prompt before the result replaces the first one.
                    tempCallBack = callback;
                    tempOrigin = origin;
                }else{
                    callback.invoke(origin,true,false);
                }
            }
        });

        // Both shouldOverrideUrlLoading overloads, the older String one and the newer
        // WebResourceRequest one, go to the same method; returning true stops the WebView from
        // loading the URL.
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
                try {

                    String path = new URL(url).getPath();
                    String filename = FilenameUtils.getName(path);

                    // currentPage is updated even for filenames with no event, so leaving a listed
                    // page and coming back logs its event again, while a reload of the same page
                    // does not.
                    if(!currentPage.equals(filename) && filename != null) {

                        //GoogleAnalyticsイベント登録
                        if (filename.equals("stamprally_list.php"))//イベント
                            mFirebaseAnalytics.logEvent("mbc_stamprally_list", new Bundle());
                        else if (filename.equals("stamprally_ref.php"))//イベント 詳細
                            mFirebaseAnalytics.logEvent("mbc_stamprally_ref", new Bundle());
                        else if (filename.equals("spot_list.php"))//スポット
                            mFirebaseAnalytics.logEvent("mbc_spot_list", new Bundle());
                        else if (filename.equals("spot_ref.php"))//スポット 詳細
                            mFirebaseAnalytics.logEvent("mbc_spot_ref", new Bundle());
                        else if (filename.equals("stamp_get.php"))//スポット 詳細 スタンプゲット
                            mFirebaseAnalytics.logEvent("mbc_stamp_get", new Bundle());
                        else if (filename.equals("stamp_list.php"))//スタンプ中間画面
                            mFirebaseAnalytics.logEvent("mbc_stamp_list", new Bundle());
                        else if (filename.equals("stamprally_entry_finish.php"))//エントリー完了
                            mFirebaseAnalytics.logEvent("mbc_stamprally_entry_finish", new Bundle());
                        else if (filename.equals("stamp_present.php"))//抽選＆プレゼント
                            mFirebaseAnalytics.logEvent("mbc_stamp_present", new Bundle());
                        else if (filename.equals("coupon_get.php"))//クーポン
                            mFirebaseAnalytics.logEvent("mbc_stamp_coupon_get", new Bundle());

                        //前のページのファイル名 保持
                        currentPage = filename;
                    }
                }catch (MalformedURLException e){
                }
            }

        });

        // Runs even on the path where the URL was handed to an outside app.
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Pending geolocation callback and origin from the last prompt, answered in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback tempCallBack;
    private String tempOrigin;
    /**
     * Becomes true after the first permission result and then enables the coarse-location shortcut
     * in the prompt handler.
     */
    private boolean hasPermissionRequired = false;
    /**
     * Fine location granted for request code 0 allows the origin; otherwise a coarse grant still
     * allows it; with neither, the origin is denied. If no prompt is pending, nothing is answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        hasPermissionRequired = true;
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

            if(tempCallBack != null){
                tempCallBack.invoke(tempOrigin,true,false);
            }
        }else if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            if(tempCallBack != null){
                tempCallBack.invoke(tempOrigin,true,false);
            }
        }else if(tempCallBack != null){
            tempCallBack.invoke(tempOrigin,false,false);
        }
    }

    /**
     * Both parts are required: "https:" first, then either AppModel's domain check or the
     * URL_FOR_APP prefix; any "http:" URL is therefore never in-app, even on the app's own domain.
     */
    private boolean isInAppWebUrl(String url){
        return url.startsWith("https:")
                && (AppModel.isMbcDomain(url) || url.startsWith(SpAppURL.URL_FOR_APP));
    }

    private boolean commonShouldOverrideUrlLoading(String url){

        //in-app://stamp_qr/triggers QR browser process, in-app://prize/triggers prize process
        if(url.startsWith("in-app://stamp_qr/")) {

            // Each handled in-app link logs its own Firebase event before acting.
            mFirebaseAnalytics.logEvent("mbc_stamprally_qr", new Bundle());

            Intent intent = new Intent(WebStamprallyActivity.this, QrStamprallyActivity.class);
            startActivitySafely(intent);
            // Makes onResume reload the page once, after the user comes back from the QR screen.
            returnFlag = true;
            return true;
        }
        else if (url.startsWith("in-app://prize/")) {
            //応募情報画面起動
            String prize_id = url.substring(15);

            mFirebaseAnalytics.logEvent("mbc_stamprally_prize", new Bundle());

            // The checks run on a background thread, and the WebView navigation is cancelled
            // straight away.
            openSubscriptionFromTelop(prize_id);
            return true;
        }
        else if (url.startsWith("in-app://stamprally_coupon/")) {

            mFirebaseAnalytics.logEvent("mbc_stamprally_coupon", new Bundle());

            // ダイレクトクーポンをホームに表示するかのチェックAPIを呼び出す
            MainActivity.CouponBehaviorTask couponBehaviorTask = new MainActivity.CouponBehaviorTask(new MainActivity.CouponBehaviorTask.Listener() {
                // On failure the error dialog is shown, and its OK button closes this screen.
                @Override
                public void onServerError() {

                    showServerErrorDialog();
                }

                // true opens the new-coupon page for this user; false opens the coming-soon page.
                @Override
                public void onDone(boolean showStampCouponOnHome) {
                    // true=クーポンを表示する false=クーポンの公開前
                    if( showStampCouponOnHome ) {
                        // USER_ID defaults to "", in which case nothing is appended to
                        // COUPON_NEW_PAGE1.
                        String userId = SpAppPref.getPref(CustomApplication.getInstance()).
                                getString("USER_ID", "");
                        Intent intent = new Intent(WebStamprallyActivity.this, WebCouponActivity.class);
                        // The extra key is the literal text "INTENT_ACTION_EXTRA_URL", not this
                        // class's constant, whose value is "url".
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_NEW_PAGE1 + userId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(WebStamprallyActivity.this, WebCouponActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_COMING_PAGE);
                        startActivity(intent);
                    }
                }
            });
            // THREAD_POOL_EXECUTOR runs the task in parallel, not on AsyncTask's default serial
            // queue.
            couponBehaviorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else if (url.startsWith("in-app://")){
            checkInAppLink(url);
            return true;
        }
        else if(!url.startsWith("http:") &&
                !url.startsWith("https:")){

            // Non-web schemes such as mailto: or tel: go to whichever app handles them.
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        else if(!isInAppWebUrl(url)){
            // An http link, or an https link off the app's domains, opens in an outside browser.
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        // getFileExtensionFromUrl returns an empty string when there is no extension, so the
        // contains test below fails and the page loads normally.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);

        // PDFは外部ブラウザ
        if (ext != null && ext.contains("pdf")) {
            // A URL whose extension contains "pdf", such as ".../guide.pdf", opens outside the
            // WebView.
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        // false lets the WebView load the in-app https URL itself.
        return false;
    }

    /**
     * in-app判定
     * @param url
     */
    public void checkInAppLink(String url){

        MbcLinkHandler.handleWebSpecialLink(this, url);
    }

    /**
     * Simple informational dialog; the OK button only closes it, unlike showServerErrorDialog,
     * which closes the screen.
     */
    private void showMessageDialog(String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    // Open applying subscription form from telop
    public void openSubscriptionFromTelop(final String prize_id){
        // Read on the calling thread before the task starts; defaults to "" when no user id is
        // stored.
        final String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

        new AsyncTask<Void,Void,String>(){
            @Override
            protected String doInBackground(Void... params) {

                String ret = null;
                HttpManager httpManager = new HttpManager();
                try {

                    // Asks PRIZE_CHECK about this prize and user; an IOException is logged and
                    // leaves ret null.
                    ret = httpManager.doGet(SpAppURL.PRIZE_CHECK + "?id="+ prize_id+"&uuid="+uuid);

                } catch (IOException e) {
                    Log.e("WebStamp",e.getMessage(),e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the request failed.
                if(result == null){
                    showServerErrorDialog();
                    return;
                }
                // Checks run in order and stop at the first match: already applied, no prize data,
                // hook URL, ad page, else the form. For example
                // {"has_sent":"0","status":"1","hook_url":"","use_koukoku":"1","koukoku_timing":"1"}
                // passes the first three checks and opens SubscriptionListActivity.
                try {

                    // 既に応募済み？
                    JSONObject jo = new JSONObject(result);
                    // Only the string "1" counts as already applied; a missing key defaults to
                    // "0".
                    String has_sent = jo.optString("has_sent", "0");
                    if("1".equals(has_sent)){
                        showMessageDialog("既に応募済みです");
                        return;
                    }
                    // クイズ情報無し？
                    String status = jo.optString("status", "0");
                    // A missing status also defaults to "0" and so shows the failure message.
                    if("0".equals(status)){
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    // フックあり？
                    String hook_url = jo.optString("hook_url", "");
                    // page_flg 2 opens the hook inside the app in WebAllAllowActivity; any other
                    // value, including the default 0, opens it through ACTION_VIEW.
                    int page_flg = jo.optInt("page_flg", 0);
                    if(!hook_url.equals("")){
                        // フックあり
                        if(page_flg == 2){

                            final Intent intent = new Intent(WebStamprallyActivity.this, WebAllAllowActivity.class);
                            intent.putExtra("url", hook_url);
                            startActivity(intent);

                        } else {
                            Uri uri = Uri.parse(hook_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);
                        }

                        return;
                    }

                    // 広告あり？
                    String use_koukoku = jo.optString("use_koukoku", "");
                    String koukoku_timing = jo.optString("koukoku_timing", "");
                    // Both flags must equal "1"; missing keys become "" and fall through to the
                    // form.
                    if("1".equals(use_koukoku) && "1".equals(koukoku_timing)){

                        // 応募情報画面起動
                        Intent intent = new Intent(WebStamprallyActivity.this, SubscriptionListActivity.class);
                        intent.putExtra("url",
                                SpAppURL.PRIZE_KOUKOKU_PAGE + "?id="+prize_id);
                        startActivity(intent);
                        return;
                    }

                    // 応募画面へ
                    openSubscriptionForm(prize_id);

                } catch (JSONException e) {
                    // A malformed response is only logged here; no dialog is shown on this path.
                    Log.e("WebStamp",e.getMessage(),e);
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 応募フォーム画面起動
     */
    private void openSubscriptionForm(final String prize_id){
        // Second request: fetches the full prize definition from PRIZE_GET_PRIZE with prize_id
        // appended.
        new AsyncTask<String,Void,String>(){
            @Override
            protected String doInBackground(String... params) {
                String ret = null;
                HttpManager httpManager = new HttpManager();
                try {

                    ret = httpManager.doGet(SpAppURL.PRIZE_GET_PRIZE+ prize_id);

                } catch (IOException e) {
                    Log.e("WebStamp",e.getMessage(),e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                // A failed download shows the error dialog that closes the screen.
                if(result == null){
                    showServerErrorDialog();
                    return;
                }
                try {
                    // getString throws on any missing key, so one absent field drops to the catch
                    // and shows the failure message. Non-string JSON values come back as text, for
                    // example 5 becomes "5" and JSON null becomes "null".
                    JSONObject jo = new JSONObject(result);
                    // 応募データセット
                    SubscriptionInfoData subscriptionInfoData = new SubscriptionInfoData();
                    subscriptionInfoData.setId(Integer.parseInt(jo.getString("id")));
                    subscriptionInfoData.setViewtext(jo.getString("viewtext"));
                    subscriptionInfoData.setLink_label(jo.getString("link_label"));
                    subscriptionInfoData.setLink_url(jo.getString("link_url"));
                    subscriptionInfoData.setTitle(jo.getString("title"));
                    subscriptionInfoData.setUse_address(jo.getString("use_address"));
                    subscriptionInfoData.setUse_name(jo.getString("use_name"));
                    subscriptionInfoData.setUse_pic(jo.getString("use_pic"));
                    subscriptionInfoData.setUse_furigana(jo.getString("use_furigana"));
                    subscriptionInfoData.setUse_nickname(jo.getString("use_nickname"));
                    subscriptionInfoData.setUse_age(jo.getString("use_age"));
                    subscriptionInfoData.setUse_sex(jo.getString("use_sex"));
                    subscriptionInfoData.setUse_mailaddress(jo.getString("use_mailaddress"));
                    subscriptionInfoData.setUse_tel(jo.getString("use_tel"));
                    subscriptionInfoData.setUse_blood(jo.getString("use_blood"));
                    subscriptionInfoData.setUse_keyword(jo.getString("use_keyword"));
                    subscriptionInfoData.setUse_present(jo.getString("use_present"));
                    subscriptionInfoData.setUse_impression(jo.getString("use_impression"));
                    subscriptionInfoData.setUse_survey(jo.getString("use_survey"));
                    subscriptionInfoData.setSurvey_title(jo.getString("survey_title"));
                    subscriptionInfoData.setRequire_address(jo.getString("require_address"));
                    subscriptionInfoData.setRequire_name(jo.getString("require_name"));
                    subscriptionInfoData.setRequire_pic(jo.getString("require_pic"));
                    subscriptionInfoData.setRequire_furigana(jo.getString("require_furigana"));
                    subscriptionInfoData.setRequire_nickname(jo.getString("require_nickname"));
                    subscriptionInfoData.setRequire_age(jo.getString("require_age"));
                    subscriptionInfoData.setRequire_sex(jo.getString("require_sex"));
                    subscriptionInfoData.setRequire_mailaddress(jo.getString("require_mailaddress"));
                    subscriptionInfoData.setRequire_tel(jo.getString("require_tel"));
                    subscriptionInfoData.setRequire_blood(jo.getString("require_blood"));
                    subscriptionInfoData.setRequire_keyword(jo.getString("require_keyword"));
                    subscriptionInfoData.setRequire_present(jo.getString("require_present"));
                    subscriptionInfoData.setRequire_impression(jo.getString("require_impression"));
                    subscriptionInfoData.setRequire_survey(jo.getString("require_survey"));
                    subscriptionInfoData.setPresent_name(jo.getString("present_name"));
                    List<SubscriptionPresentData> presentList = new ArrayList<>();
                    String present = jo.getString("present");
                    // "null" means the server sent JSON null, which leaves the list empty.
                    // Otherwise the value's text is parsed again as an array, so
                    // [{"present_no":"1","present_name":"A"}] gives one SubscriptionPresentData.
                    if(!"null".equals(present)){
                        JSONArray array = new JSONArray(jo.getString("present"));
                        for(int i = 0; i < array.length(); ++i){
                            JSONObject item = array.getJSONObject(i);
                            SubscriptionPresentData data = new SubscriptionPresentData();
                            data.setPresentNo(item.getString("present_no"));
                            data.setPresentName(item.getString("present_name"));
                            presentList.add(data);
                        }
                    }
                    subscriptionInfoData.setImpression_title(jo.getString("impression_title"));
                    subscriptionInfoData.setPresent(presentList);
                    // Survey entries are read the same way as presents, each keeping its
                    // survey_type as text.
                    List<SubscriptionSurveyData> surveyList = new ArrayList<>();
                    if(!"null".equals(jo.getString("survey"))){
                        JSONArray array = new JSONArray(jo.getString("survey"));
                        for(int i = 0; i < array.length(); ++i){
                            JSONObject item = array.getJSONObject(i);
                            SubscriptionSurveyData data = new SubscriptionSurveyData();
                            data.setSurvey_no(item.getString("survey_no"));
                            data.setSurvey_name(item.getString("survey_name"));
                            data.setSurvey_type(item.getString("survey_type"));
                            surveyList.add(data);
                        }
                    }
                    subscriptionInfoData.setSurvey(surveyList);
                    subscriptionInfoData.setSurvey2(jo.getString("survey2"));
                    subscriptionInfoData.setSurvey3(jo.getString("survey3"));
                    subscriptionInfoData.setSurvey4(jo.getString("survey4"));
                    subscriptionInfoData.setSurvey5(jo.getString("survey5"));
                    subscriptionInfoData.setSurvey6(jo.getString("survey6"));
                    subscriptionInfoData.setSurvey7(jo.getString("survey7"));
                    subscriptionInfoData.setSurvey8(jo.getString("survey8"));
                    subscriptionInfoData.setSurvey9(jo.getString("survey9"));
                    subscriptionInfoData.setSurvey10(jo.getString("survey10"));
                    subscriptionInfoData.setUse_koukoku(jo.getString("use_koukoku"));
                    subscriptionInfoData.setKoukoku_timing(jo.getString("koukoku_timing"));
                    subscriptionInfoData.setLink_label(jo.getString("link_label"));
                    subscriptionInfoData.setLink_url(jo.getString("link_url"));
                    // The top image comes from the app_img_filename1 field.
                    subscriptionInfoData.setTop_img(jo.getString("app_img_filename1"));
                    subscriptionInfoData.setUse_free_text(jo.getString("use_free_text"));  // ★freetext
                    subscriptionInfoData.setFree_text(jo.getString("free_text"));  // ★freetext

                    // 応募情報画面起動
                    Intent intent = new Intent(WebStamprallyActivity.this, SubscriptionActivity.class);
                    // putExtra takes the bean only as a Serializable or Parcelable, so
                    // SubscriptionInfoData has to be one of them to reach SubscriptionActivity.
                    intent.putExtra("data", subscriptionInfoData);
                    startActivity(intent);
                } catch (JSONException e) {
                    Log.e("WebStamp",e.getMessage(),e);
                    showMessageDialog("応募情報の取得に失敗しました");
                    return;
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 安全にActivityを開く.
     */
    boolean startActivitySafely(Intent intent) {
        // ActivityNotFoundException, thrown when no installed app handles the intent, such as an
        // unknown custom scheme, is logged instead of crashing the screen.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

	/**
	 * Handles Back on ACTION_DOWN with the same rule as the header back button.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if( event.getAction() == KeyEvent.ACTION_DOWN ){
            switch( event.getKeyCode() ){
                case KeyEvent.KEYCODE_BACK:
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            // Returning without calling super keeps this key-down from the default
                            // back handling, so Back takes one history step and does not close the
                            // screen.
                            webView.goBack();
                            return false;
                        }
                    }
                    if(startLinkFlag){
                        Intent intent = new Intent(WebStamprallyActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    // After finish the event still goes to super, so the default back handling
                    // also runs.
                    finish();
                    return super.dispatchKeyEvent(event);

                // The Menu key is consumed and does nothing.
                case KeyEvent.KEYCODE_MENU:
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
     * Used for no network and for failed requests; OK closes the screen, while dismissing with
     * Back leaves it open.
     */
    private void showServerErrorDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebStamprallyActivity.this.finish();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if( webView  != null ) {
            // Resumes the WebView that onPause paused.
            webView.onResume();
            if(returnFlag){
                // Reloads once after a QR launch set returnFlag, then clears it so later resumes
                // do not reload.
                webView.reload();
                returnFlag = false;
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        if( webView  != null ) {
            // Pauses WebView processing while the activity is in the background.
            webView.onPause();
        }
    }

    /**
     * Set when the QR screen is launched and cleared by the reload in onResume.
     */
    private boolean returnFlag = false;
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Removes child views, history and cache before destroy; setting the field to null
            // makes the later null checks skip the destroyed view.
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

}
