package jp.co.drasato.mbcappli.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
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
 * お知らせ一覧画面
 */
public class NotificationHistoryActivity extends RnbBaseActivity {
    static final boolean DEBUG = false;

    static final String TAG = "NotificationHistoryAct";
    /**
     * Extra keys that choose the page. startOshirase writes them when this screen reopens itself,
     * and onCreate reads them. A missing mode is treated as "push" and a missing id as an empty
     * string.
     */
    static final String INTENT_ACTION_EXTRA_MODE = "tab_mode";
    static final String INTENT_ACTION_OSHIRASE_ID = "oshirase_id";

    /**
     * Created in onCreate only when the network check passes, and set back to null in onDestroy.
     * That is why the uses outside onCreate check it for null first.
     */
    private WebView webView;
    /**
     * True between onPageStarted and onPageFinished. The back key and onPause read it to stop a
     * page that is still loading.
     */
    private boolean isLoading = false;
    private FrameLayout mainFrame;
    /**
     * Created before the network check, so it is set even when onCreate stops early.
     * commonShouldOverrideUrlLoading uses it to log taps on detail pages.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /** 生成 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);
        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // When offline, setup stops here after showing the dialog: no header listeners, no WebView
        // and no page load. The dialog's OK button finishes the activity.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // 戻るボタンイベントリスナー
        ImageView btnHeaderBack = findViewById(R.id.btnHeaderBack);
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header back arrow walks back through the WebView history and closes the
                // screen only when there is no earlier page.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        // 閉じるボタンイベントリスナー
        View btnWebClose = findViewById(R.id.ic_close);
        btnWebClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings a MainActivity already in the task to the front
                // and removes the activities above it, this one included, instead of stacking a
                // new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        // ヘッダータイトルイベントリスナー
        View headerTitle = findViewById(R.id.header_title);
        headerTitle.setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View v) {
                // Unlike the close button, this intent sets no flags. It starts MainActivity as a
                // normal launch after clearEmergencyEventId has run.
                clearEmergencyEventId();
                Intent up = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                NotificationHistoryActivity.this.startActivity(up);
                NotificationHistoryActivity.this.finish();
            }
        });
        mainFrame = findViewById(R.id.contents_frame);
        // WebViewを生成する
        webView = new WebView(this);
        // Index 0 makes the WebView the first child of the frame, so any other children declared
        // in the layout draw on top of it.
        mainFrame.addView(webView, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // WebViewの初期設定
        webView.clearCache(true);
        // clearCache(true) also removes disk files, so the first page comes from the server and
        // not from an earlier visit. initWebView must run before any loadUrl so the client and the
        // JavaScript setting apply to the first page.
        initWebView();

        Intent intent = getIntent();
        String tabMode = intent.getStringExtra(INTENT_ACTION_EXTRA_MODE);
        if(tabMode == null) tabMode = "push";

        String oshiraseId = intent.getStringExtra(INTENT_ACTION_OSHIRASE_ID);
        if(oshiraseId == null) oshiraseId ="";

        // プッシュトークン取得
        String token = SpAppPref.getPref(this).getString("PUSH_TOKEN", "");

        // ユーザーID取得
        String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

        // プッシュ履歴一覧URL取得
        if ("push".equals(tabMode)) {
            // The push tab is the default when no mode was given. The push token is appended
            // directly after the constant, followed by the user id as uuid. Either value is an
            // empty string when it has not been stored yet, and the URL is still built.
            webView.loadUrl(
                    SpAppURL.NOTIFICATION_HISTORY +
                            token + "&uuid=" + uuid);
        } else if("info_detail".equals(tabMode) && !oshiraseId.isEmpty()){
            // Detail mode needs a non-empty id. "info_detail" with an empty id falls through to
            // the list branch below.
            webView.loadUrl(
                    SpAppURL.OSHIRASE_DETAIL + "?id=" +
                            oshiraseId + "&uuid=" + uuid);
        } else {
            // Any other mode opens the list, including the "info" mode that startOshirase sends.
            webView.loadUrl(
                    SpAppURL.NOTIFICATION_LIST +
                            token + "&uuid=" + uuid);

            // お知らせ一覧表示時
            Date date = new Date();
            SharedPreferences sp = SpAppPref.getPref(this);
            SharedPreferences.Editor editor = sp.edit();
            // Saves the moment the list was opened, in milliseconds since the epoch, under
            // TapOshiraseDate. apply writes it to storage asynchronously.
            editor.putLong("TapOshiraseDate", date.getTime());
            editor.apply();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press during a load only stops the load and consumes the key. Later
        // presses step back through the page history. Only when neither applies does the default
        // back action run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isLoading) {
                // ロードしている場合は読み込みを停止する
                webView.stopLoading();
                return true;
            } else if (webView != null && webView.canGoBack()) {
                // 戻れる時は前のページに戻る(Browserのようにページ無しは終了)
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 再開 */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    /** 停止 */
    @Override
    protected void onPause() {
        super.onPause();
        // A page still loading is stopped when the screen is left. webView.onPause then pauses the
        // WebView's processing until onResume resumes it.
        if (isLoading == true) {
            if (webView != null) webView.stopLoading();
        }
        if (webView != null) webView.onPause();
    }

