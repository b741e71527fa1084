/*
 * Shows a featured-video slot: selectedFragment fetches a JSON play list in the background,
 * refetching only when no list is loaded yet or the last fetch is over a minute old, then shows
 * its first entry in an embedded YouTube player or in a WebView, chosen by service_type. The Next
 * button steps through the list and wraps to the start. stopMovie pauses both players, blanking
 * the WebView and flagging it so the next cached selectedFragment call reloads it. Both players
 * hand their fullscreen view to mFrameLayout, and the back key goes to the activity while that
 * view is shown. The first PLAYING state of each cued YouTube video is logged to Firebase
 * Analytics.
 */
package jp.co.drasato.mbcappli.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.widget.LandscapeFrameLayout;
import jp.co.drasato.mbcappli.widget.MyScrollView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopYouTubeFlagment extends Fragment {
    private final String TAG = "TopYouTube";

    YouTubePlayerView homeYouTubeView;
    TextView homeYouTubeTitle;
    ImageView homeYouTubeNext;
    TextView homeContentTitle;
    /**
     * Entries of the fetched "play_list" array; it stays null until the first successful fetch and
     * is replaced on every later one.
     */
    private JSONArray mYouTubeList;
    /**
     * Set while a fetch is in flight so that repeated selectedFragment calls cannot start a second
     * request; it is cleared in onPostExecute whatever the result.
     */
    private boolean isRequesting;
    private boolean isLive;
    /**
     * Guards the first-entry setup in onPostExecute so a refetch does not cue the same YouTube
     * video again; it is reset in onCreateView and when the one-minute cache expires.
     */
    private boolean hasMovieLoaded;

    /**
     * Cleared each time a video is cued and set after the first PLAYING event is logged, so
     * pausing and resuming the same video logs only once.
     */
    private Boolean hasLog = false;

    /**
     * Index into mYouTubeList of the entry shown. The Next handler increments it before reading,
     * so -1 means the next click shows entry 0.
     */
    private int movieIndex;
    public MyScrollView fragmentScrollView;

    SharedPreferences mSp;

    /*** フルスクリーン表示用 ***/
    public LandscapeFrameLayout mFrameLayout;
    /**
     * Fullscreen view currently inside mFrameLayout, from either player; a non-null value is what
     * the back-key listener checks.
     */
    private View mVideoView;

    /**
     * Meaning depends on mServiceType: a YouTube video id for type 1, a full page URL for type 2,
     * and a suffix appended to SpAppURL.TOP_PAGE_JSTREAM_AD for type 3.
     */
    private String mYouTubeID = "";
    private boolean isYouTube = true;       // 現在表示しているのがYouTubeかJstreamか判断するフラグ

    /*** Jstream ***/
    WebView mJstreamWebView;                // Jstream用WebView
    private WebChromeClient mWebChromeClient;
    int mServiceType;                       // 最初に再生する動画のサービスタイプ（YouTubeかJstreamか）

    /**
     * Set by stopMovie when it blanks a showing WebView page, so that a selectedFragment call
     * inside the cache window reloads that page instead of leaving the slot empty.
     */
    private Boolean hasStopJstream = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resets the load flags because a new view has a fresh player, so the next
        // selectedFragment call fetches and cues again even if the one-minute window has not
        // passed.
        isRequesting = false;
        hasLoaded = false;
        hasMovieLoaded = false;

        // XMLファイルの紐づけ
        View view = inflater.inflate(R.layout.fragment_top_youtube, null);
        fragmentScrollView = view.findViewById(R.id.fragmentScrollView);
        mSp = SpAppPref.getPref(getActivity());
        homeContentTitle = view.findViewById(R.id.home_content_title);
        homeYouTubeTitle = view.findViewById(R.id.homeYouTubeTitle);
        /*** YouTubePlayer ***/
        homeYouTubeView = view.findViewById(R.id.youtube_player_view);
        // Only playback state changes matter here; onReady is left empty because every caller
        // reaches the player through getYouTubePlayerWhenReady instead.
        AbstractYouTubePlayerListener youTubePlayerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                // Logs the current mYouTubeID once, on the first PLAYING state since the last cue.
                if (!hasLog) {
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        Bundle bundle = new Bundle();
                        bundle.putString("YouTubeID", mYouTubeID);
                        mFirebaseAnalytics.logEvent("mbc_youtube_play", bundle);
                        hasLog = true;
                    }
                }
            }
        };

        // Shows the player controls and the fullscreen button; pressing that button triggers the
        // FullscreenListener below.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .origin("https://www.broadcaster.example/")
        .build();

        homeYouTubeView.initialize(youTubePlayerListener,options);
        // Ties the player view to the fragment lifecycle so the library can pause and release it
        // along with the fragment.
        getLifecycle().addObserver(homeYouTubeView);

        // Fullscreen listener
        homeYouTubeView.addFullscreenListener(new FullscreenListener() {
            // Moves the player's fullscreen view into mFrameLayout, which the host must assign
            // before fullscreen is entered because it is used without a null check.
            @Override
            public void onEnterFullscreen(@NonNull View view, @NonNull Function0<Unit> exitFullscreen) {
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
            }

            // Undoes onEnterFullscreen in reverse order and clears mVideoView so the back key is
            // no longer forwarded.
            @Override
            public void onExitFullscreen() {
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (null != homeYouTubeView) {
                    homeYouTubeView.setVisibility(View.VISIBLE);

                }
            }
        });


        homeYouTubeNext = view.findViewById(R.id.homeYouTubeNext);

        /*** Jstream WebView ***/
        mJstreamWebView = view.findViewById(R.id.homeJstreamWebView);

        // フルスクリーン表示中は戻るキーをActivityに渡す
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only key-down events count, so one back press is forwarded once rather than on
                // both down and up.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // While fullscreen is shown the activity handles back, so it can leave fullscreen;
                // otherwise returning false leaves the event to normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && null != mVideoView) {
                    return getActivity().onKeyDown(keyCode, keyEvent);
                }
                return false;
            }
        });

        // 動画を再生させるためにWebViewのjsを有効にする
        WebSettings webSettings = mJstreamWebView.getSettings();
        // JavaScriptの有効化
        webSettings.setJavaScriptEnabled(true);
        // データ保存は無効化
        webSettings.setSaveFormData(false);
        // ズームの有効化
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Jstreamを再生するためにWebViewClientを設定する
        mJstreamWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // HLS playlist URLs (.m3u8) are not loaded in the page; they are sent out as an
                // ACTION_VIEW intent so another app can play them.
                if (url.contains(".m3u8")) {
                    mJstreamWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Every other URL stays inside this WebView instead of opening a browser.
                mJstreamWebView.loadUrl(url);
                return true;
            }
        });

        // フルスクリーンにするためにChromeClientを設定する
        mJstreamWebView.setWebChromeClient(new WebChromeClient() {
            // Same fullscreen handoff as the YouTube listener: the page's video view moves into
            // mFrameLayout until onHideCustomView.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (null != mJstreamWebView) {
                    mJstreamWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The per-entry service_type picks the player here, while onPostExecute uses the top-level
        // service_type for the first entry. Worked example with 3 entries starting at index 0:
        // clicks show entries 1, 2 (index then reset to -1), 0, 1 and so on.
        homeYouTubeNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                movieIndex++;
                try {
                    // Throws JSONException if the index is past the end. The catch hides the Next
                    // button rather than crashing.
                    JSONObject jsonObject = (JSONObject)mYouTubeList.get(movieIndex);
                    mYouTubeID = jsonObject.optString("youtube_id", "");
                    homeYouTubeTitle.setText(jsonObject.optString("title", ""));
                    mServiceType = jsonObject.optInt("service_type", 0);

                    /*** service_typeがYouTubeのときにYouTubeを再生する ***/
                    if (mServiceType == 1) {
                        // An entry with an empty youtube_id leaves the current video in place, but
                        // the index still advances.
                        if (null != homeYouTubeView && !"".equals(mYouTubeID)) {
                            // Blanks any Jstream page, as stopMovie does, so it stops playing
                            // before switching to YouTube.
                            mJstreamWebView.loadUrl("about:blank");
                            // The view switch and cue run only once the player is ready, so they
                            // may happen after this method has returned.
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {

                                    // ログの記録を許可
                                    hasLog = false;

                                    mJstreamWebView.setVisibility(View.GONE);
                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    // cueVideo loads the video without starting it, so the user
                                    // presses play and the first PLAYING event is logged.
                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });
                            hasMovieLoaded = true;
                            isYouTube = true;
                        }

                    /*** service_typeがJStreamのときにJStreamを再生する ***/
                    } else if (mServiceType == 2) {
                        // For type 2 the id is a full URL and is loaded directly; the YouTube view
                        // is hidden and paused once its player is ready.
                        if (null != mJstreamWebView && !"".equals(mYouTubeID)) {

                            // Jstreamを読み込む
                            mJstreamWebView.loadUrl(mYouTubeID);

                            // viewの状態を調整
                            if (null != homeYouTubeView) {

                                homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                    @Override
                                    public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {

                                        // youtubeを非表示
                                        homeYouTubeView.setVisibility(View.GONE);
                                        // Jstreamを表示
                                        mJstreamWebView.setVisibility(View.VISIBLE);
                                        youTubePlayer.pause();
                                    }
                                });
                            }

                            // webViewの高さを16:9に合わせる
                            ViewGroup.LayoutParams layoutParams = mJstreamWebView.getLayoutParams();
                            // Sets a 16:9 height from the fragment width, dividing before
                            // multiplying, so integer division rounds down first. For example,
                            // width 1000 gives 1000/16 = 62, then 62*9 = 558.
                            layoutParams.height = (getView().getWidth()) / 16 * 9;
                            mJstreamWebView.setLayoutParams(layoutParams);
                            isYouTube = false;

                        }
                     }else if (mServiceType == 3) {

                        // For type 3 the id is appended to SpAppURL.TOP_PAGE_JSTREAM_AD. The views
                        // switch at once rather than in the ready callback, and only the pause
                        // waits for the player.
                        if (null != mJstreamWebView && !"".equals(mYouTubeID)) {

                            homeYouTubeView.setVisibility(View.GONE);
                            // Jstreamを表示
                            mJstreamWebView.setVisibility(View.VISIBLE);
                            mJstreamWebView.loadUrl(SpAppURL.TOP_PAGE_JSTREAM_AD + mYouTubeID);
                            if (null != homeYouTubeView) {
                                homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                    @Override
                                    public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                        youTubePlayer.pause();
                                    }
                                });
                            }
                            // 高さを16:9より20伸ばす
                            ViewGroup.LayoutParams layoutParams = mJstreamWebView.getLayoutParams();
                            // 20 pixels more than the 16:9 height; for width 1000 that is 558 + 20
                            // = 578.
                            layoutParams.height = (getView().getWidth()) / 16 * 9 + 20;
                            mJstreamWebView.setLayoutParams(layoutParams);
                            isYouTube = false;
                        }
                     }

                    // After showing the last entry, resets the index to -1 so the next click's
                    // increment lands on entry 0. For 3 entries this triggers once the index
                    // reaches 2.
                    if (mYouTubeList.length() - 1 <= movieIndex) {
                        movieIndex = -1;
                    }
                } catch (JSONException e) {
                    // Any malformed entry hides the Next button for good, until a later fetch
                    // shows it again.
                    Log.e(TAG, e.getMessage());
                    homeYouTubeNext.setVisibility(View.GONE);
                }
            }
        });
        return view;

    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean hasLoaded;
    /**
     * Called when the slot becomes visible. If a list was fetched less than a minute ago it
     * returns early, only reloading a page that stopMovie blanked; otherwise it fetches the play
     * list again. It does nothing while a request is running or the fragment has no activity.
     */
    public void selectedFragment() {
        if (isRequesting) {
            return;
        }
        Long getYouTubeDate;
        Date now;
        Date pastGet;
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final SharedPreferences sp = SpAppPref.getPref(activity);
        if (hasLoaded) {
            getYouTubeDate = sp.getLong("GetYouTubeDate", 0);
            // A stored 0 means no fetch has been recorded, so the cache check is skipped and a new
            // request is made.
            if (null != getYouTubeDate && 0 != getYouTubeDate) {
                pastGet = new Date(getYouTubeDate);
                now = new Date();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // Cutoff is one minute before now. A fetch 30 seconds ago is after the cutoff and
                // reuses the list; one 90 seconds ago is not, so the list is fetched again.
                calendar.add(Calendar.MINUTE, -1);

                if (pastGet.after(calendar.getTime())) {
                    // Within the window, only a page that stopMovie blanked is reloaded; a paused
                    // YouTube video is left paused.
                    if (hasStopJstream) {
                        hasStopJstream = false;

                        if (mServiceType == 2) {
                            // 最後に止めた動画がJStreamの場合は再生を開始
                            mJstreamWebView.loadUrl(mYouTubeID);

                        }else if (mServiceType == 3) {
                            // 最後に止めた動画がJStreamの場合は再生を開始
                            mJstreamWebView.loadUrl(SpAppURL.TOP_PAGE_JSTREAM_AD + mYouTubeID);

                        }
                        mJstreamWebView.setVisibility(View.VISIBLE);
                    }
                    return;
                } else {
                    // The cache has expired, so clearing these lets onPostExecute cue the first
                    // entry again instead of keeping the stopped state.
                    hasMovieLoaded = false;
                    hasStopJstream = false;
                }
            }
        }

        isRequesting = true;

        // The HTTP GET runs on the thread pool and onPostExecute runs on the main thread, so view
        // updates and the shared fields are only written there.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                try {
                    return httpManager.doGet(SpAppURL.TOP_PAGE_YOUTUBE_JSON_DATA);
                } catch (IOException e) {
                    // An IOException turns into a null result, which onPostExecute treats as
                    // failure without saving a timestamp, so the next call retries.
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(@Nullable String responseText) {
                isRequesting = false;
                if (null == responseText) {
                    return;
                }
                // Skips the view updates once the fragment is detached from its activity or its
                // view is gone.
                if (null == getActivity() || null == getView()) {
                    return;
                }

                // The fetch time is saved before parsing, so a response that fails to parse still
                // starts a new one-minute window.
                Date date = new Date();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("GetYouTubeDate", date.getTime());
                edit.apply();
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    // A missing "play_list" or "service_type" throws and skips the player update.
                    // A list without an element 0 fails at get(0) the same way.
                    mYouTubeList = jsonObject.getJSONArray("play_list");
                    movieIndex = 0;
                    isLive = (1 == jsonObject.optInt("is_live", 0));
                    // The top-level service_type selects the player for entry 0 only; the Next
                    // handler reads each entry's own value.
                    mServiceType = jsonObject.getInt("service_type");
                    hasLoaded = true;

                    JSONObject yt = (JSONObject)mYouTubeList.get(0);
                    mYouTubeID = yt.optString("youtube_id", "");
                    homeYouTubeTitle.setText(yt.optString("title", ""));

                    /*** service_typeがYouTubeのときにYouTubeを再生する ***/
                    if (null != homeYouTubeView && !"".equals(mYouTubeID) && !hasMovieLoaded && mServiceType == 1) {
                        // Type 1 is cued only when hasMovieLoaded is false, so a refetch inside a
                        // live session does not restart the video. Types 2 and 3 are reloaded on
                        // every successful fetch.
                        mJstreamWebView.setVisibility(View.GONE);
                        homeYouTubeView.setVisibility(View.VISIBLE);
                        homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                            @Override
                            public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                // ログの記録を許可
                                hasLog = false;
                                youTubePlayer.cueVideo(mYouTubeID, 0);

                            }
                        });
                        hasMovieLoaded = true;
                        isYouTube = true;

                    /*** service_typeがJStreamのときにJStreamを再生する ***/
                    } else if (null != mJstreamWebView && !"".equals(mYouTubeID)
                            && (mServiceType == 2 || mServiceType == 3)) {
                        // Marks the window hardware-accelerated so the WebView can render the
                        // page's video.
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        );

                        //youtube非表示
                        homeYouTubeView.setVisibility(View.GONE);
                        //Jstream表示
                        mJstreamWebView.setVisibility(View.VISIBLE);
                        if (mServiceType == 2) {
                            // Jstreamを読み込む
                            mJstreamWebView.loadUrl(mYouTubeID);

                        }else if (mServiceType == 3) {
                            // Jstreamを読み込む
                            mJstreamWebView.loadUrl(SpAppURL.TOP_PAGE_JSTREAM_AD + mYouTubeID);
                        }
                        // webViewの高さを16:9より少し伸ばす
                        ViewGroup.LayoutParams layoutParams = mJstreamWebView.getLayoutParams();
                        // Type 2 gets the extra 20 pixels here too, unlike in the Next handler,
                        // where type 2 is plain 16:9.
                        layoutParams.height = (getView().getWidth()) / 16 * 9 + 20;
                        mJstreamWebView.setLayoutParams(layoutParams);



                        isYouTube = false;

                    }

                    // A live stream shows a red "●LIVE" title, hides Next and stores the
                    // start_date string for other code to read from preferences.
                    if (isLive) {
                        homeContentTitle.setText("●LIVE");
                        homeContentTitle.setTextColor(0xfffe0201);
                        homeYouTubeNext.setVisibility(View.GONE);
                        // 配信開始時間を保存
                        String startDate = jsonObject.optString("start_date");
                        if (startDate != null) {
                            edit.putString("YouTubeLiveDate", startDate);
                            edit.apply();
                        }
                    } else {
                        homeContentTitle.setText("おすすめ動画");
                        homeContentTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_main));
                        // Next is shown only when there is a second entry to step to.
                        if (1 < mYouTubeList.length()) {
                            homeYouTubeNext.setVisibility(View.VISIBLE);
                        } else {
                            homeYouTubeNext.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    // On a parse failure the title and players keep whatever they showed before;
                    // only Next is hidden.
                    Log.e(TAG, e.getMessage(), e);
                    homeYouTubeNext.setVisibility(View.GONE);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void setMinimumDisp() {
    }

    /**
     * Pauses whichever player is active. The WebView page is replaced with about:blank because
     * that stops its playback; stopMovie marks it so selectedFragment can reload it.
     */
    public void stopMovie() {
        // jstream一時停止
        if (null != mJstreamWebView && !"".equals(mYouTubeID) && !isYouTube) {
            mJstreamWebView.loadUrl("about:blank");
            mJstreamWebView.setVisibility(View.GONE);
            // Jstreamを一時停止状態にする
            hasStopJstream = true;
        }
        // YouTube一時停止
        if (null != homeYouTubeView) {
            // The pause is queued until the YouTube player is ready, so it also applies to a
            // player that is still initialising.
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }
}
