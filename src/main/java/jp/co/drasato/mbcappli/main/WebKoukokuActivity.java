package jp.co.drasato.mbcappli.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

import jp.co.drasato.mbcappli.widget.SslAlertDialog;

public class WebKoukokuActivity extends AppCompatActivity {

    static final String TAG = "WebKoukokuActivity";
    static final boolean DEBUG = BuildConfig.DEBUG & false;

    /**
     * Extra key read in onCreate; callers put the start address under it.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";

    private FrameLayout mMainContents;
    private WebView mWv;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so it is true only while a page is in
     * flight.
     */
    private boolean mLoadingPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mMainContents = findViewById(R.id.contents_frame);
        mWv = findViewById(R.id.webView);
        initWebView();

        // Intentからデータを取得
        Intent intent = getIntent();
        // With no intent or no "url" extra, nothing is loaded and the WebView stays blank.
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                mWv.loadUrl(url);
            }
        }

        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The close icon in the shared layout is hidden, leaving the back button as the only
        // header exit.
        findViewById(R.id.ic_close).setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press first stops a loading page, then steps back through history, and only then
        // falls to the default behaviour that leaves the activity. For example, after visiting two
        // pages with nothing loading, the first press returns to the first page and the next press
        // leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                // Cleared here directly so the next back press moves through history instead of
                // stopping again.
                mLoadingPage = false;
                return true;
            } else if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is reset together with the stop, so returning to the activity does not treat
        // the stopped page as still loading.
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if (mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The view is taken out of the contents frame before destroy(), so the WebView is
            // detached from the window when it is torn down.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * Runs in onCreate before loadUrl, so the client and settings are in place for the first
     * request.
     */
    private void initWebView() {
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    void setWebViewClient(WebView wv) {
        wv.setWebViewClient(new MyWebViewClient());
    }

    /**
     * JavaScript and DOM storage are enabled. The wide viewport with overview mode fits the page
     * to the screen width, and pinch zoom works while the on-screen zoom buttons stay hidden.
     */
    void initWebSettings(WebSettings bsx) {
        bsx.setJavaScriptEnabled(true);
        bsx.setUseWideViewPort(true);
        bsx.setBuiltInZoomControls(true); //pinch zoom enable
        bsx.setLoadWithOverviewMode(true);
        bsx.setDomStorageEnabled(true);
        bsx.setDisplayZoomControls(false);
    }

    class MyWebViewClient extends WebViewClient {
        boolean openInApp(WebView view, String url) {
            if (url.equals("in-app://movie_end")) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                // Returns false after finish(), so shouldOverrideUrlLoading moves on to the
                // superclass result.
                return false; // app内動画を閉じる
            }
            // Any non-http(s) scheme, such as mailto: or an intent: URL that willOpenAsIntent
            // could not place, goes to ACTION_VIEW, and a missing handler is swallowed.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true; // http(s)以外はIntentで開く
            }
            // Checked before the pdf test, so pdf links under the app prefix still open in the
            // WebView.
            if (url.startsWith(SpAppURL.URL_FOR_APP)) {
                return false; // APIのURLはwebview内で開く
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // Matches any extension that contains "pdf", not only an exact "pdf".
            if (extension != null && extension.contains("pdf")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true; // pdfはIntentで開く
            }
            // Comes after the pdf test, so pdfs on this domain are still sent to another app.
            if (AppModel.isMbcDomain(url)) {
                return false; // webviewアプリ内で開く
            }
            // Every remaining http(s) address opens in an external app, and true keeps the WebView
            // on the current page.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true; // own processing
        }

        /**
         * For intent: URLs it tries, in order, an app that resolves the intent, then an http(s)
         * browser_fallback_url in this WebView, then the market page for the intent's package. If
         * none applies, or the URL fails to parse, it returns false and openInApp treats the URL
         * as a non-http scheme.
         */
        private boolean willOpenAsIntent(WebView view, final String url) {
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector makes resolution go through intent
                    // filters, and BROWSABLE limits it to activities that accept links.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent); // Intentを開くことができる
                        return true;
                    }
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && (fallbackUrl.startsWith("http:") || fallbackUrl.startsWith("https:"))) {
                        // fallback_url(http or https)へ移動
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                    // マーケットへ移動
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (marketIntent.resolveActivity(getPackageManager()) != null) {
                        // Intentを開くことができるマーケットアプリが存在する場合
                        startActivity(marketIntent);
                        return true;
                    }
                } catch (URISyntaxException e) {
                    // URLがおかしい場合、何もしない。
                }
            }
            return false; // default processing
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Short-circuit order: intent: handling, then openInApp, then the superclass default,
            // which returns false.
            return willOpenAsIntent(view, url) || openInApp(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload delegates to the string form, so both callback paths
            // share one routing.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL選択エラーをハンドルできるようにする
            new SslAlertDialog(handler, WebKoukokuActivity.this).show();
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            mLoadingPage = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingPage = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // ページ読み込みのステータスコードがエラーの場合、空のコンテンツを返す。
            if (errorCode < 0) {
                view.loadData("", "text/html", "utf-8");
            }
        }
    }

    /**
     * Always returns false; an ActivityNotFoundException is swallowed, so a URL with no handler
     * does nothing.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {

        }
        return false;
    }
}