    /** 破棄 */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // WebViewの処理
        if (webView != null) {
            // The view is detached, its load stopped and both clients cleared before destroy, so
            // the WebView no longer holds the anonymous client that refers to this activity.
            // mainFrame is assigned whenever webView is, so it needs no null check of its own
            // here. The field is set to null so later checks skip the destroyed view.
            mainFrame.removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * WebViewの初期設定
     */
    private void initWebView() {
        // クライアントを設定する
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads forward to one method: the String one for platforms older than the
            // WebResourceRequest overload, and the request one otherwise. Link handling therefore
            // does not depend on the platform version.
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
                // ロード開始したことを保持
                isLoading = true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // ロード終了したことを保持
                isLoading = false;
            }
        });

        // JavaScriptの設定
        WebSettings settings = webView.getSettings();
        // Wide viewport together with overview mode lays the page out at its declared viewport
        // width and zooms out until it fits the screen.
        settings.setJavaScriptEnabled(true);
        // viewportを有効にする
        settings.setUseWideViewPort(true);
        // ズーム機能を使用しない
        settings.setBuiltInZoomControls(false);
        // コンテンツ全体が画面に収まるよう設定する
        settings.setLoadWithOverviewMode(true);
        // スクロールバーのスタイル設定
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * リンク処理
     * @param  url:URL
     * @return WebView内で読み込まない場合true
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // A link to a detail page returns false, so the WebView loads it in place. Before that, a
        // non-empty id query parameter is logged as mbc_badge_list_select. Every other URL reaches
        // the final return true, so the WebView never navigates to it on its own.
        if(url.startsWith(SpAppURL.OSHIRASE_DETAIL)) {
            Uri uri = Uri.parse(url);
            if (uri != null){
                String param = uri.getQueryParameter("id");
                if (param!=null && !"".equals(param)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", param );
                    mFirebaseAnalytics.logEvent("mbc_badge_list_select",bundle);
                }
            }
            return false;
        }

        if (url.startsWith("in-app://")) {
            // URLスキーマ(in-app://)のチェック
            if (url.startsWith("in-app://web/")) {
                // Web画面の処理
                String tmpLink = url.substring("in-app://web/".length());
                // 指定エリアのURLの場合
                if (url.endsWith("area=")) {
                    // 市区町村取得
                    String sCityCode = SpAppPref.getPref(this).getString(
                            "PUSH_CITY_CODE", "46201");
                    // 全域を選択した場合は、既定の市区町村を設定
                    if("00000".equals(sCityCode) || "00001".equals(sCityCode)){
                        sCityCode = "46201";
                    }
                    tmpLink = tmpLink + sCityCode;
                }
                // start_link set to true plus the target in url is the extra pair used by every
                // WebViewActivity launch in this class.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url",tmpLink);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://homepage/")) {
                // ホームページ
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", SpAppURL.HOMEPAGE);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://weather/")) {
                // 天気☀
                startWeather();

            } else if (url.startsWith("in-app://movie/")) {
                // 動画トップ
                startMovie();

            } else if (url.startsWith("in-app://photo/")) {
                // 写真トップ
                startPhoto();

            } else if (url.startsWith("in-app://message/")) {
                // メッセージ
                startMessage();

            } else if (url.startsWith("in-app://prize/")) {
                int lenPref = "in-app://prize/".length();

                String prize_id = url.substring(lenPref);
                if (prize_id.isEmpty()) {
                    // プレゼント一覧
                    Intent intent = new Intent(this, SubscriptionListActivity.class);
                    startActivity(intent);
                } else {
                    // プレゼント遷移
                    movePrizePage(prize_id);
                }
            } else if (url.startsWith("in-app://news/")) {
                // ニュース
                startNews();

            } else if (url.startsWith("in-app://event/")) {
                // イベント
                startEvent();

            } else if (url.startsWith("in-app://coupon/")) {
                // クーポン
                startCoupon();

            } else if (url.startsWith("in-app://ticket/")) {
                // プレゼント応募
                startPrizeLottery();

            } else if (url.startsWith("in-app://home_youtube/")) {
                // YouTube
                startYouTube();

            } else if (url.startsWith("in-app://satsumaiyo/")) {
                // さつまいよ
                startActivity(new Intent(this, WebSatsumaIyoActivity.class));

            } else if (url.startsWith("in-app://tv/")) {
                // テレビ番組
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", SpAppURL.TV);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://tv_table/")) {
                // テレビ番組表
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", SpAppURL.TV_TABLE);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://rd/")) {
                // ラジオ番組
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", SpAppURL.RADIO);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://rd_table/")) {
                // ラジオ番組表
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", SpAppURL.RADIO_TABLE);
                this.startActivity(intent);

            } else if (url.startsWith("in-app://municipality/")) {
                // 市区町村自治体
                startCityInfo();

            } else if (url.startsWith("in-app://traffic/")) {
                // 交通情報
                startTraffic();

            } else if (url.startsWith("in-app://bouhan/")) {
                // 安心メール
                startAnshinMail();

            } else if (url.startsWith("in-app://bousai/")) {
                // 防災
                startBousai();

            } else if (url.startsWith("in-app://livecamera/")) {
                // ライブカメラ
                startLiveCamera();

            } else if (url.startsWith("in-app://sports/")) {
                // スポーツ情報
                startSports();

            } else if (url.startsWith("in-app://shop/")) {
                // ショップ
                startShop();

            } else if (url.startsWith("in-app://jyutaku/")) {
                // 住宅展
                startJyutaku();

            } else if (url.startsWith("in-app://person/")) {
                // 人物図鑑
                startPerson();

            } else if (url.startsWith("in-app://coupon/")) {
                // クーポン券
                startCoupon();

            } else if (url.startsWith("in-app://sns/")) {
                // SNS投稿
                startSNS();

            } else if (url.startsWith("in-app://weather_info/")) {
                // 週間天気予報
                startWeatherInfo();

            } else if (url.startsWith("in-app://information/")) {
                String oshiraseId = url.substring(21);
                startOshirase(oshiraseId);

            } else if (url.startsWith("in-app://pedometer/")) {
                // 歩数カウント
                startStep();

            } else if (url.startsWith("in-app://pedometer_campaign/")) {
                // 歩数カウントキャンペーン
                String campaignId = url.substring("in-app://pedometer_campaign/".length());
                startPedometerCampaign(campaignId);

            } else if (url.startsWith("in-app://stamprally/")) {
                // スタンプラリー
                startStamprally();

            }

        } else {
            // Any other scheme, including ordinary web links in the page, is handed to whatever
            // app handles ACTION_VIEW. When no such app exists, the failure is only logged.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
        }

        return true;
    }

    /**
     * Intent処理
     */
    boolean startActivitySafely(Intent intent) {
        // Returns false in every case, and both callers in this class ignore the result. A missing
        // handler is logged and the user sees nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start. intent=" + intent, e);
        }
        return false;
    }

    /**
     * メッセージダイアログ表示
     * @param  msg:メッセージ
     */
    private void showMessageDialog(String msg) {
        // Not shown once the user has left this screen while a request was running.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(msg);
        // The OK listener is empty, so the dialog just closes and the screen stays open.
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.create().show();
    }

    /**
     * 通信エラーダイアログ表示
     */
    private void showServerErrorDialog() {
        // Not shown once the user has left this screen while a request was running.
        if (isFinishing()) {
            return;
        }
        android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(this);
        ad.setMessage("ネットワークに接続出来ません。 電波の良いところで再度試してください。");
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK finishes this activity. Because of this, a failed network check or a null
                // prize reply also closes the notice screen.
                finish();
            }
        });
        ad.create().show();
    }

    /**
     * 動画画面起動 (動画)
     */
    void startMovie() {
        Intent intent = new Intent(this, MovieActivity.class);
        // Movies and photos share MovieActivity; photo_flag chooses which one it shows.
        intent.putExtra("photo_flag", false);
        this.startActivity(intent);
    }

    /**
     * 動画画面起動 (写真)
     */
    void startPhoto() {
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        this.startActivity(intent);
    }

    /**
     * メッセージ
     */
    void startMessage(){
        Intent intent = new Intent(this, MessageActivity.class);
        this.startActivity(intent);
    }

    /**
     * プレゼント詳細
     */
    private void openSubscriptionForm(final String prize_id){
        // Fetches the prize form on a background thread. onPostExecute then runs on the main
        // thread, fills a SubscriptionInfoData and opens SubscriptionActivity.
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager http = new HttpManager();
                String ret = null;
                try {
                    // The prize id is appended directly after the constant, with no query key
                    // added here.
                    ret = http.doGet(SpAppURL.PRIZE_GET_PRIZE + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String ret) {
                // ret is null when doGet threw IOException or itself returned null. The error
                // dialog that follows closes this screen when OK is tapped.
                if (ret == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // getString throws JSONException for any missing key. One absent field
                    // therefore aborts the whole form: the exception is logged and no screen
                    // opens.
                    JSONObject json = new JSONObject(ret);
                    SubscriptionInfoData info = new SubscriptionInfoData();

                    info.setId(Integer.parseInt(json.getString("id")));
                    info.setViewtext(json.getString("viewtext"));
                    info.setLink_label(json.getString("link_label"));
                    info.setLink_url(json.getString("link_url"));
                    info.setTitle(json.getString("title"));
                    info.setUse_address(json.getString("use_address"));
                    info.setUse_name(json.getString("use_name"));
                    info.setUse_pic(json.getString("use_pic"));
                    info.setUse_furigana(json.getString("use_furigana"));
                    info.setUse_nickname(json.getString("use_nickname"));
                    info.setUse_age(json.getString("use_age"));
                    info.setUse_sex(json.getString("use_sex"));
                    info.setUse_mailaddress(json.getString("use_mailaddress"));
                    info.setUse_tel(json.getString("use_tel"));
                    info.setUse_blood(json.getString("use_blood"));
                    info.setUse_keyword(json.getString("use_keyword"));
                    info.setUse_present(json.getString("use_present"));
                    info.setUse_impression(json.getString("use_impression"));
                    info.setUse_survey(json.getString("use_survey"));
                    info.setSurvey_title(json.getString("survey_title"));
                    info.setRequire_address(json.getString("require_address"));
                    info.setRequire_name(json.getString("require_name"));
                    info.setRequire_pic(json.getString("require_pic"));
                    info.setRequire_furigana(json.getString("require_furigana"));
                    info.setRequire_nickname(json.getString("require_nickname"));
                    info.setRequire_age(json.getString("require_age"));
                    info.setRequire_sex(json.getString("require_sex"));
                    info.setRequire_mailaddress(json.getString("require_mailaddress"));
                    info.setRequire_tel(json.getString("require_tel"));
                    info.setRequire_blood(json.getString("require_blood"));
                    info.setRequire_keyword(json.getString("require_keyword"));
                    info.setRequire_present(json.getString("require_present"));
                    info.setRequire_impression(json.getString("require_impression"));
                    info.setRequire_survey(json.getString("require_survey"));
                    info.setPresent_name(json.getString("present_name"));

                    List<SubscriptionPresentData> present = new ArrayList<>();
                    // present is read as a string and parsed again as an array. When the field
                    // holds JSON null, its string form is "null" and the list stays empty. Each
                    // entry must have present_no and present_name.
                    if (!"null".equals(json.getString("present"))) {
                        JSONArray presentJson = new JSONArray(json.getString("present"));
                        for (int i = 0; i < presentJson.length(); i++) {
                            JSONObject value = presentJson.getJSONObject(i);
                            SubscriptionPresentData makePresent = new SubscriptionPresentData();
                            makePresent.setPresentNo(value.getString("present_no"));
                            makePresent.setPresentName(value.getString("present_name"));
                            present.add(makePresent);
                        }
                    }
                    info.setImpression_title(json.getString("impression_title"));
                    info.setPresent(present);

                    List<SubscriptionSurveyData> survey = new ArrayList<>();
                    // survey follows the same rule as present. Each entry needs survey_no,
                    // survey_name and survey_type, or the whole form is dropped.
                    if (!"null".equals(json.getString("survey"))) {
                        JSONArray surveyJson= new JSONArray(json.getString("survey"));
                        for (int i = 0; i < surveyJson.length(); i++) {
                            JSONObject value = surveyJson.getJSONObject(i);
                            SubscriptionSurveyData makeSurvey = new SubscriptionSurveyData();
                            makeSurvey.setSurvey_no(value.getString("survey_no"));
                            makeSurvey.setSurvey_name(value.getString("survey_name"));
                            makeSurvey.setSurvey_type(value.getString("survey_type"));
                            survey.add(makeSurvey);
                        }
                    }
                    info.setSurvey(survey);

                    info.setSurvey2(json.getString("survey2"));
                    info.setSurvey3(json.getString("survey3"));
                    info.setSurvey4(json.getString("survey4"));
                    info.setSurvey5(json.getString("survey5"));
                    info.setSurvey6(json.getString("survey6"));
                    info.setSurvey7(json.getString("survey7"));
                    info.setSurvey8(json.getString("survey8"));
                    info.setSurvey9(json.getString("survey9"));
                    info.setSurvey10(json.getString("survey10"));
                    info.setUse_koukoku(json.getString("use_koukoku"));
                    info.setKoukoku_timing(json.getString("koukoku_timing"));
                    info.setLink_label(json.getString("link_label"));
                    info.setLink_url(json.getString("link_url"));
                    info.setTop_img(json.getString("app_img_filename1"));
                    info.setUse_free_text(json.getString("use_free_text"));
                    info.setFree_text(json.getString("free_text"));

                    Intent intent = new Intent(NotificationHistoryActivity.this, SubscriptionActivity.class);
                    // The filled object travels to SubscriptionActivity as the "data" extra.
                    intent.putExtra("data", info);
                    NotificationHistoryActivity.this.startActivity(intent);

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * プレゼント応募状況を確認して遷移
     */
    public void movePrizePage(final String prize_id){
        // The user id is read on the calling thread before the task starts, and the background
        // request captures it.
        String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String ret = null;
                try {
                    // The request carries both the prize id and the user id, so the server can
                    // report this user's own entry state.
                    ret = http.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prize_id + "&uuid=" + uuid);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String ret) {
                if (ret == null) {
                    showServerErrorDialog();
                    return;
                }
                
                try {
                    JSONObject json = new JSONObject(ret);

                    // optString supplies defaults. A reply without status counts as the fetch
                    // failure checked below, and a reply without has_sent counts as not yet
                    // entered.
                    String status = json.optString("status", "0");

                    String has_sent = json.optString("has_sent", "0");

                    // 応募済は確認画面へ遷移なし
                    if ("1".equals(has_sent)) {
                        // has_sent is checked before status. A user who already entered sees this
                        // message even when status is "0".
                        showMessageDialog("既に応募済みです");
                        return;
                    }

                    // プレゼント情報通信失敗
                    if ("0".equals(status)) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    String hook_url = json.optString("hook_url", "");
                    int page_flg = json.optInt("page_flg", 0);

                    // A non-empty hook_url takes priority over the ad and form steps below.
                    // page_flg 2 opens WebAllAllowActivity; any other value, including the default
                    // 0, opens the link in an external app.
                    if (!hook_url.equals("")) {
                        if(page_flg == 2){
                            // 全許可(WV立ち上げ)
                            Intent intent = new Intent(NotificationHistoryActivity.this, WebAllAllowActivity.class);
                            intent.putExtra("url", hook_url);
                            startActivity(intent);

                        }else {
                            // 標準ブラウザ起動
                            Uri uri = Uri.parse(hook_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);
                        }
                        return;
                    }

                    String use_koukoku = json.optString("use_koukoku", "");
                    String koukoku_timing = json.optString("koukoku_timing", "");

                    // 広告あり＆広告タイミングが応募後の場合
                    if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                        // 応募後広告API
                        Intent intent = new Intent(NotificationHistoryActivity.this, SubscriptionListActivity.class);
                        // Example: use_koukoku "1" with koukoku_timing "1" opens
                        // SubscriptionListActivity with PRIZE_KOUKOKU_PAGE plus "?id=" and the
                        // prize id. Any other combination, including missing keys that default to
                        // "", goes to openSubscriptionForm, which makes a second request.
                        intent.putExtra("url", SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=" + prize_id);
                        startActivity(intent);

                    } else {
                        // プレゼント詳細画面へ遷移
                        openSubscriptionForm(prize_id);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; unlike a network failure, no dialog appears.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * イベント
     */
    void startEvent() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.EVENT);
        this.startActivity(intent);
    }

    /**
     * ニュース
     */
    void startNews() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.NEWS);
        this.startActivity(intent);
    }

    /**
     * 天気
     */
    void startWeather() {
        // 市区町村取得
        String sCityCode = SpAppPref.getPref(this).getString(
                "PUSH_CITY_CODE", "46201");
        // 全域を選択した場合は、既定の市区町村を設定
        if("00000".equals(sCityCode) || "00001".equals(sCityCode)){
            // Same city rule as the "area=" web links: an unset code, 00000 and 00001 all become
            // 46201 before being appended to WEATHER_TOP.
            sCityCode = "46201";
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.WEATHER_TOP + sCityCode);
        this.startActivity(intent);
    }

    /**
     * クーポン券
     */
    void startCoupon(){
        String uuid = SpAppPref.getPref(this).getString("USER_ID", "");
        Intent intent = new Intent(this, WebCouponActivity.class);
        // The user id is appended directly to the constant. The URL goes in the
        // INTENT_ACTION_EXTRA_URL extra, not in the url key that the WebViewActivity launches use.
        String url = SpAppURL.COUPON_NEW_PAGE1 + uuid;
        intent.putExtra("start_link", true);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        this.startActivity(intent);
    }

    /**
     * プレゼント応募
     */
    void startPrizeLottery(){
        String uuid = SpAppPref.getPref(this).getString("USER_ID", "");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        // The user id is appended directly after the list constant, with no query key added here.
        intent.putExtra("url", SpAppURL.PRIZE_LOTTERY_LIST + uuid);
        this.startActivity(intent);
    }

    /**
     * YouTube
     */
    void startYouTube() {
        // 動画一覧
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "target" extra carries the in-app YouTube link on to MainActivity. CLEAR_TOP removes
        // the activities above an existing MainActivity in the task.
        intent.putExtra("target", "in-app://home_youtube/");
        this.startActivity(intent);
    }

    /**
     * 市区町村自治体
     */
    void startCityInfo() {
        // 市区町村取得
        String sCityCode = SpAppPref.getPref(this).getString(
                "PUSH_CITY_CODE", "46201");
        // 全域を選択した場合は、既定の市区町村を設定
        if ("00000".equals(sCityCode) || "00001".equals(sCityCode)) {
            sCityCode = "46201";
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        // The city code, after the same 00000/00001 substitution, is appended directly to INFO.
        intent.putExtra("url", SpAppURL.INFO + sCityCode);
        this.startActivity(intent);
    }

    /**
     * 交通情報
     */
    void startTraffic() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.TRAFFIC);
        this.startActivity(intent);
    }

    /**
     * 安心メール
     */
    void startAnshinMail() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.ANSHIN_MAIL);
        this.startActivity(intent);
    }

    /**
     * 防災
     */
    void startBousai() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.BOUSAI);
        this.startActivity(intent);
    }

    /**
     * ライブカメラ
     */
    void startLiveCamera() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.CAMERA);
        this.startActivity(intent);
    }

    /**
     * スポーツ
     */
    void startSports() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.SPORTS);
        this.startActivity(intent);
    }

    /**
     * ショップ
     */
    void startShop() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.SHOP);
        this.startActivity(intent);
    }

    /**
     * 住宅展
     */
    void startJyutaku() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.JYUTAKU);
        this.startActivity(intent);
    }

    /**
     * 人物図鑑
     */
    void startPerson() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.PERSON);
        this.startActivity(intent);
    }

    /**
     * SNS投稿
     */
    void startSNS() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.SNS);
        this.startActivity(intent);
    }

    /**
     * 週間天気予報
     */
    void startWeatherInfo() {
        // 市区町村取得
        String sCityCode = SpAppPref.getPref(this).getString(
                "PUSH_CITY_CODE", "46201");
        // 全域を選択した場合は、既定の市区町村を設定
        if ("00000".equals(sCityCode) || "00001".equals(sCityCode)) {
            sCityCode = "46201";
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        // Unlike the other city pages, this URL ends with a slash after the city code.
        intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + sCityCode + "/");
        this.startActivity(intent);
    }

    /**
     * お知らせ一覧
     */
    void startOshirase() {
        // Reopens this same class on top of the current one with mode "info". onCreate treats that
        // as the list and records TapOshiraseDate.
        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        intent.putExtra(NotificationHistoryActivity.INTENT_ACTION_EXTRA_MODE, "info");
        this.startActivity(intent);
    }
    /**
     * お知らせ詳細（IDが空の場合は一覧）
     */
    void startOshirase(String oshiraseId) {
        // An empty id falls back to the list. Otherwise the new screen gets mode "info_detail" and
        // the id, and onCreate loads OSHIRASE_DETAIL with "?id=" and "&uuid=".
        if(oshiraseId.isEmpty()) {
            startOshirase();
        } else {
            Intent intent = new Intent(this, NotificationHistoryActivity.class);
            intent.putExtra(NotificationHistoryActivity.INTENT_ACTION_EXTRA_MODE, "info_detail");
            intent.putExtra(NotificationHistoryActivity.INTENT_ACTION_OSHIRASE_ID, oshiraseId);
            this.startActivity(intent);
        }
    }

    /**
     * 歩数通知
     */
    void startStep() {
        Intent intent = new Intent(this, WebHosuuActivity.class);
        // ユーザーID取得
        String user_id = SpAppPref.getPref(this).getString(
                "USER_ID", "");
        // The pedometer page is given the stored user id as its uuid query parameter, an empty
        // string when none is stored.
        String hosuuUrl = SpAppURL.URL_STEP_PAGE + "?uuid=" + user_id;
        intent.putExtra("start_link", true);
        intent.putExtra("url", hosuuUrl);
        this.startActivity(intent);
    }

    /**
     * 歩数キャンペーン通知
     */
    void startPedometerCampaign(String campaignId) {
        // ユーザーID取得
        String user_id = SpAppPref.getPref(this).getString(
                "USER_ID", "");

        String url = SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE + "?uuid=" + user_id;

        if(!campaignId.isEmpty()) {
            url = SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE + "?id=" + campaignId + "&uuid=" + user_id;
        }

        Intent intent = new Intent(this, WebHosuuActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * スタンプラリー
     */
    void startStamprally() {
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        intent.putExtra("start_link", true);
        // The stamp rally page is a fixed URL, sent without the user id that the pedometer pages
        // add.
        intent.putExtra("url", SpAppURL.URL_STAMPRALLY_TOP);
        this.startActivity(intent);
    }
}
