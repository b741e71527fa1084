package jp.co.drasato.mbcappli.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.drasato.mbcappli.widget.SslAlertDialog;

/**
 * WEB表示画面.
 */
public class WebAllAllowActivity extends WebViewActivity {

    // DEBUGフラグ
    static final boolean DEBUG = false;

    // ログ出力用タグ
    final static String TAG = "WebAllAllowActivity";

    private WebView mWv;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate() - Start");

        super.onCreate(savedInstanceState);

        // The WebView is created by the parent's onCreate, so it must be fetched after
        // super.onCreate.
        mWv = super.getmWv();

        mWv.setWebViewClient(new WebViewClient() {

            /**
             * URLロードの開始点. 各リンクさきへ
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (DEBUG) Log.d(TAG, "shouldOverrideUrlLoading() : url= " + url);

                if (url.startsWith("in-app://")) {
                    // [in-app://****]の場合
                    WebAllAllowActivity.super.checkInAppLink(url);
                }
                // http，httpsのリンクはPDFのみ外部アプリで開き、それ以外はWebViewで読み込む
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    // getFileExtensionFromUrl gives "" when there is no extension, so only URLs
                    // such as "…/doc.pdf" open externally.
                    if (extension != null && extension.contains("pdf")) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                        return true;

                    } else {
                        // jsインターフェースは自社ドメインのhttpsページにのみ渡す
                        if (isOwnPage(url)) {
                            // Decided per navigation, so the bridge follows the target: added for
                            // the app's own https pages, removed for any other page.
                            view.addJavascriptInterface(new RnbJavascriptInterface(WebAllAllowActivity.this), "mbc_dev");
                        } else {
                            view.removeJavascriptInterface("mbc_dev");
                        }
                        // False lets the WebView load the page itself.
                        return false;
                    }
                } else {
                    // [http:][https:]含まない場合は、端末の既定アプリで開く
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }

                if (DEBUG) Log.d(TAG, "shouldOverrideUrlLoading() - End");

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Delegates to the String overload so both callback versions share the same
                // routing.
                return shouldOverrideUrlLoading(view, url);
            }

            /**
             * ページの読み込み開始の通知
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (DEBUG) Log.d(TAG, "onPageStarted() : url= " + url);

            }

            /**
             * ページの読み込み完了の通知
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                if (DEBUG) Log.d(TAG, "onPageFinished() : url= " + url);

                EventHandler mOnePageEndHandler = getmOneTimePageEndHandler();
                // The handler runs once, on the first page finished after it was set, and is
                // cleared so later loads do not trigger it again.
                if (mOnePageEndHandler != null) {
                    mOnePageEndHandler.onTrigger(mWv);
                    setmOneTimePageEndHandler(null);
                }
            }

            /**
             * SSLエラー受信時の処理. 確認ダイアログを表示する
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // The SslErrorHandler is not answered here; it is passed to SslAlertDialog along
                // with the activity.
                new SslAlertDialog(handler, WebAllAllowActivity.this).show();
            }

        });

        // jsからのメッセージを受け付ける(自社ドメインのhttpsページのみ)
        if (isOwnPage(getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL))) {
            // Covers the first page, which is loaded by the parent rather than through
            // shouldOverrideUrlLoading.
            mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "mbc_dev");
        }

        if (DEBUG) Log.d(TAG, "onCreate() - End");
    }

    /**
     * Requires a non-null URL with the https: scheme that AppModel.isMbcDomain accepts.
     */
    private static boolean isOwnPage(String url) {
        return url != null && url.startsWith("https:") && AppModel.isMbcDomain(url);
    }
}
