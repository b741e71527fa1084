/*
 * Robolectric tests of MainActivity's tabbed home screen, run on data files that
 * TestSupport.resetStandIn lays out anew before each test. A test first writes any JSON it needs
 * into that folder. It then builds MainActivity directly and taps tabs through the TabLayout,
 * stepping the main looper until the ViewPager settles. Fragments are found by their pager tag and
 * views looked up inside them. Checks read TextViews, drawable resource ids, WebView load URLs
 * from Robolectric shadows, and the intents the app started. Backdated "Get…Date" preferences
 * force a tab to fetch again when it is next selected.
 */
package jp.co.drasato.mbcappli.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.main.MainActivity;
import jp.co.drasato.mbcappli.main.MessageActivity;
import jp.co.drasato.mbcappli.main.NotificationHistoryActivity;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.main.WebViewActivity;

import java.time.Duration;

/** J2-J8: the home screen's tabs on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Positions in the pager, in the order of the tab names checked below. WEB1 and WEB3 are the
     * first and third web tabs, whose pages are stored under HOME_WEB_TAB_URL1 and
     * HOME_WEB_TAB_URL3.
     */
    private static final int TOP = 0, WEATHER = 1, NEWS = 2, NOA = 3, VIDEOS = 4, WEB1 = 5, WEB3 = 7;

    /**
     * A two-item play list: first a page-type item (service_type 2, its youtube_id a page
     * address), then a YouTube item (service_type 1). is_live is 0, so the list shows as normal
     * videos rather than live.
     */
    private static final String STREAM_THEN_YOUTUBE = "{\"play_list\":[{\"youtube_id\":\"https://ap.drasato.co.jp/live/index.html\","
            + "\"title\":\"桜島ライブカメラ\",\"service_type\":2},{\"youtube_id\":\"sampleVid02\",\"title\":\"奄美の海\",\"service_type\":1}],"
            + "\"is_live\":0,\"service_type\":2}";

    /**
     * The app's shared preferences, which both the tests and the app read and write.
     */
    private SharedPreferences pref;
    /**
     * Set by startHome and used by every helper below.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // Fresh data for each test, so a file written by one test never reaches the next.
        TestSupport.resetStandIn();
        // PUSH_CITY_CODE selects weather/46203.json and the city suffix of the weather URLs
        // asserted below.
        pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
        // as the first-run setup leaves them
        pref.edit().putString("HAS_FIRST_SETTING", "1").putString("USER_ID", "u-home")
                .putString("PUSH_CITY_CODE", "46203").commit();
    }

    // ---- jobs ----

    @Test
    public void nineTabsAndSelectingOneRefreshesIt() {
        startHome();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Compared exactly, including the full-width and ASCII spaces that pad some names.
        String[] names = {"　TOP　", "　天気　", "ニュース", "NOW ON AIR", "　動画　", "HOT NEWS", "HOT NEWS", " ゲーム ", "　番組　"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
        // the top tab is selected and loaded at start
        TestSupport.waitFor("top news", () -> this.<LinearLayout>view(TOP, R.id.ll_mbc_news).getChildCount() == 5);

        // Switches to the news tab, then checks the pager really moved to it.
        select(NEWS);
        assertEquals(NEWS, ((ViewPager) home.findViewById(R.id.mainPager)).getCurrentItem());
        TestSupport.waitFor("news", () -> "県内で初の真夏日".equals(text(NEWS, R.id.homeNewsText1)));

        // selected again within the minute it keeps its rows; a minute after its fetch it fetches anew
        String feed = "static/api/uploads/news/news10.json";
        // Changes the feed on disk only; the tab keeps showing its old rows until it fetches
        // again.
        TestSupport.writeData(feed, read(feed).replace("県内で初の真夏日", "新しい見出し"));
        // Leaving and reselecting within the minute must not refetch, so the old headline stays.
        select(TOP);
        select(NEWS);
        TestSupport.settle(300);
        assertEquals("県内で初の真夏日", text(NEWS, R.id.homeNewsText1));
        // GetNewsDate holds the last news fetch time in milliseconds. Moving it 61 000 ms back
        // puts it past the one-minute window, so the next selection fetches the edited feed.
        pref.edit().putLong("GetNewsDate", System.currentTimeMillis() - 61_000).commit();
        select(TOP);
        select(NEWS);
        TestSupport.waitFor("refreshed news", () -> "新しい見出し".equals(text(NEWS, R.id.homeNewsText1)));
    }

    @Test
    public void topTabShowsNewsRecommendationNoticeAndTheUsersWeather() {
        // create_time 202506011930 becomes "19:30 現在" on screen. is_warning 0 with an empty
        // emerge_btn_info keeps both the warning label and the emergency button hidden.
        TestSupport.writeData("weather/46203.json", "{\"create_time\":\"202506011930\",\"temp_now\":\"18.5℃\","
                + "\"time_1\":15,\"temp_1\":\"20℃\",\"point_1\":\"100\",\"time_2\":18,\"temp_2\":\"19℃\",\"point_2\":\"200\","
                + "\"time_3\":21,\"temp_3\":\"17℃\",\"point_3\":\"300\",\"time_4\":24,\"temp_4\":\"16℃\",\"point_4\":\"400\","
                + "\"radar_material_path\":\"/weather/radar/radar.png\",\"is_special\":\"0\",\"is_warning\":\"0\","
                + "\"emerge_btn_info\":[]}");
        startHome();
        // Waits until every part of the top tab has arrived, since the parts come from separate
        // files.
        TestSupport.waitFor("top tab", () -> this.<LinearLayout>view(TOP, R.id.ll_mbc_news).getChildCount() == 5
                && text(TOP, R.id.tv_w_temperature).contains("18.5℃")
                && text(TOP, R.id.top_oshirase_title).length() > 0 && text(TOP, R.id.homeOsusumeText).length() > 0);
        // The radar image is fetched from radar_material_path and counts as loaded once it is a
        // bitmap.
        TestSupport.waitFor("radar", () -> this.<ImageView>view(TOP, R.id.iv_radar).getDrawable() instanceof BitmapDrawable);

        LinearLayout news = view(TOP, R.id.ll_mbc_news);
        // Each news row shows its headline, a newline, then its time in brackets.
        assertEquals("県内で初の真夏日\n[08:00]", ((TextView) news.getChildAt(0)).getText().toString());
        assertEquals("夏のイベント情報", text(TOP, R.id.homeOsusumeText));
        assertEquals("県内のイベントをまとめてチェック", text(TOP, R.id.homeOsusumeSubTitle));
        assertEquals(View.VISIBLE, view(TOP, R.id.top_oshirase).getVisibility());
        assertEquals("アプリをリニューアルしました", text(TOP, R.id.top_oshirase_title));
        // the user's city (46203), its hours, temperatures and day/night icons (w_m<point> when one exists)
        assertEquals("19:30 現在　18.5℃", text(TOP, R.id.tv_w_temperature));
        assertEquals("15", text(TOP, R.id.tv_w_time_1));
        assertEquals("16℃", text(TOP, R.id.tv_w_temp_4));
        assertIcon(R.id.iv_w_weather_1, R.drawable.w_100);
        assertIcon(R.id.iv_w_weather_2, R.drawable.w_m200);
        assertIcon(R.id.iv_w_weather_3, R.drawable.w_300);
        assertEquals(View.GONE, view(TOP, R.id.tv_w_state).getVisibility());
        assertEquals(View.GONE, view(TOP, R.id.btn_emerge).getVisibility());

        // Clears the intents queued during start-up, so each assertOpens below sees only the
        // click's intent.
        drain();
        news.getChildAt(0).performClick();
        assertOpens(WebViewActivity.class, "https://www.drasato.co.jp/ap/news/?ap=mbc2&id=1");
        view(TOP, R.id.homeOsusumeText).performClick();
        assertOpens(WebViewActivity.class, "https://www.drasato.co.jp/ap/event/?ap=mbc2");
        view(TOP, R.id.btn_weather).performClick();
        // The weather button opens WEATHER_TOP with the user's city code appended.
        assertOpens(WebViewActivity.class, SpAppURL.WEATHER_TOP + "46203");
        view(TOP, R.id.top_oshirase).performClick();
        // The notice opens the history screen with its id passed as the string "3".
        Intent notice = TestSupport.nextStarted();
        assertEquals(NotificationHistoryActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("3", notice.getStringExtra("oshirase_id"));
    }

    @Test
    public void newsTabShowsTenRowsAndOpensTheArticle() {
        startHome();
        select(NEWS);
        // Waits on the tenth row, so all ten rows are filled before the checks.
        TestSupport.waitFor("news", () -> text(NEWS, R.id.homeNewsText10).length() > 0);
        assertEquals("県内で初の真夏日", text(NEWS, R.id.homeNewsText1));
        // Dates are shown as year.month.day hour:minute.
        assertEquals("2025.06.10 08:00", text(NEWS, R.id.homeNewsDate1));
        TestSupport.waitFor("thumbnails", () -> this.<ImageView>view(NEWS, R.id.homeNewsThumbnail10).getDrawable() instanceof BitmapDrawable);

        drain();
        view(NEWS, R.id.homeNews2).performClick();
        assertOpens(WebViewActivity.class, "https://www.drasato.co.jp/ap/news/?ap=mbc2&id=2");
        // The link under the list opens the whole news page, SpAppURL.NEWS.
        view(NEWS, R.id.homeNewsBottomLinkText).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.NEWS);
    }

    @Test
    public void nowOnAirTabShowsProgrammesAndItsLinks() {
        startHome();
        select(NOA);
        // The pick-up title is the last part waited on; the TV and radio rows are checked after
        // it.
        TestSupport.waitFor("programmes", () -> text(NOA, R.id.homeNoaPickUpTitle).equals("夏休み特番"));
        assertEquals("ど～んと鹿児島", text(NOA, R.id.homeNoaTvTitle));
        assertEquals("9:50～11:15", text(NOA, R.id.homeNoaTvDate));
        assertEquals("ラジオ朝市", text(NOA, R.id.homeNoaRdTitle));
        assertEquals("8月1日 19:00～", text(NOA, R.id.homeNoaPickUpDate));
        TestSupport.waitFor("thumbnail", () -> this.<ImageView>view(NOA, R.id.homeNoaTvThumb).getDrawable() instanceof BitmapDrawable);

        drain();
        // Tapping the radio row opens that programme's page; the icons and programme buttons open
        // the fixed SpAppURL pages.
        view(NOA, R.id.homeNoaRd).performClick();
        assertOpens(WebViewActivity.class, "https://www.drasato.co.jp/radio/?ap=mbc2");
        view(NOA, R.id.homeNoaTvIcon).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.TV);
        view(NOA, R.id.homeNoaRdIcon).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.RADIO);
        view(NOA, R.id.homeNoaTvProgram).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.TV_TABLE);
        view(NOA, R.id.homeNoaRdProgram).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.RADIO_TABLE);
        // This intent is aimed at the YouTube app's package and carries SpAppURL.YOUTUBE as its
        // data.
        view(NOA, R.id.homeNoaYouTube).performClick();
        Intent youtube = TestSupport.nextStarted();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals(SpAppURL.YOUTUBE, youtube.getDataString());
        // With no matching app installed, the button falls back to a plain ACTION_VIEW of
        // SpAppURL.RADIKO (compare radikoButtonStartsTheInstalledApp).
        view(NOA, R.id.homeNoaRadiko).performClick();
        Intent radiko = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, radiko.getAction());
        assertEquals(SpAppURL.RADIKO, radiko.getDataString());
    }

    @Test
    public void weatherTabLoadsTheCityPageAndRoutesItsLinks() {
        startHome();
        select(WEATHER);
        WebView web = view(WEATHER, R.id.home_web);
        // The weather tab loads WEATHER_DETAIL_PAGE plus the city code and a trailing slash.
        assertEquals(SpAppURL.WEATHER_DETAIL_PAGE + "46203/", shadowOf(web).getLastLoadedUrl());

        drain();
        // click returns shouldOverrideUrlLoading: false means the WebView loads the page itself,
        // true means the app handled the URL.
        assertEquals(false, click(web, "https://www.drasato.co.jp/ap/weather/46203/index.html"));   // the redirect stays
        // Other pages of the same site open in a separate WebViewActivity.
        assertEquals(true, click(web, "https://www.drasato.co.jp/ap/weather/detail/"));
        assertOpens(WebViewActivity.class, "https://www.drasato.co.jp/ap/weather/detail/");
        // Outside sites go to the system's ACTION_VIEW handler.
        assertEquals(true, click(web, "https://www.jma.go.jp/"));
        Intent browser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.jma.go.jp/", browser.getDataString());
        assertEquals(true, click(web, "in-app://message/"));
        assertEquals(MessageActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void webTabsLoadTheStoredPageThenTheServersSlideAndRenameTheTab() {
        // The slides are keyed by web-tab number; there is no "2", so only tabs 1 and 3 change.
        TestSupport.writeData("free_slide.json", "{\"1\":{\"title\":\"特集\",\"url\":\"https://www.drasato.co.jp/ap/special/?ap=mbc2\"},"
                + "\"3\":{\"title\":\"スポーツ\",\"url\":\"https://www.drasato.co.jp/ap/sports/?ap=mbc2\"}}");
        startHome();
        TabLayout tabs = home.findViewById(R.id.tab_layout);

        select(WEB1);
        WebView web1 = view(WEB1, R.id.home_web);
        // With no page stored yet, the first selection loads HOME_WEB_TAB_DEFAULT.
        assertEquals(SpAppURL.HOME_WEB_TAB_DEFAULT, shadowOf(web1).getLastLoadedUrl());
        // Reselecting applies the server's slide: the tab takes its title, loads its URL and
        // stores that URL for later starts.
        select(TOP);
        select(WEB1);
        TestSupport.waitFor("slide 1", () -> "特集".equals(tabs.getTabAt(WEB1).getText().toString()));
        assertEquals("https://www.drasato.co.jp/ap/special/?ap=mbc2", shadowOf(web1).getLastLoadedUrl());
        assertEquals("https://www.drasato.co.jp/ap/special/?ap=mbc2", pref.getString("HOME_WEB_TAB_URL1", ""));

        // tab 3 has no stored page: the server's slide comes at the first selection
        select(WEB3);
        TestSupport.waitFor("slide 3", () -> "スポーツ".equals(tabs.getTabAt(WEB3).getText().toString()));
        assertEquals("https://www.drasato.co.jp/ap/sports/?ap=mbc2", shadowOf((WebView) view(WEB3, R.id.home_web)).getLastLoadedUrl());
        assertEquals("https://www.drasato.co.jp/ap/sports/?ap=mbc2", pref.getString("HOME_WEB_TAB_URL3", ""));
    }

    @Test
    public void videosTabCuesTheFirstItemAndNextCycles() {
        startHome();
        // Fetched before the tab is selected, so the player's ready signal can be sent first.
        TopYouTubeFlagment videos = fragment(VIDEOS);
        WebViewYouTubePlayer player = TestSupport.find(videos.homeYouTubeView, WebViewYouTubePlayer.class);
        // the player's page reports ready, as its JavaScript does
        new YouTubePlayerBridge(player).sendReady();
        TestSupport.settle(100);

        select(VIDEOS);
        TestSupport.waitFor("play list", () -> "桜島の四季".equals(videos.homeYouTubeTitle.getText().toString()));
        TestSupport.settle(100);
        // The first item is cued rather than played, starting at 0.0 seconds.
        assertEquals("javascript:cueVideo('sampleVid01',0.0)", shadowOf(player).getLastLoadedUrl());
        assertEquals("おすすめ動画", videos.homeContentTitle.getText().toString());
        // The next button stays visible while the list plays normal videos.
        assertEquals(View.VISIBLE, videos.homeYouTubeNext.getVisibility());

        // With two items, next goes to the second and then wraps back to the first.
        videos.homeYouTubeNext.performClick();
        TestSupport.settle(100);
        assertEquals("奄美の海", videos.homeYouTubeTitle.getText().toString());
        assertEquals("javascript:cueVideo('sampleVid02',0.0)", shadowOf(player).getLastLoadedUrl());
        videos.homeYouTubeNext.performClick();
        TestSupport.settle(100);
        assertEquals("桜島の四季", videos.homeYouTubeTitle.getText().toString());
        assertEquals("javascript:cueVideo('sampleVid01',0.0)", shadowOf(player).getLastLoadedUrl());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void warningLabelOrEmergencyButton() {
        // emerge_btn_info here is a JSON object written as a string. With is_warning "1", the
        // warning label shows and the emergency button stays hidden even though button info is
        // given.
        TestSupport.writeData("weather/46203.json", "{\"create_time\":\"202506011200\",\"temp_now\":\"24℃\",\"is_special\":\"0\",\"is_warning\":\"1\","
                + "\"emerge_btn_info\":\"{\\\"btn_text\\\":\\\"避難情報\\\",\\\"link_url\\\":\\\"in-app://news/\\\"}\"}");
        startHome();
        TestSupport.waitFor("warning", () -> view(TOP, R.id.tv_w_state).getVisibility() == View.VISIBLE);
        assertEquals(" 警報発表 ", text(TOP, R.id.tv_w_state));
        assertEquals(View.GONE, view(TOP, R.id.btn_emerge).getVisibility());

        // no warning: the server's emergency button shows and opens its link
        TestSupport.writeData("weather/46203.json", "{\"create_time\":\"202506011200\",\"temp_now\":\"24℃\",\"is_special\":\"0\",\"is_warning\":\"0\","
                + "\"emerge_btn_info\":\"{\\\"btn_text\\\":\\\"避難情報\\\",\\\"link_url\\\":\\\"in-app://news/\\\"}\"}");
        // GetTopRightWeatherDate is the top tab's weather fetch time. Backdating it 61 s makes the
        // reselection below fetch the edited file.
        pref.edit().putLong("GetTopRightWeatherDate", System.currentTimeMillis() - 61_000).commit();
        select(NEWS);
        select(TOP);
        TestSupport.waitFor("emergency button", () -> view(TOP, R.id.btn_emerge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(TOP, R.id.tv_w_state).getVisibility());
        assertEquals("避難情報", text(TOP, R.id.btn_emerge));
        drain();
        view(TOP, R.id.btn_emerge).performClick();
        assertOpens(WebViewActivity.class, SpAppURL.NEWS);
    }

    @Test
    public void liveStreamingListShowsLiveAndPlaysInThePage() {
        // is_live 1 with a page-type first item makes the tab show the live view; start_date is
        // expected to be kept in YouTubeLiveDate.
        TestSupport.writeData("youtube.json", "{\"play_list\":[{\"youtube_id\":\"https://ap.drasato.co.jp/live/index.html\","
                + "\"title\":\"ライブ中継\",\"service_type\":2},{\"youtube_id\":\"sampleVid02\",\"title\":\"奄美の海\",\"service_type\":1}],"
                + "\"is_live\":1,\"service_type\":2,\"start_date\":\"2026-12-17 17:00:00\"}");
        startHome();
        TopYouTubeFlagment videos = fragment(VIDEOS);
        select(VIDEOS);
        // Live mode hides the next button and the YouTube view, and loads the page into the stream
        // WebView.
        TestSupport.waitFor("live", () -> "●LIVE".equals(videos.homeContentTitle.getText().toString()));
        assertEquals("ライブ中継", videos.homeYouTubeTitle.getText().toString());
        assertEquals(View.GONE, videos.homeYouTubeNext.getVisibility());
        assertEquals(View.VISIBLE, videos.mJstreamWebView.getVisibility());
        assertEquals(View.GONE, videos.homeYouTubeView.getVisibility());
        assertEquals("https://ap.drasato.co.jp/live/index.html", shadowOf(videos.mJstreamWebView).getLastLoadedUrl());
        assertEquals("2026-12-17 17:00:00", pref.getString("YouTubeLiveDate", ""));
    }

    @Test
    public void nextFromAStreamToYouTubeBlanksTheStream() {
        TestSupport.writeData("youtube.json", STREAM_THEN_YOUTUBE);
        startHome();
        TopYouTubeFlagment videos = fragment(VIDEOS);
        WebViewYouTubePlayer player = TestSupport.find(videos.homeYouTubeView, WebViewYouTubePlayer.class);
        // The player is marked ready before selection, so cueing can happen as soon as the list
        // arrives.
        new YouTubePlayerBridge(player).sendReady();
        select(VIDEOS);
        TestSupport.waitFor("stream", () -> "桜島ライブカメラ".equals(videos.homeYouTubeTitle.getText().toString()));
        assertEquals("https://ap.drasato.co.jp/live/index.html", shadowOf(videos.mJstreamWebView).getLastLoadedUrl());

        videos.homeYouTubeNext.performClick();
        TestSupport.settle(100);
        // Moving to the YouTube item cues it and loads about:blank into the stream view.
        assertEquals("javascript:cueVideo('sampleVid02',0.0)", shadowOf(player).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(videos.mJstreamWebView).getLastLoadedUrl());
    }

    @Test
    public void fetchesThatEndAfterTheTabsViewIsGoneAreDropped() {
        // Passes if no exception is thrown: fetches started while the views exist must finish
        // after the views are detached without touching them.
        TestSupport.writeData("youtube.json", STREAM_THEN_YOUTUBE);
        startHome();
        TopMainFragment top = fragment(TOP);
        TopYouTubeFlagment videos = fragment(VIDEOS);
        long old = System.currentTimeMillis() - 61_000;
        // Moves the top tab's news and weather fetch times 61 s back, so the selectedFragment
        // calls below start new fetches.
        pref.edit().putLong("GetTopLeftNewsDate", old).putLong("GetTopRightWeatherDate", old).commit();
        top.selectedFragment();
        videos.selectedFragment();
        // the views go while the fragments stay, as on a back stack
        FragmentManager fm = home.getSupportFragmentManager();
        fm.beginTransaction().detach(top).detach(videos).commitNow();
        // Gives those fetches time to end while the views are gone.
        TestSupport.settle(500);

        // After reattaching, the top tab still fills its news and weather, as the wait below
        // shows.
        fm.beginTransaction().attach(top).attach(videos).commitNow();
        select(TOP);
        TestSupport.waitFor("top news", () -> this.<LinearLayout>view(TOP, R.id.ll_mbc_news).getChildCount() == 5
                && text(TOP, R.id.tv_w_temperature).contains("現在"));
    }

    @Test
    public void radikoButtonStartsTheInstalledApp() {
        // Registers an installed package whose activity answers the launcher intent, so the
        // package manager can resolve that package's launch intent.
        ComponentName radiko = new ComponentName("jp.radiko.Player", "jp.radiko.Player.MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = radiko.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = radiko.getPackageName();
        pm.installPackage(info);
        pm.addActivityIfNotPresent(radiko);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(radiko, launcher);
        startHome();
        select(NOA);
        drain();
        view(NOA, R.id.homeNoaRadiko).performClick();
        // With the app installed, the button starts its launcher activity rather than an
        // ACTION_VIEW.
        assertEquals(radiko, TestSupport.nextStarted().getComponent());
    }

    // ---- helpers ----

    private void startHome() {
        // Builds MainActivity directly, skipping SplashActivity, and relies on the preferences
        // written in setUp.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        c.windowFocusChanged(true);
        home = c.get();
        TestSupport.settle(300);
    }

    /** Taps a tab as the user does. */
    private void select(int position) {
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        // the display's frames run the pager's scroll until it settles
        ViewPager pager = home.findViewById(R.id.mainPager);
        // 50 steps of 20 ms give a second of frames; computeScroll advances the pager's scroller
        // on each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
        TestSupport.settle(300);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". A page
        // never created gives null, and the assertion then names the position.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + position);
        assertNotNull("fragment " + position, f);
        return (T) f;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int position, int id) {
        // The fragment must have its view; after a detach getView() is null.
        return (T) fragment(position).getView().findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private void assertIcon(int id, int drawable) {
        // Compares the resource id the Robolectric shadow records for the drawable.
        assertEquals(drawable, shadowOf(((ImageView) view(TOP, id)).getDrawable()).getCreatedFromResId());
    }

    private static boolean click(WebView web, String url) {
        // Calls the tab's WebViewClient directly, as if the page had asked to navigate to url.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static void drain() {
        // Started intents are queued in order; this loop empties the queue.
        while (TestSupport.nextStarted() != null) {
            // screens the start opened
        }
    }

    private static void assertOpens(Class<?> screen, String url) {
        Intent next = TestSupport.nextStarted();
        assertNotNull("nothing opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The opened screen gets its address in the "url" extra.
        assertEquals(url, next.getStringExtra("url"));
    }

    private static String read(String name) {
        try {
            // Reads the file's current contents from the data folder.
            return new String(java.nio.file.Files.readAllBytes(TestSupport.data(name).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
