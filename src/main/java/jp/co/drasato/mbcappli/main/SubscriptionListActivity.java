package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレゼント一覧画面.
 */
public class SubscriptionListActivity extends RnbBaseActivity {
    /**
     * Intent extra key; when present, its URL is loaded instead of the default prize list page.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";

    // DEBUGフラグ
    private final boolean DEBUG = true;

    // ログ出力用タグ
    private final String TAG = "SubscriptionListAct";

    private WebView webView;

    /**
     * True while the last page started has the SpAppURL.PRIZE_KOUKOKU_PAGE prefix; read in onStop.
     */
    private boolean isKoukokuPage = false;

    /**
     * Set when this screen starts another activity, reset in onResume, so it only reflects
     * launches since the last resume.
     */
    private boolean isNewActivity = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain FirebaseAnalytics Instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバーを消す.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subscription_list);

        // ネットワーク接続をチェックして未接続ならエラー表示
        if (!AppModel.checkNetwork(this)) {
            // Returning here leaves webView null and no listeners or page set up, which is why
            // later code checks webView for null.
            showServerErrorDialog();
            return;
        }

        // ヘッダーの戻るボタン
        ImageView ivBack = findViewById(R.id.btnHeaderBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first steps through WebView history; the screen only closes when there is
                // no page to return to.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();

                } else {
                    // 戻るボタンで前画面に戻る.
                    finish();
                }
            }
        });

        // ヘッダーの閉じるボタン
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 常にヘッダーのクリックで一番上に戻る
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            // Overrides the header listener to clear the emergency event id, open MainActivity and
            // close this screen.
            @Override
            public void onClick(View v) {
                clearEmergencyEventId();
                Intent intent = new Intent(SubscriptionListActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // WebView取得
        webView = findViewById(R.id.subscriptionWebView);
        // Lets a page load http subresources even when the page itself is https.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.getSettings().setJavaScriptEnabled(true); // WebView上でJavaScriptの実行許可
        webView.getSettings().setBuiltInZoomControls(true); // ピンチ操作でズーム操作出来るようにする
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The smallest initial scale, together with the wide viewport and overview mode, starts
        // the page zoomed out to the screen width.
        webView.setInitialScale(1);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVisibility(View.VISIBLE);
        // Drops cached resources, including those on disk, so the list is fetched fresh each time
        // the screen opens.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            // Both the String overload and the WebResourceRequest overload funnel into
            // commonShouldOverrideUrlLoading, so links follow the same rules on every API level.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(view, url);
            };

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Matched by prefix, so ad pages with query strings still count.
                if (url.startsWith(SpAppURL.PRIZE_KOUKOKU_PAGE)) {
                    // Koukoku
                    isKoukokuPage = true;
                } else {
                    isKoukokuPage = false;
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // Returning here skips the default list page below.
                webView.loadUrl(url);
                return;
            }
        }

        // 指定のWEBページからファイルを取得
        String userId = SpAppPref.getPref(this).getString("USER_ID", "");
        // Default page, with is_appli=2 and the stored USER_ID; an empty user_id is sent when none
        // is saved.
        webView.loadUrl(SpAppURL.PRIZE_LIST_PAGE + "?is_appli=2&user_id=" + userId);
    }

    /**
     * ネットワークエラー発生時のダイアログを表示し、OKをタップすると画面を閉じる.
     */
    private void showServerErrorDialog() {

        // The only button closes the screen, because nothing was loaded after the network check
        // failed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.alert_message_network_error);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false to let the WebView load the URL itself, or true when the app has handled it
     * (opened elsewhere or fetched in-app). The branches are checked in order, so an app-site URL
     * ending in hook_flg=2 still loads in place.
     */
    private boolean commonShouldOverrideUrlLoading(WebView view, String url) {
        // Checks the page currently shown, not the target, so any link tapped on the prize list
        // logs the event, including YouTube and external links.
        if (webView.getUrl().startsWith(SpAppURL.PRIZE_LIST_PAGE)) {
            // 賞選択のイベントを送信
            mFirebaseAnalytics.logEvent("mbc_prize_select", new Bundle());
        }

        // 通常のリンク
        if (url.startsWith(SpAppURL.URL_FOR_APP)) {
            return false;
        } // 外部のYoutubeリンク
        else if (url.startsWith("https://www.youtube.com/") || url.startsWith("https://youtu.be/")) {
            // アプリ以外の外部URLであれば、端末のデフォルト
            Uri uri = Uri.parse(url);
            // YouTube links leave the WebView and go to whatever app handles ACTION_VIEW for them.
            Intent youtube = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(youtube);
            return true;
        }// hook_flg=2 付きのリンクは別画面で開く
        else if (url.endsWith("hook_flg=2")) {
            Intent intent = new Intent(SubscriptionListActivity.this, WebAllAllowActivity.class);
            // Strips the 10-character marker plus the one character before it, e.g.
            // "…/page?a=1&hook_flg=2" becomes "…/page?a=1".
            intent.putExtra("url", url.substring(0, url.length() - 11));
            startActivity(intent);
            return true;
        }// 賞からの内部遷移
        else if (url.startsWith("in-app://prize/")) {

            // リロード防止のため
            view.stopLoading();

            // 次のアプリ内リンクから選択された賞IDを取得
            int lastIndexOf = url.lastIndexOf("/");
            final String prizeId = url.substring(lastIndexOf + 1, url.length());

            // バックグランドで賞情報をサーバーから取得し、賞構造体へ格納
            new AsyncTask<String, Void, String>() {
                // Runs on a pool thread; an IOException leaves readString null, which
                // onPostExecute reports as a server error.
                @Override
                protected String doInBackground(String... strArr) {
                    HttpManager httpManager = new HttpManager();
                    String readString = null;
                    try {
                        readString = httpManager.doGet(
                                SpAppURL.PRIZE_GET_PRIZE
                                        + prizeId);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return readString;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread, so dialogs and startActivity are allowed here.
                    if (result == null) {
                        showServerErrorDialog2();
                        return;
                    }

                    if (DEBUG) {
                        Log.d(TAG, result);
                    }

                    // Every field is read with getString, so a missing key throws JSONException
                    // and shows the error dialog instead of opening the prize screen.
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        SubscriptionInfoData subData = new SubscriptionInfoData();
                        subData.setId(Integer.parseInt(jsonObject.getString("id")));
                        subData.setViewtext(jsonObject.getString("viewtext"));
                        subData.setLink_label(jsonObject.getString("link_label"));
                        subData.setLink_url(jsonObject.getString("link_url"));
                        subData.setTitle(jsonObject.getString("title"));

                        subData.setUse_address(jsonObject.getString("use_address"));
                        subData.setUse_name(jsonObject.getString("use_name"));
                        subData.setUse_pic(jsonObject.getString("use_pic"));
                        subData.setUse_furigana(jsonObject.getString("use_furigana"));
                        subData.setUse_nickname(jsonObject.getString("use_nickname"));
                        subData.setUse_age(jsonObject.getString("use_age"));
                        subData.setUse_sex(jsonObject.getString("use_sex"));
                        subData.setUse_mailaddress(jsonObject.getString("use_mailaddress"));
                        subData.setUse_tel(jsonObject.getString("use_tel"));
                        subData.setUse_blood(jsonObject.getString("use_blood"));
                        subData.setUse_keyword(jsonObject.getString("use_keyword"));

                        subData.setUse_present(jsonObject.getString("use_present"));
                        subData.setUse_impression(jsonObject.getString("use_impression"));
                        subData.setUse_survey(jsonObject.getString("use_survey"));

                        subData.setSurvey_title(jsonObject.getString("survey_title"));
                        subData.setRequire_address(jsonObject.getString("require_address"));
                        subData.setRequire_name(jsonObject.getString("require_name"));
                        subData.setRequire_pic(jsonObject.getString("require_pic"));
                        subData.setRequire_furigana(jsonObject.getString("require_furigana"));
                        subData.setRequire_nickname(jsonObject.getString("require_nickname"));
                        subData.setRequire_age(jsonObject.getString("require_age"));
                        subData.setRequire_sex(jsonObject.getString("require_sex"));
                        subData.setRequire_mailaddress(jsonObject.getString("require_mailaddress"));
                        subData.setRequire_tel(jsonObject.getString("require_tel"));
                        subData.setRequire_blood(jsonObject.getString("require_blood"));
                        subData.setRequire_keyword(jsonObject.getString("require_keyword"));
                        subData.setRequire_present(jsonObject.getString("require_present"));
                        subData.setRequire_impression(jsonObject.getString("require_impression"));
                        subData.setRequire_survey(jsonObject.getString("require_survey"));
                        subData.setPresent_name(jsonObject.getString("present_name"));

                        // 賞品名設定
                        List<SubscriptionPresentData> dataList = new ArrayList<>();
                        // getString returns the text "null" for a JSON null and the JSON text for
                        // an array, so the array is re-parsed from that string; a null or empty
                        // value leaves the present list empty.
                        if (!"null".equals(jsonObject.getString("present"))
                                && !("".equals(jsonObject.getString("present")))) {
                            JSONArray array = new JSONArray(jsonObject.getString("present"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                SubscriptionPresentData presentData = new SubscriptionPresentData();
                                presentData.setPresentNo(obj.getString("present_no"));
                                presentData.setPresentName(obj.getString("present_name"));
                                dataList.add(presentData);
                            }
                        }

                        subData.setImpression_title(jsonObject.getString("impression_title"));
                        // JSONArrayで読み込んだ賞品リストを登録
                        subData.setPresent(dataList);

                        // アンケート内容
                        List<SubscriptionSurveyData> araySurvey = new ArrayList<>();
                        // Only a JSON null is skipped here; an empty string would reach new
                        // JSONArray and throw.
                        if (!"null".equals(jsonObject.getString("survey"))) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("survey"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                SubscriptionSurveyData surveyData = new SubscriptionSurveyData();
                                surveyData.setSurvey_no(obj.getString("survey_no"));
                                surveyData.setSurvey_name(obj.getString("survey_name"));
                                surveyData.setSurvey_type(obj.getString("survey_type"));
                                araySurvey.add(surveyData);
                            }
                        }
                        // アンケート登録
                        subData.setSurvey(araySurvey);
                        subData.setSurvey2(jsonObject.getString("survey2"));
                        subData.setSurvey3(jsonObject.getString("survey3"));
                        subData.setSurvey4(jsonObject.getString("survey4"));
                        subData.setSurvey5(jsonObject.getString("survey5"));
                        subData.setSurvey6(jsonObject.getString("survey6"));
                        subData.setSurvey7(jsonObject.getString("survey7"));
                        subData.setSurvey8(jsonObject.getString("survey8"));
                        subData.setSurvey9(jsonObject.getString("survey9"));
                        subData.setSurvey10(jsonObject.getString("survey10"));
                        subData.setUse_koukoku(jsonObject.getString("use_koukoku"));
                        subData.setKoukoku_timing(jsonObject.getString("koukoku_timing"));

                        subData.setTop_img(jsonObject.getString("app_img_filename1"));
                        subData.setUse_free_text(jsonObject.getString("use_free_text"));
                        subData.setFree_text(jsonObject.getString("free_text"));

                        // The whole parsed prize goes to SubscriptionActivity as the "data" extra.
                        Intent intent = new Intent(SubscriptionListActivity.this, SubscriptionActivity.class);
                        intent.putExtra("data", subData);
                        SubscriptionListActivity.this.startActivity(intent);

                        // Marks the launch so onStop can step back off an ad page.
                        isNewActivity = true;

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        showServerErrorDialog2();
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Returns right away so the WebView does not navigate; the fetch finishes on its own.
            return true;
        } else {
            // Any other URL goes to the device's default handler; isNewActivity is set only if an
            // activity actually started.
            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(browserIntent);
                isNewActivity = true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "リンクが取得できませんでした", Toast.LENGTH_SHORT).show();
            }

            // リロード防止のため
            view.stopLoading();

            // view.stopLoading() and this return keep the WebView on the current page.
            return true;
        }
    }

    private void showServerErrorDialog2() {
        // Skipped while the screen is closing, e.g. when the fetch ends after the user has left.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_server_error);

        // The empty listener just lets the button dismiss the dialog; the screen stays open.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows menu key presses so they never reach the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 戻るボタン
            case KeyEvent.KEYCODE_BACK:

                if (webView != null) {
                    // Stops any load in progress before going back, so a half-loaded page is not
                    // left in the history.
                    webView.stopLoading();
                }
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                // With no history, back falls through to the default handling, which closes the
                // screen.
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Returning here ends the "another screen was opened" state, so a later onStop does not
        // step back again.
        isNewActivity = false;

        if (webView != null) {
            webView.onResume();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.stopLoading();
            // Pauses the WebView's own processing while the screen is hidden.
            webView.onPause();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // Runs only when another activity was launched from an ad page. It steps back so the user
        // returns to the page before the ad, or closes the screen if there is no history.
        if (isKoukokuPage && isNewActivity) {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    isNewActivity = false;
                } else {
                    finish();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field makes the null checks in later callbacks skip the destroyed WebView.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
