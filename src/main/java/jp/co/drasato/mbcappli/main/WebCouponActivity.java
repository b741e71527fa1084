/*
 * Shows web pages in an embedded WebView, starting from a URL passed as an intent extra in
 * onCreate or onNewIntent. Every link the page follows goes through
 * commonShouldOverrideUrlLoading, which keeps URLs under SpAppURL.URL_FOR_APP inside the WebView
 * and hands the rest to QR reading, the dialer, other apps or MbcLinkHandler. Screen brightness
 * goes to full on new_coupon_detail.php pages and back to the value read at creation on any
 * navigation or back step. File inputs on the page open an image picker whose result
 * onActivityResult returns to the waiting WebView callback.
 */
package jp.co.drasato.mbcappli.main;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;
import jp.co.drasato.mbcappli.widget.SslAlertDialog;

/**
 * クーポンWeb画面
 */
public class WebCouponActivity extends RnbBaseActivity  {
	static final String TAG = "WebCouponActivity";
	static final boolean DEBUG = false;

	// Intentのextraキー
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
	public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

	// Web
	private WebView mWv;
	// Web表示フレーム
	private FrameLayout mMainContents;

	/**
	 * Taken from the start_link extra; when true, a back press with no WebView history opens
	 * MainActivity instead of the default back handling.
	 */
	private boolean startLinkFlag = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so back and onPause can stop a load
	 * that is still running.
	 */
	private boolean mLoadingPage = false;

	/**
	 * Window brightness read before any change, so every reset restores the level the screen had
	 * when the activity opened.
	 */
	private float defaultBrightness;
    private FirebaseAnalytics mAnalytics;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mAnalytics = FirebaseAnalytics.getInstance(this);
 		// View初期化
		setContentView(R.layout.activity_web_coupon);

		mMainContents = findViewById(R.id.contents_frame);

        // 初期値の画面の輝度
        defaultBrightness = this.getWindow().getAttributes().screenBrightness;

		// ネットワーク接続できているか確認
		if(!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			// mWv stays null on this path. onNewIntent, onResume, onPause and onDestroy check for that.
			return;
		}

		// WebView初期化
		mWv = new WebView(this);
		// Added at index 0, so the WebView is drawn beneath any other children of the frame.
		mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Must run before the loadUrl below, so that the first page already goes through the
		// WebViewClient and its link routing.
		initWebView();

