/*
 * An in-app browser that routes every link a page opens through MyWebViewClient. The in-app scheme
 * goes to MbcLinkHandler. Other non-http schemes, PDFs and unrecognised hosts go out to external
 * apps through startActivitySafely. Prize form pages and URLs accepted by AppModel.isMbcDomain or
 * starting with SpAppURL.URL_FOR_APP stay in the WebView, and the JavaScript interface is attached
 * only while a prize form is shown. The header back button and the back key both walk the WebView
 * history before leaving. A handler stored with setmOneTimePageEndHandler fires at the next
 * onPageFinished and is then cleared, and the WebView follows the activity's resume, pause and
 * destroy.
 */
package jp.co.drasato.mbcappli.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;
import jp.co.drasato.mbcappli.widget.SslAlertDialog;

/**
 * アプリ内ブラウザ画面.
 * Shows the page passed in the "url" extra. The page is loaded in onPostCreate, after the
 * subclasses have set their own WebViewClient and JavaScript interface in onCreate.
 */
public class WebViewActivity extends RnbBaseActivity {

    static final String TAG = "WebViewActivity";

    // Intentのextraキー
    static final String INTENT_ACTION_EXTRA_URL = "url";
    /**
     * When this extra is true, a back press with no WebView history opens MainActivity instead of
     * only finishing.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    // jsインターフェース名
    static final String JS_INTERFACE_NAME = "mbc_dev";

    /**
     * ページ読み込み完了時などに実行する処理.
     */
    interface EventHandler {
        /**
         * Receives this activity's WebView, either right away through triggerEvent or after a page
         * finishes loading.
         */
        void onTrigger(WebView view);
    }

    // Web表示フレーム
    private FrameLayout mMainContents;
    // Web
    private WebView mWv;

    /**
     * Read once in onCreate and used only by onKeyBackDefault.
     */
    private boolean startLinkFlag = false;

