/*
 * Shows the weather page for the user's stored city in an embedded WebView on the top screen and
 * routes the page's links elsewhere. selectedFragment loads the page, and after a load in this
 * view it reloads only after five minutes, tracked by hasLoaded and a timestamp in the app
 * preferences. It needs onCreateView to have created webView first. Before each load it sets
 * firstRedirect so that commonShouldOverrideUrlLoading lets the next navigation proceed inside the
 * WebView; later navigations go to MbcLinkHandler, another app, WebViewActivity or the browser.
 */
package jp.co.drasato.mbcappli.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.main.AppModel;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;

/**
 * TOP画面の天気(WebView)
 */
public class TopWeatherFragment extends Fragment {

    /*ログタグ*/
    private final String TAG = "TopWeb";

    /*webview*/
    private WebView webView;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True once a page load has been requested in the current view; until then selectedFragment
     * loads without checking the timestamp.
     */
    private Boolean hasLoaded = false;

    // リダイレクト処理制御用（false:リダイレクト無し　true:リダイレクトあり）
    private Boolean firstRedirect = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    //WebViewなのでcontainerを使うことはないが、継承元の仕様上あっても良いので
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view has a new, empty WebView, so the next selection loads it again.
        hasLoaded = false;

        View rootView = inflater.inflate(R.layout.fragment_top_web, null);

        webView = rootView.findViewById(R.id.home_web);
        // JavaScriptを有効にする
        webView.getSettings().setJavaScriptEnabled(true);

        // Multiple-window support lets target="_blank" links and window.open reach onCreateWindow
        // below.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setDomStorageEnabled(true);

        // webviewzoom
        webView.getSettings().setDisplayZoomControls(false);

        // target="_blank" リンクから呼ばれる
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The child WebView is never shown; it receives the new window's URL, hands it to
                // another app and returns true so it loads nothing itself.
                WebView childWebView = new WebView(getActivity());
                childWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                        return true;
                    }
                });
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                // Passing the child through the transport and sending the message is how the
                // WebView delivers the new window's navigation to it.
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // YoutubeなどのURLスキームが利用された場合に呼ばれる
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            // API 24 and later call this overload; both overloads delegate to the same handler so
            // routing is the same on every version.
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }
        });

        return rootView;
    }

    /**
     * WebViewClient::shouldOverrideUrlLoading 共通処理
     * @param url 遷移を促すリクエストのURL
     * @return 上位側での遷移処理を行うか否かのフラグ
     *         true : 処理しない
     *         false: 処理する
     */
    private boolean commonShouldOverrideUrlLoading(String url) {

        // The first navigation after a load, such as a server redirect of the weather URL, stays
        // in the WebView; without this, it too would be sent out of the app.
        if (firstRedirect) {
            // 最初のリダイレクトはスルー
            firstRedirect = false;
            // リダイレクトは上位側でハンドリングさせる
            return false;
        }


        if (url.startsWith("in-app://")) {
            checkInAppLink(url);
            return true;
        }

        // Other non-web schemes go to whichever app handles them; startActivitySafely logs instead
        // of crashing when no app does.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        // Web links also leave the WebView: own-domain pages open in WebViewActivity, others in
        // the browser, and returning true keeps the embedded page in place.
        if(AppModel.isMbcDomain(url))
        {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        else
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivitySafely(browserIntent);
        }
        return true;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public  void  selectedFragment(){
        // ロードが済んでいる場合は時間を計測して再度読み込みをするようにする

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }
        SharedPreferences pref = SpAppPref.getPref(parentActivity);

        if (hasLoaded) {
            // データロード済み
            Long loadTime = pref.getLong("GetTopWeatherDate", 0);
            if (loadTime != 0) {
                //　日付性型の取り出し
                Date datetime = new Date(loadTime);
                Date currentDate = new Date();
                Calendar cal = Calendar.getInstance();
                //　いまの時間の５分前を取得
                cal.setTime(currentDate);
                // Example: if the page was loaded 3 minutes ago, the stored time is after the
                // 5-minute cutoff and nothing happens; at 6 minutes a reload follows.
                cal.add(Calendar.MINUTE, -5);

                if (datetime.after(cal.getTime())) {
                    // 一回取得してから５分以内はなにもしない
                    return;
                }
            }
        }

        // The city code defaults to 46201 when none is stored, and 00000 and 00001 are mapped to
        // it too; the URL is then the detail page base followed by the code and a slash.
        String push_city_code = SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "46201");

        if("00000".equals(push_city_code) || "00001".equals(push_city_code))
        {
            push_city_code = "46201";
        }
        // 万が一アンドロイドで「00001」の時には特殊対応が必要
        final String url_query = SpAppURL.WEATHER_DETAIL_PAGE+push_city_code+"/";

        // Set again before every load so that the first navigation of this load is let through.
        firstRedirect = true;

        webView.loadUrl(url_query);

        // 処理済み
        hasLoaded = true;
        // 再取得は五分以上にする
        Date currentDate = new Date();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("GetTopWeatherDate", currentDate.getTime());
        // The timestamp is stored as soon as loading is requested, without waiting for the page to
        // finish.
        editor.apply();

    }

    public void setMinimumDisp()
    {
    }

    /**
     * Catches ActivityNotFoundException and logs it so that an intent with no handler does not
     * crash; it returns false in both cases.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    public void checkInAppLink(String url)
    {
        MbcLinkHandler.handleWebSpecialLink(getActivity(), url);
    }
}