		Intent intent = getIntent();
        if (intent != null) {
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // With no URL extra the WebView stays blank.
                mWv.loadUrl(url);
            }
        }

        // タイトルタップでTOP画面へ遷移
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
			@Override
			public void onClick(View v) {

				// タイトルタップでTOP画面へ遷移
				clearEmergencyEventId();

				Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
				startActivity(intent);
                finish();
            }
		});

		findViewById(R.id.btnHeaderBack).setVisibility(View.INVISIBLE);

	    findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

				Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
				startActivity(intent);
                finish();
            }
        });
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // Unlike onCreate, the WebView can be null here when the network check failed, hence
            // the extra check.
            if (url != null && mWv != null) {
                mWv.loadUrl(url);
            }
        }
	}

	// バックキー処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// ロード中の場合にはロード停止
			if(mLoadingPage) {
				mWv.stopLoading();
				return true;
			}

			// WebViewの履歴がある場合はバックさせる
			if(mWv != null && mWv.canGoBack()) {

                // 画面の輝度を変更
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                // Brightness is reset before going back because the previous page may not be a
                // coupon detail page.
                layout.screenBrightness = defaultBrightness;
                getWindow().setAttributes(layout);
                mWv.goBack();
                return true;
            }

            if(startLinkFlag) {
                // 画面の輝度を変更
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = defaultBrightness;
                getWindow().setAttributes(layout);

                Intent intent = new Intent(WebCouponActivity.this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the task; this activity is not
                // finished here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// WebViewがある場合はresumeを呼ぶ
		if(mWv != null) {
			mWv.onResume();

            String currentUrl = mWv.getUrl();
            // Brightness is raised again on resume when the current page is a coupon detail page,
            // because the window may have been dimmed or reset while paused.
            if(currentUrl != null && currentUrl.contains("new_coupon_detail.php")){
                // クーポン詳細画面の場合は輝度を上げる
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = 1.0f;
                getWindow().setAttributes(layoutParams);
            }
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

		// WebViewがある場合はpauseを呼ぶ
		if(mWv != null) {

			// ロード中の場合はロードを停止
			if(mLoadingPage) {
				mWv.stopLoading();
			}

			mWv.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mWv != null) {
			// The WebView is taken out of its parent and its clients cleared before destroy, so no
			// callback reaches this activity afterwards.
			mMainContents.removeView(mWv);

			mWv.removeAllViews();
			mWv.stopLoading();
			mWv.setWebChromeClient(null);
			mWv.setWebViewClient(null);
			mWv.destroy();
			mWv = null;
		}
	}
	
	private void initWebView() {

		mWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Both overloads feed the same routing, one for older WebView versions and one
                // taking a WebResourceRequest; returning true blocks the load in the WebView.
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
				// Whether the load goes on is left to the dialog, which holds the handler.
				new SslAlertDialog(handler, WebCouponActivity.this).show();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				mLoadingPage = true;

			}

			@Override
			public void onPageFinished (WebView view, String url){

				mLoadingPage = false;
			}

		});


		WebSettings webSettings = mWv.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        // ズーム設定
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        // ズームボタンを表示しない
        webSettings.setDisplayZoomControls(false);

        webSettings.setDomStorageEnabled(true);

		// スクロールバーをコンテンツ上に重ねて表示
		mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		mWv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged( WebView view, int newProgress ) {
			}

			/**
			 * 旧WebView向けのファイル選択
			 */
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg, acceptType, "");
			}

			/**
			 * 旧WebView向けのファイル選択
			 */
			public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				// A callback still pending from an earlier request is given null first, so that
				// request ends before the new one replaces it.
				if(mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
				}

				mUploadMessage = uploadMsg;

				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(TYPE_IMAGE);
				// Both picker paths use the same request code; onActivityResult tells them apart
				// by which callback field is set.
				startActivityForResult(i, FILECHOOSER_REQUEST_CODE);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams
					fileChooserParams) {
				// Same rule as the older path: any pending callback is answered with null before
				// it is replaced.
				if(mFilePathCallback != null){
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;

				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(TYPE_IMAGE);
				startActivityForResult(i, FILECHOOSER_REQUEST_CODE);

				// Returning true tells the WebView the picker was opened and the callback will be
				// answered later.
				return true;
			}
		});

	}

    private boolean commonShouldOverrideUrlLoading(String url){

        // 画面の輝度を変更
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Each navigation drops brightness back to the starting level; only the coupon detail
        // branch below raises it again.
        layout.screenBrightness = defaultBrightness;
        getWindow().setAttributes(layout);

        if(url.startsWith("in-app://qr-reader")){
            // QRリーダー画面へ遷移させる
            startActivitySafely(new Intent(this, QrActivity.class));

            return true;

        }else if(url.startsWith("in-app:return")){
            int distance = -1;
            // Finds the furthest step back in history: with four entries and the current page
            // last, -1 to -3 succeed and -4 fails, so distance ends at -4 and the call below moves
            // -3 steps, to the first page.
            while (mWv.canGoBackOrForward(distance)) {
                distance--;
            }
            // WebViewの履歴の最初の画面に戻る。
            mWv.goBackOrForward(distance + 1);

            return true;
        }else if(url.startsWith("tel://")){
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent(Intent.ACTION_DIAL, uri));
            return true;
        }else{

            // 拡張子を取得
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);

            // The extension is read from the URL path, so a PDF served without a .pdf name is not
            // caught here.
            if(ext != null && ext.contains("pdf")){
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            if (url.startsWith(SpAppURL.URL_FOR_APP)) {

                if(url.contains("new_coupon_detail.php")){
                    // クーポン詳細画面の場合は輝度を上げる
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = 1.0f;
                    getWindow().setAttributes(layoutParams);
                }

                // Only URLs under URL_FOR_APP load inside the WebView.
                return false;
            }

            if (url.startsWith("in-app://")) {
                checkInAppLink(url);

                return true;
            }

            Uri uri = Uri.parse(url);
            // Any other URL, such as http links to other hosts or unknown schemes, is handed to
            // whatever app takes ACTION_VIEW; if none does, nothing happens.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));

            return true;
        }
    }

	public void checkInAppLink(String url) {
        MbcLinkHandler.handleWebSpecialLink(this, url);
	}

	/**
	 * ファイル選択結果の受け取り
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == FILECHOOSER_REQUEST_CODE) {
			// 旧WebView向けのファイル選択の結果
			if(null != mUploadMessage) {
				// The older path gets the picked Uri only when the result is OK and data came
				// back; any other outcome sends null so the page stops waiting.
				mUploadMessage.onReceiveValue(RESULT_OK == resultCode && data != null ? data.getData() : null);
				mUploadMessage = null;
			}
			if(null == mFilePathCallback) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			Uri[] results = null;

			// A cancelled pick leaves results null, which the WebView takes as no file chosen.
			if(RESULT_OK == resultCode) {
				String dataString = data.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}

			mFilePathCallback.onReceiveValue(results);
			// Cleared after use so a later picker request does not answer this callback a second
			// time.
			mFilePathCallback = null;

		}

	}

	/**
	 * メニューキーを無効にする
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of MENU is swallowed; its key-up and every other key pass through to
		// the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN &&	 event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}


	/**
	 * 遷移先が見つからない場合は例外を無視する
	 */
	boolean startActivitySafely(Intent intent) {
		try {
			// 通常遷移
			startActivity(intent);
			return false;

		} catch (ActivityNotFoundException e) {

		}
		return false;
	}


	// サーバーエラー
	private void showServerErrorDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.alert_message_server_error);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// This dialog is shown when there is no network and no WebView exists, so OK
				// closes the activity.
				finish();
			}
		});

		dialog.create().show();
	}

	/**
	 * Pending result callbacks for the two picker paths; at most one of each is held at a time.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	// ReqCode to OpenFileChooser
	private final static int FILECHOOSER_REQUEST_CODE = 1;
	private final static String TYPE_IMAGE = "image/*";


}