    // 次のページ読み込み完了時に一度だけ実行する処理
    private EventHandler mOneTimePageEndHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mMainContents = findViewById(R.id.contents_frame);
        mWv = findViewById(R.id.webView);
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        }

        // タイトルタップでTOP画面へ遷移
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View view) {
                // After this call MainActivity is started and this screen is finished, so the
                // browser does not stay on the back stack under the top screen.
                clearEmergencyEventId();

                Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as the hardware back key: go back through WebView history first, and
                // leave the screen only when there is none.
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                    return;
                }
                // There is no key event from a button click, so null is passed; onKeyBackDefault
                // does not read its argument.
                onKeyBackDefault(null);
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 最初のページはサブクラスの設定(WebViewClient, jsインターフェース)が済んでから読み込む
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // The first page is requested with loadUrl rather than through link handling in
                // MyWebViewClient, so a prize form opened directly gets its interface here before
                // loading.
                if (isPrizeFormUrl(url)) {
                    mWv.addJavascriptInterface(new RnbJavascriptInterface(this), JS_INTERFACE_NAME);
                }
                mWv.loadUrl(url);
            }
        }
    }

    // バックキー処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // WebViewの履歴がある場合はバックさせる
            if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
            // With no history, leaving the screen is delegated, and its true result marks the key
            // as consumed.
            return onKeyBackDefault(event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 履歴がない場合のバック処理. 通知から開いた場合はTOP画面へ戻る.
     */
    boolean onKeyBackDefault(KeyEvent event) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the
        // activities above it, rather than stacking a new copy on top.
        if (startLinkFlag) {
            Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The screen is finished in both cases.
        finish();
        return true;
    }

    /**
     * 画面を閉じる.
     */
    void onClose() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its frame before destroy(), and the field is then nulled so
        // the later null checks in the back handling and onResume/onPause skip it.
        super.onDestroy();
        if (mWv != null) {
            // メインから除去
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView() {
        // Without this client, link clicks would not pass through the scheme, PDF and domain
        // routing below.
        mWv.setWebViewClient(new MyWebViewClient());
        WebSettings bsx = mWv.getSettings();
        bsx.setJavaScriptEnabled(true);
        bsx.setUseWideViewPort(true);
        bsx.setBuiltInZoomControls(true); //pinch zoom enable
        // Together with the wide viewport, this zooms out so the page's full width fits the screen
        // on first display.
        bsx.setLoadWithOverviewMode(true);
        bsx.setDomStorageEnabled(true);
        // Hides the on-screen zoom buttons while keeping pinch zoom from the line above.
        bsx.setDisplayZoomControls(false);
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private static boolean isPrizeFormUrl(String url) {
        // A prefix test, so query strings and deeper paths under either prize form path also
        // match.
        return url.startsWith(SpAppURL.PRIZE_FORM_PATH) || url.startsWith(SpAppURL.PRIZE_FORM_PATH2);
    }

    class MyWebViewClient extends WebViewClient {

        /**
         * @return WebView内で読み込まない場合は true
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true return tells the WebView not to load the URL itself.
            if (url.startsWith("in-app://")) {
                // [in-app://****]の場合
                checkInAppLink(url);
                return true;
            } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                // http以外のスキームは外部アプリで開く
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Covers schemes such as mailto: or tel:, which the WebView cannot open.
                return true;
            }

            // PDFなら外部アプリで開く
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.contains("pdf")) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            // 懸賞フォームページはjsインターフェースを設定してWebView内で開く
            if (isPrizeFormUrl(url)) {
                // The interface is attached before returning false, so the page loaded by the
                // WebView can already see it.
                view.addJavascriptInterface(new RnbJavascriptInterface(WebViewActivity.this), JS_INTERFACE_NAME);
                return false;
            }

            // 自社ドメイン、APIのURLはWebView内で開く
            if (AppModel.isMbcDomain(url) || url.startsWith(SpAppURL.URL_FOR_APP)) {
                // An added interface stays on the WebView across navigations, so it is removed for
                // every other page kept in the WebView.
                view.removeJavascriptInterface(JS_INTERFACE_NAME);
                return false;
            }

            // 自社ドメイン以外ならブラウザを呼ぶ
            startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Reached only by http(s) URLs that are not PDFs, prize forms or the accepted domains.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback only converts the URL and reuses the string version, so
            // both paths route links the same way.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 一度だけ実行して解除する
            EventHandler handler = mOneTimePageEndHandler;
            // The field is cleared before the call, so the handler can register a new one-time
            // handler for the following page without it being wiped.
            if (handler != null) {
                mOneTimePageEndHandler = null;
                handler.onTrigger(view);
            }
        }

        /**
         * The SslErrorHandler is given to SslAlertDialog, so whether the load continues is decided
         * there and not in this client.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSLエラー時は確認ダイアログを表示する
            new SslAlertDialog(handler, WebViewActivity.this).show();
        }
    }

    /**
     * in-app判定
     * @param url
     */
    public void checkInAppLink(String url) {
        // Delegates in-app links from the WebView to MbcLinkHandler with this activity as the
        // context.
        MbcLinkHandler.handleWebSpecialLink(this, url);
    }

    /**
     * 安全にActivityを開く.
     */
    boolean startActivitySafely(Intent intent) {
        // When no app can handle the intent, the error is only logged and the screen stays as it
        // is.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
        // The return value is false whether or not the launch succeeded, so it cannot tell callers
        // about failure.
        return false;
    }

    /**
     * WebViewに対して処理を実行する.
     */
    void triggerEvent(EventHandler handler) {
        // Runs at once on the current WebView, unlike the one-time handler, which waits for
        // onPageFinished.
        handler.onTrigger(mWv);
    }

    WebView getmWv() {
        return mWv;
    }

    EventHandler getmOneTimePageEndHandler() {
        return mOneTimePageEndHandler;
    }

    /**
     * Replaces any handler still pending, so only the last one set runs at the next page end.
     */
    void setmOneTimePageEndHandler(EventHandler handler) {
        mOneTimePageEndHandler = handler;
    }
}
