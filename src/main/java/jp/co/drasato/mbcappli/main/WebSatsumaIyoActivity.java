/*
 * Loads a per-user page by appending the stored USER_ID to a fixed base URL and keeps navigation
 * inside that base directory. When there is no network, onCreate shows an error dialog and returns
 * before the WebView and home dialog are set up, so dispHomeDialog stays null and dispatchKeyEvent
 * checks for that. The header title, close icon and back key all open one confirmation dialog.
 * Both its OK button and the in-app:return link return to MainActivity with CLEAR_TOP and finish.
 * Links outside the directory go to an external app.
 */
package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.widget.SslAlertDialog;

public class WebSatsumaIyoActivity extends AppCompatActivity {

    static final String TAG = "WebSatsumaIyoActivity";
    static final boolean DEBUG = BuildConfig.DEBUG & false;


    private FrameLayout mMainContents;
    private WebView mWv;
    private boolean mLoadingPage = false;
    /**
     * Built once in createHomeAlertDialog and shown from three places; null when onCreate returned
     * early because the device was offline.
     */
    AlertDialog.Builder dispHomeDialog;

    /**
     * Each show() on the builder creates a new dialog, so the create() result here is not kept. OK
     * stops any load, brings MainActivity forward with CLEAR_TOP so activities above an existing
     * instance are closed, then finishes. Cancel only dismisses.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle("");
        dispHomeDialog.setMessage("Home画面に戻りますか？");
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mWv != null) {
                    mWv.stopLoading();
                }
                Intent intent = new Intent(WebSatsumaIyoActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivitySafely(intent);
                WebSatsumaIyoActivity.this.finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dispHomeDialog.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mMainContents = findViewById(R.id.contents_frame);

        // Returns before mWv is assigned, so onPause and onDestroy rely on their null checks in
        // the offline case.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        mWv = findViewById(R.id.webView);
        initWebView();

        createHomeAlertDialog();
        // ヘッダー
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View view) {
                // The header title also clears the emergency event id before asking; the close
                // icon does not.
                clearEmergencyEventId();
                dispHomeDialog.show();
            }
        });
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispHomeDialog.show();
            }
        });
        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

        // ユーザＩＤ取得
        SharedPreferences pref = SpAppPref.getPref(this);
        // An empty default means that with no stored USER_ID the bare base URL is loaded; with
        // USER_ID "123" the request is URL_SATSUMAIYO followed by "123".
        String userid = pref.getString("USER_ID", "");

        // clearCache(true) also drops disk-cached files, so the page is fetched fresh on each
        // launch.
        mWv.clearCache(true);
        String url = SpAppURL.URL_SATSUMAIYO + userid;
        mWv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // バック
            if (mLoadingPage) {
                mWv.stopLoading();
                return true;
            } else if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an unfinished load is stopped; the WebView itself is not paused here.
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // メインから除去
            mMainContents.removeView(mWv);

            // WebViewの終了処理を行う
            mWv.removeAllViews();
            // Clients are detached before destroy() so no page callbacks reach this activity
            // during teardown.
            mWv.stopLoading();
            mWv.setWebChromeClient(null);
            mWv.setWebViewClient(null);
            mWv.destroy();
            mWv = null;
        }
    }

    // *************************************************************************
    private void initWebView() {
        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL選択エラーをハンドルできるようにする
                new SslAlertDialog(handler, WebSatsumaIyoActivity.this).show();
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }
        });

        // Web設定
        WebSettings bsx = mWv.getSettings();

        // ＪＳインターフェース
        mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "mbc_dev");

        // 拡大ズーム
        bsx.setJavaScriptEnabled(true);
        bsx.setUseWideViewPort(true);
        bsx.setBuiltInZoomControls(true); //pinch zoom enable
        bsx.setLoadWithOverviewMode(true);
        // ズームコントロールは非表示
        bsx.setDisplayZoomControls(false);
        bsx.setDomStorageEnabled(true);
        // スクロールバーを内側に表示
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // クライアント
        mWv.setWebChromeClient(new WebChromeClient() {
        });
    }

    /**
     * Returns false only for addresses under URL_SATSUMAIYO_DIR, which stay in the WebView. For
     * example, URL_SATSUMAIYO_DIR + "list" loads in place, while any other http link opens
     * externally and true keeps the current page.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // The in-app:return link behaves like the dialog's OK button, without asking.
        if (url.startsWith("in-app:return")) {
            mWv.stopLoading();
            Intent intent = new Intent(WebSatsumaIyoActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivitySafely(intent); // Home画面へ戻る
            WebSatsumaIyoActivity.this.finish();
            return true;
        } else if (url.startsWith(SpAppURL.URL_SATSUMAIYO_DIR)) {
            return false; // app内webviewで開く
        } else { // 上記以外の場合は外部でURLを開く
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivitySafely(intent);
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //これより上にあるViewがkeyDownの処理を横取りするかもしれない
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Consuming the menu key stops it from reaching views or the activity menu.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            // オフライン時はダイアログが未作成
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dispHomeDialog != null) {
                dispHomeDialog.show();
                return true; // このKeyEventの処理を終了する
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Always returns false; a missing handler is swallowed, so the link does nothing.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    private void showServerErrorDialog() {
        // The OK button finishes the activity because there is no page to show.
        androidx.appcompat.app.AlertDialog.Builder bld = new androidx.appcompat.app.AlertDialog.Builder(this);
        bld.setMessage(R.string.alert_message_server_error);
        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        bld.create().show();
    }
}
