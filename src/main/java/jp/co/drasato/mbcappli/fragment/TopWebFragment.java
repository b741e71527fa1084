/*
 * Hosts one home-screen web tab, chosen by a tab number from 1 to 4 that newInstance puts in the
 * arguments and onCreate reads back. The host calls selectedFragment each time the tab is picked.
 * The first call after a view is created loads the URL stored in shared preferences. Later calls
 * ask the server for the tab's URL and title, but at most once every five minutes; they then save
 * both, rename the tab and load the new URL. Each link tap goes through
 * commonShouldOverrideUrlLoading, which sends most links out of this WebView. The chrome client
 * moves full-screen video into the host activity's container and back.
 */
package jp.co.drasato.mbcappli.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.main.AppModel;
import jp.co.drasato.mbcappli.main.CustomApplication;
import jp.co.drasato.mbcappli.main.MainActivity;
import jp.co.drasato.mbcappli.main.RnbJavascriptInterface;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.MbcLinkHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TopWebFragment extends Fragment {

    /**
     * Bundle key for the tab number; it is written in newInstance and read in onCreate.
     */
    private static final String WEB_NUM_KEY = "WebNum";
    private final String TAG = "TopWeb";

    /**
     * Tab number from 1 to 4; it picks the preference keys for the URL and the fetch time, and is
     * appended to the server URL.
     */
    private int webNum;
    private WebView webView;
    /**
     * Stays false until the stored URL has been loaded into the current WebView; while false,
     * selectedFragment loads from preferences instead of checking the server.
     */
    private Boolean hasLoaded = false;
    private Boolean isFirst = true;
    /**
     * URL last loaded from preferences into this view; the empty start value lets an empty stored
     * URL be caught in selectedFragment.
     */
    private String loadedUrl = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Full-screen video view and its callback, held between onShowCustomView and onHideCustomView
     * and cleared by cleanupFullscreenView.
     */
    private View mVideoView = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Keeping the tab number in the arguments, not in a field, lets it outlive recreation of the
     * fragment, since onCreate reads it back.
     */
    public static TopWebFragment newInstance(int _webNum)  {
        TopWebFragment fragment = new TopWebFragment();
        //値を保持するためのバンドル
        Bundle args = new Bundle();
        //Web番号をセット
        args.putInt(WEB_NUM_KEY, _webNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments webNum stays 0, which matches none of the preference keys.
        if (getArguments() != null) {
            //バンドルからWeb番号を取り出す
            webNum = getArguments().getInt(WEB_NUM_KEY);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // A new view has a new, empty WebView, so the next selection loads the stored page again.
        hasLoaded = false;
        loadedUrl = "";
        View view = inflater.inflate(R.layout.fragment_top_web, null);

        webView = view.findViewById(R.id.home_web);

        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow below
        // instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // This popup WebView is never added to a layout; it only catches the first URL the
                // new window navigates to and hands it to an outside app.
                WebView newWebView = new WebView(getActivity());

                // ページ遷移後のことを考えてShouldOverrideをオーバーライド
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //新しいウィンドウで開くURLは外部アプリで開く
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivitySafely(intent);
                        return true;
                    }

                });

                // The engine passes a WebViewTransport in the message; setting the new view and
                // then sending the message is what makes it load the popup there.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                FragmentActivity activity = getActivity();
                // The video can only go full screen if the activity implements FullscreenHost;
                // otherwise the callback is told at once, so the player leaves full screen.
                if (!(activity instanceof FullscreenHost)) {
                    // ホストがいない場合はフォールバックでコールバックを閉じる
                    callback.onCustomViewHidden();
                    return;
                }

                FullscreenHost host = (FullscreenHost) activity;
                mVideoView = view;
                customViewCallback = callback;

                FrameLayout container = host.getFullscreenContainer();
                container.setVisibility(View.VISIBLE);
                container.addView(mVideoView);
                host.onEnterFullscreen();
                // The page is hidden while the video fills the container, and
                // cleanupFullscreenView shows it again.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                FragmentActivity activity = getActivity();
                if (!(activity instanceof FullscreenHost)) {
                    // Even without a host, the callback still has to be told and the page made
                    // visible again.
                    cleanupFullscreenView(null);
                    return;
                }
                cleanupFullscreenView((FullscreenHost) activity);
            }

            // Empties the container and tells the host first, then signals the stored callback,
            // clears both fields and shows the WebView.
            private void cleanupFullscreenView(@Nullable FullscreenHost host) {
                if (host != null) {
                    FrameLayout container = host.getFullscreenContainer();
                    container.removeAllViews();
                    host.onExitFullscreen();
                }
                // The callback can be null if a hide arrives without a matching show, or after
                // cleanup already ran.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                mVideoView = null;
                customViewCallback = null;
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            //インターセプト処理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            // API 24 and above call this overload with a request object; both overloads give the
            // same decision by passing the URL string to the common method.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isFirst = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        return view;
    }

    /**
     * 共通URLハンドリング処理
     * @param url リクエストURL
     * @return WebView内で読み込まない場合は true
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // Checks run in this order: in-app links, other non-web schemes, PDFs, form pages, the
        // video host, then own domain or browser. Only the video host returns false and stays in
        // this WebView.
        if (url.startsWith("in-app://")) {
            checkInAppLink(url);
            return true;
        } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            //http以外のスキームは外部アプリで開く
            Uri uri = Uri.parse(url);
            // Schemes such as tel: or mailto: go to whatever app handles them; with no such app,
            // startActivitySafely only logs.
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivitySafely(intent);
            return true;
        }

        //PDFなら外部アプリで開く
        //URLから拡張子を取得
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl gives an empty string when there is no extension, so for example
        // a URL ending in ".pdf" gives "pdf" and opens outside.
        if(extension!=null&&extension.contains("pdf")){
            //Uri設定
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivitySafely(intent);
            return true;
        }
        //フォームページの場合
        else if(url.startsWith(SpAppURL.PRIZE_FORM_PATH) || url.startsWith(SpAppURL.PRIZE_FORM_PATH2)){
            //javascriptinterface設定
            webView.addJavascriptInterface(
                    new RnbJavascriptInterface(getActivity()),
                    "mbc_dev"
            );
        }

        //特定ホストはWebView内で読み込む
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if(host!=null) {
            // Only this host loads inside the tab, and the bridge is removed first so pages from
            // it cannot call "mbc_dev".
            if (host.equals("video.station.example")) {
                webView.removeJavascriptInterface("mbc_dev");
                return false;
            }
        }
        //自社ドメインだった場合WebViewActivityを呼ぶ
        if(AppModel.isMbcDomain(url)) {
            Intent intentToRnb = new Intent(getActivity(), WebViewActivity.class);
            intentToRnb.putExtra("url", url);
            startActivity(intentToRnb);
        }
        //自社ドメイン以外ならブラウザを呼ぶ
        else{
            Uri Baseuri = Uri.parse(url);
            Intent baseIntent = new Intent(Intent.ACTION_VIEW,Baseuri);
            startActivitySafely(baseIntent);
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

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void selectedFragment() {
        //取得データが有効期限内ならすぐに動作する
        FragmentActivity activity = getActivity();
        // The tab can be selected after the fragment has been detached; then there are no
        // preferences to read, so nothing happens.
        if (activity == null) return;

        SharedPreferences sp = SpAppPref.getPref(activity);

        if(!hasLoaded) {
            //1度もロードしていない場合は必ずSPURLをロードする
            //URLを決定
            String Url = "";
            if(webNum==1){
                Url = sp.getString("HOME_WEB_TAB_URL1", SpAppURL.HOME_WEB_TAB_DEFAULT);
            }else if(webNum==2){
                Url = sp.getString("HOME_WEB_TAB_URL2", SpAppURL.HOME_WEB_TAB_DEFAULT);
            }else if(webNum==3){
                Url = sp.getString("HOME_WEB_TAB_URL3", "");
            }else if(webNum==4){
                Url = sp.getString("HOME_WEB_TAB_URL4", "");
            }
            // An empty stored URL (tabs 3 and 4 before their first fetch) has nothing to load, so
            // the tab counts as loaded and goes on to the server fetch at once.
            if(Url.equals(loadedUrl)) {
                hasLoaded = true;
                // The recursion goes only one level deep, because hasLoaded is now true and the
                // next call takes the timed server branch.
                selectedFragment();
                return;
            }
            //読み込んだURLを記憶しておく
            loadedUrl = Url;
            // The bridge is set before loadUrl so the form page's scripts can reach it from the
            // start; any other URL has it removed.
            if(loadedUrl.startsWith(SpAppURL.PRIZE_FORM_PATH) || loadedUrl.startsWith(SpAppURL.PRIZE_FORM_PATH2)){
                //javascriptinterface設定
                webView.addJavascriptInterface(
                        new RnbJavascriptInterface(getActivity()),
                        "mbc_dev"
                );
            } else {
                webView.removeJavascriptInterface("mbc_dev");
            }
            //WebViewにURLをセットして処理を抜ける
            webView.loadUrl(Url);
            //フラグを初読み込み完了にする
            hasLoaded = true;
            return;
        }

        //前回SPURLを取得した日時を取り出す
        Long beforeSPURLLoadedMillisecond = (long) 0;
        if (webNum==1) {
            beforeSPURLLoadedMillisecond = sp.getLong("GetTopWebViewDate1", 0);
        } else if (webNum==2) {
            beforeSPURLLoadedMillisecond = sp.getLong("GetTopWebViewDate2", 0);
        } else if (webNum==3) {
            beforeSPURLLoadedMillisecond = sp.getLong("GetTopWebViewDate3", 0);
        } else if (webNum==4) {
            beforeSPURLLoadedMillisecond = sp.getLong("GetTopWebViewDate4", 0);
        }

        //読み込んだ経験あり
        if (beforeSPURLLoadedMillisecond != 0) {
            //読み込んだ時点の日付を出す
            Date beforeSPURLLoadedDate = new Date(beforeSPURLLoadedMillisecond);

            //現在時刻の日付を出す
            Date nowDate = new Date();

            //現在時刻から5分前
            Calendar calendar = Calendar.getInstance();
            // Example: a fetch 3 minutes ago is after the cutoff of now minus 5 minutes, so this
            // returns; a fetch 6 minutes ago is before it, so a new fetch starts.
            calendar.setTime(nowDate);
            calendar.add(Calendar.MINUTE, -5);
            //読み込んだ日付が5分以内である
            if (beforeSPURLLoadedDate.after(calendar.getTime())) {
                //最適化のため、ここで処理を抜ける
                return;
            }
        }

        // URLを読み込んだ経験なし or SPURLを読み込んだ日付が5分以上前である
        new AsyncTask<Void, Void, String>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String result = "";

                try {
                    // The tab number is appended to the endpoint, so tab 2 requests
                    // APP_TOP_FREE_SLIDE followed by "2".
                    result = httpManager.doGet(SpAppURL.APP_TOP_FREE_SLIDE + webNum);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // A null result makes onPostExecute stop before saving a fetch time, so the
                    // next selection tries again.
                    return null;
                }

                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }

                // 非同期処理中に Activity が破棄された場合は処理しない
                if (getActivity() == null) return;

                //取得時刻を記録
                Date nowDate = new Date();
                // The time is saved before the JSON is parsed, so a reply that cannot be parsed
                // still blocks a new fetch for five minutes.
                SharedPreferences.Editor editor = sp.edit();
                if (webNum==1) {
                    editor.putLong("GetTopWebViewDate1", nowDate.getTime());
                } else if (webNum==2) {
                    editor.putLong("GetTopWebViewDate2", nowDate.getTime());
                } else if (webNum==3) {
                    editor.putLong("GetTopWebViewDate3", nowDate.getTime());
                } else if(webNum==4) {
                    editor.putLong("GetTopWebViewDate4", nowDate.getTime());
                }
                editor.apply();
                try {
                    JSONObject object = new JSONObject(result);

                    // Missing keys fall back to "HOT NEWS" and the default tab URL, so an empty
                    // JSON object still loads a page.
                    String webTitle = object.optString("title", "HOT NEWS");
                    String webUrl = object.optString("url", SpAppURL.HOME_WEB_TAB_DEFAULT);

                    //変更したURLデータをSPに保存する
                    int tabPosition = -1;
                    if(webNum==1){
                        editor.putString("HOME_WEB_TAB_URL1", webUrl);
                        tabPosition = ((CustomApplication)getActivity().getApplicationContext()).getModel().getUrl1Position();
                    }else if(webNum==2){
                        editor.putString("HOME_WEB_TAB_URL2", webUrl);
                        tabPosition = ((CustomApplication)getActivity().getApplicationContext()).getModel().getUrl2Position();
                    }else if(webNum==3){
                        editor.putString("HOME_WEB_TAB_URL3", webUrl);
                        tabPosition = ((CustomApplication)getActivity().getApplicationContext()).getModel().getUrl3Position();
                    }else if(webNum==4){
                        editor.putString("HOME_WEB_TAB_URL4", webUrl);
                        tabPosition = ((CustomApplication)getActivity().getApplicationContext()).getModel().getUrl4Position();
                    }
                    // The same editor is used again, and this second apply saves the new URL for
                    // the tab.
                    editor.apply();

                    if(tabPosition!=-1) {
                        // タブデータの書き換え
                        resetTabData(tabPosition, webTitle);
                    }

                    // サーバーから取得したURLがフォームページの場合
                    if(webUrl.startsWith(SpAppURL.PRIZE_FORM_PATH) || webUrl.startsWith(SpAppURL.PRIZE_FORM_PATH2)){
                        //javascriptinterface設定
                        webView.addJavascriptInterface(
                                new RnbJavascriptInterface(getActivity()),
                                "mbc_dev"
                        );
                    } else {
                        webView.removeJavascriptInterface("mbc_dev");
                    }
                    webView.loadUrl(webUrl);

                    //タブ名変更のために使う
                    ((MainActivity)getActivity()).setWeFragmentTabName(webNum,webTitle);
                } catch (JSONException e) {
                    // JSON変換エラー
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the title at the given position in the app model's tab list and stores the list
     * back; the position must be within the list and an activity must be attached.
     */
    public void resetTabData(int position, String myTitle){
        List<String> tabList = ((CustomApplication)getActivity().getApplicationContext()).getModel().getTabList();
        tabList.set(position,myTitle);
        ((CustomApplication)getActivity().getApplicationContext()).getModel().setTabList(tabList);
    }
    /**
     * Logs instead of failing when no app can handle the intent; it returns false in both cases,
     * and callers ignore it and return true themselves.
     */
    boolean startActivitySafely(Intent intent){
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 外部ブラウザがない場合はここに来る。
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    public void checkInAppLink(String tappedUrl) {
        MbcLinkHandler.handleWebSpecialLink(getActivity(), tappedUrl);
    }

    public void setMinimumDisp(){
    }
}
