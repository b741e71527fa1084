/*
 * Robolectric tests that drive the home screen through its shell: the scrolling telop, the three
 * slide menus and their ads, the unread badge, the forced update, the emergency page, in-app link
 * targets, prize checks and the live prompt. Each test first calls openHome, which runs the splash
 * screen, waits for registration to store a user id, and builds MainActivity from the intent the
 * splash started. Server answers are staged with TestSupport.writeData and picked up when the
 * screen loads, or again after pause/resume or newIntent on the same controller. Launches are read
 * through TestSupport.nextStarted, so each assertion takes the next started intent in order.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;

/** J9-J17: the home screen's shell (telop, menus, ads, badge, update, emergency, deep links, prizes, live). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * City code saved as PUSH_CITY_CODE before launch; expected URLs are built from it, so INFO +
     * CODE must equal the municipality link and WEATHER_DETAIL_PAGE + CODE + "/" the weather link.
     */
    private static final String CODE = "46218";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences the app reads; openHome writes the first-run flag through it and reads back
     * the registered user id.
     */
    private final SharedPreferences pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
    /**
     * Set by openHome and kept so tests can pause, resume and deliver newIntent to the same
     * MainActivity instance rather than a new one.
     */
    private ActivityController<MainActivity> home;
    /**
     * Assigned only inside openHome, so tables that build expected URLs from it (the J11 buttons,
     * the J15 targets) are created after openHome returns.
     */
    private String uuid;

    @Before
    public void setUp() {
        // Runs before every test, so any data a test stages with writeData is written after this
        // reset.
        TestSupport.resetStandIn();
    }

    /** The home screen as the launcher opens it for a registered user who made the first-run setup. */
    private MainActivity openHome() {
        // commit writes synchronously, so the flag and city code are stored before the splash
        // reads them; with the flag set the splash goes on to MainActivity, which the assertion
        // below checks.
        pref.edit().putString(SpAppPref.SP_KEY_HAS_FIRST_SETTING, "1").putString("PUSH_CITY_CODE", CODE).commit();
        TestSupport.launch(new Intent(app, SplashActivity.class));
        // Registration ends asynchronously; the user id stays empty until it is done, so this
        // waits for a non-empty id.
        TestSupport.waitFor("registration", () -> !pref.getString(SpAppPref.SP_KEY_USER_ID, "").isEmpty());
        TestSupport.settle(100);
        uuid = pref.getString(SpAppPref.SP_KEY_USER_ID, "");
        // The intent the splash started is reused to build MainActivity, so whatever extras it
        // carries reach the home screen.
        Intent next = TestSupport.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // as on a device, the window has focus before the server answers
        List<Runnable> held = new ArrayList<>();
        // While this override is in place, each AsyncTask started during setup is queued into held
        // instead of run, so the focus change below is delivered before any server answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        home = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
        // The default executor is restored before the held tasks are replayed, so tasks started
        // later run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Replays the queued tasks on the real pool in the order they were queued, letting the
        // server answers reach an already focused screen.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return home.get();
    }

    /**
     * Polls until a started intent appears and returns it; the one-slot array lets the lambda keep
     * the intent, since a lambda can only capture effectively final locals.
     */
    private Intent started(String what) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(what, () -> (next[0] = TestSupport.nextStarted()) != null);
        return next[0];
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Waits until the latest alert dialog exists and is showing; a dialog that is still showing
     * satisfies this at once, so a test must dismiss one before waiting for the next.
     */
    private AlertDialog dialog(String what) {
        TestSupport.waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads a staged data file as UTF-8; the IOException is rethrown unchecked so test methods
     * need no throws clause.
     */
    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(TestSupport.data(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends down, move and up at y 20, 50 ms apart; the drag from fromX to toX sets the direction,
     * so 300 to 100 is a 200 px leftward swipe.
     */
    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 20, 0));
    }

    // J9
    @Test
    public void telopShowsMessagesWithThumbnailSwipesAndOpensTheShownLink() {
        MainActivity a = openHome();
        ViewFlipper flipper = a.findViewById(R.id.flipper);
        // The default telop data holds three messages, one flipper child each.
        TestSupport.waitFor("telop", () -> flipper.getChildCount() == 3);
        ImageView thumb = flipper.getChildAt(0).findViewById(R.id.homeTelopThumb);
        // Thumbnails load asynchronously, so the first child's image is waited for rather than
        // checked at once.
        TestSupport.waitFor("telop thumbnail", () -> thumb.getDrawable() != null);
        assertEquals("本日19時から特別番組を放送します",
                ((TextView) flipper.getChildAt(0).findViewById(R.id.homeTelopText)).getText().toString());
        // The second message has no thumbnail, so its ImageView keeps no drawable.
        assertNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.homeTelopThumb)).getDrawable());
        assertTrue(flipper.isFlipping());
        // After download the thumbnail file name is recorded in the ThumbData preferences under
        // ThumbJSON.
        assertTrue(app.getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "").contains("telop1.png"));

        // A leftward swipe advances from child 0 to 1, and the rightward swipe after it goes back
        // to 0.
        swipe(flipper, 300, 100);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(flipper, 100, 300);
        assertEquals(0, flipper.getDisplayedChild());

        // The click acts on the message now shown, child 0, whose link opens in WebViewActivity
        // with the TV page.
        flipper.performClick();
        Intent next = started("telop link");
        assertScreen(WebViewActivity.class, next);
        assertEquals(SpAppURL.TV, next.getStringExtra("url"));
    }

    // J10
    @Test
    public void menuAdsShowTheServerImagesOpenTheirLinkAndOtherwiseTheBanner() {
        // Staged before openHome so the first load reads it: left links to an in-app event target,
        // right to an outside page, and bottom has an empty image and link.
        TestSupport.writeData("ad.json", "{\"left\": {\"id\": \"1\", \"thumb_file\": \"ad1.png\", \"link_url\": \"in-app://event/\"},"
                + " \"right\": {\"id\": \"2\", \"thumb_file\": \"ad1.png\", \"link_url\": \"https://www.example.org/ad\"},"
                + " \"bottom\": {\"id\": \"3\", \"thumb_file\": \"\", \"link_url\": \"\"}}");
        MainActivity a = openHome();
        ImageView left = a.findViewById(R.id.leftAdImage);
        ImageView right = a.findViewById(R.id.rightAdImage);
        TestSupport.waitFor("ad images", () -> left.getDrawable() != null && right.getDrawable() != null);
        // A side with a server image hides its AdMob parent; the empty bottom entry hides its
        // image and shows the banner instead.
        assertEquals(View.GONE, a.findViewById(R.id.leftAdmobParent).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottomAdImage).getVisibility());
        LinearLayout banner = a.findViewById(R.id.bottomAdmobParent);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof AdView);
        // the banner is asked with the menu's width in dp (the stand-in keeps the asked AdSize)
        Object asked = ReflectionHelpers.getField(banner.getChildAt(banner.getChildCount() - 1), "adSize");
        int menuWidth = a.findViewById(R.id.bottomMain).getWidth();
        assertTrue(menuWidth > 0);
        // Expected width is the menu's pixel width divided by density, truncated: a 1080 px menu
        // at density 3.0 asks for 360.
        assertEquals((int) (menuWidth / a.getResources().getDisplayMetrics().density), (int) ReflectionHelpers.getField(asked, "width"));

        // The left ad sits in the left slide menu, so the menu is opened before the ad is clicked.
        a.findViewById(R.id.home_btn_send).performClick();
        left.performClick();
        Intent next = started("left ad link");
        assertScreen(WebViewActivity.class, next);
        assertEquals(SpAppURL.EVENT, next.getStringExtra("url"));
        // Following the ad link also closes the left menu.
        assertEquals(View.GONE, a.findViewById(R.id.leftLayout).getVisibility());

        a.findViewById(R.id.home_btn_know).performClick();
        right.performClick();
        next = started("right ad link");
        // An outside link leaves the app through ACTION_VIEW rather than the in-app web view.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.example.org/ad", next.getDataString());
    }

    // J11
    @Test
    public void slideMenusOpenAndCloseAndEachButtonOpensItsScreen() {
        MainActivity a = openHome();
        // Each row holds the opening button, the menu layout, and the control that closes it.
        int[][] menus = {
                {R.id.home_btn_send, R.id.leftLayout, R.id.slideBackLeftBtn},
                {R.id.home_btn_know, R.id.rightLayout, R.id.grayView},
                {R.id.home_btn_play, R.id.bottomLayout, R.id.slideBackBottomBtn}};
        for (int[] m : menus) {
            a.findViewById(m[0]).performClick();
            assertEquals(View.VISIBLE, a.findViewById(m[1]).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.grayView).getVisibility());
            View close = a.findViewById(m[2]);
            // The right menu has no back button; it closes on a touch of the gray overlay, sent
            // here as one ACTION_DOWN at (5, 5).
            if (m[2] == R.id.grayView) {
                long t = SystemClock.uptimeMillis();
                close.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            } else {
                close.performClick();
            }
            assertEquals(View.GONE, a.findViewById(m[1]).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.grayView).getVisibility());
        }

        // Row fields: opening button, menu button, expected screen (null means ACTION_VIEW to the
        // URL in the last field), extra key (null skips the extra check) and expected value;
        // rightBtn12 is the only row that leaves the app.
        Object[][] buttons = {
                {R.id.home_btn_send, R.id.leftBtn1, MovieActivity.class, "photo_flag", false},
                {R.id.home_btn_send, R.id.leftBtn2, MovieActivity.class, "photo_flag", true},
                {R.id.home_btn_send, R.id.leftBtn3, MessageActivity.class, null, null},
                {R.id.home_btn_send, R.id.leftBtn4, SubscriptionListActivity.class, null, null},
                {R.id.home_btn_send, R.id.leftBtn5, WebHosuuActivity.class, "url", SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid},
                {R.id.home_btn_send, R.id.leftBtn6, WebStamprallyActivity.class, "url", SpAppURL.URL_STAMPRALLY_TOP},
                {R.id.home_btn_know, R.id.rightBtn1, WebViewActivity.class, "url", SpAppURL.NEWS},
                {R.id.home_btn_know, R.id.rightBtn2, WebViewActivity.class, "url", SpAppURL.WEATHER_DETAIL_PAGE + CODE + "/"},
                {R.id.home_btn_know, R.id.rightBtn3, WebViewActivity.class, "url", SpAppURL.INFO + CODE},
                {R.id.home_btn_know, R.id.rightBtn4, WebViewActivity.class, "url", SpAppURL.TRAFFIC},
                {R.id.home_btn_know, R.id.rightBtn5, WebViewActivity.class, "url", SpAppURL.ANSHIN_MAIL},
                {R.id.home_btn_know, R.id.rightBtn6, WebViewActivity.class, "url", SpAppURL.BOUSAI},
                {R.id.home_btn_know, R.id.rightBtn7, WebViewActivity.class, "url", SpAppURL.CAMERA},
                {R.id.home_btn_know, R.id.rightBtn8, WebViewActivity.class, "url", SpAppURL.SPORTS},
                {R.id.home_btn_know, R.id.rightBtn9, WebViewActivity.class, "url", SpAppURL.EVENT},
                {R.id.home_btn_know, R.id.rightBtn10, WebViewActivity.class, "url", SpAppURL.SHOP},
                {R.id.home_btn_know, R.id.rightBtn11, WebViewActivity.class, "url", SpAppURL.JYUTAKU},
                {R.id.home_btn_know, R.id.rightBtn12, null, null, SpAppURL.YAMAKATAYA},
                {R.id.home_btn_play, R.id.bottomBtn1, WebViewActivity.class, "url", SpAppURL.PERSON},
                {R.id.home_btn_play, R.id.bottomBtn2, WebCouponActivity.class, "INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_NEW_PAGE1 + uuid},
                {R.id.home_btn_play, R.id.bottomBtn3, WebViewActivity.class, "url", SpAppURL.SNS},
                {R.id.home_btn_play, R.id.bottomBtn4, WebViewActivity.class, "url", SpAppURL.HOMEPAGE}};
        for (Object[] b : buttons) {
            // The button's resource name labels each assertion, so a failure names the button.
            String name = a.getResources().getResourceEntryName((Integer) b[1]);
            a.findViewById((Integer) b[0]).performClick();
            a.findViewById((Integer) b[1]).performClick();
            // Taken without waiting, so each button must start its screen during the click itself.
            Intent next = TestSupport.nextStarted();
            assertNotNull(name, next);
            if (b[2] == null) {
                assertEquals(name, Intent.ACTION_VIEW, next.getAction());
                assertEquals(name, b[4], next.getDataString());
            } else {
                assertEquals(name, ((Class<?>) b[2]).getName(), next.getComponent().getClassName());
                if (b[3] != null) {
                    assertEquals(name, b[4], next.getExtras().get((String) b[3]));
                }
            }
            // Advances the main looper clock one second so work the click posted with a delay runs
            // before the overlay is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(name, View.GONE, a.findViewById(R.id.grayView).getVisibility());
        }
    }

    // J12
    @Test
    public void unreadBadgeCountsInformationNewerThanTheLastVisit() {
        MainActivity a = openHome();
        TextView badge = a.findViewById(R.id.oshirase_badge);
        // The default information data has three entries newer than the last visit.
        TestSupport.waitFor("badge 3", () -> badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));

        // Opening the information list hides the badge at once and opens the history screen on its
        // info tab.
        a.findViewById(R.id.mainOshirase).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        Intent next = TestSupport.nextStarted();
        assertScreen(NotificationHistoryActivity.class, next);
        assertEquals("info", next.getStringExtra("tab_mode"));
        // The home screen is paused while the history screen runs, as on a device, and resumes
        // after it finishes.
        home.pause();
        TestSupport.launch(next).finish();
        String old = read("information.json");
        // The regex replaces the closing bracket and any trailing whitespace, appending entry 4
        // dated far in the future so it is newer than the visit just made.
        TestSupport.writeData("information.json", old.replaceFirst("\\]\\s*$", ", {\"id\": 4, \"date\": \"2099-01-01 00:00:00\"}]"));
        home.resume();
        // Only the appended entry counts now, since the first three were seen during the visit.
        TestSupport.waitFor("badge 1", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        // Builds 100 future entries with ids 10 to 109; the badge text caps at "99+" instead of
        // showing 100.
        StringBuilder items = new StringBuilder("[");
        for (int i = 0; i < 100; i++) {
            items.append(i == 0 ? "" : ",").append("{\"id\": ").append(10 + i).append(", \"date\": \"2099-01-01 00:00:00\"}");
        }
        TestSupport.writeData("information.json", items.append("]").toString());
        home.pause().resume();
        TestSupport.waitFor("badge 99+", () -> "99+".contentEquals(badge.getText()));

        // The original entries all predate the visit, so restoring them leaves nothing unread and
        // the badge is hidden.
        TestSupport.writeData("information.json", old);
        home.pause().resume();
        TestSupport.waitFor("badge hidden", () -> badge.getVisibility() == View.GONE);
    }

    // J13
    @Test
    public void requiredVersionAboveTheAppsShowsTheNonCancelableUpdateDialog() {
        MainActivity a = openHome();
        // With the default version data no dialog appears even after settling.
        TestSupport.settle(500);
        assertNull("no dialog at the required version", ShadowAlertDialog.getLatestAlertDialog());

        // A required version above the app's; the title is the literal text "null", and the dialog
        // shows its own fixed title instead, as checked below.
        TestSupport.writeData("static/api/version_info_android.json", "{\"required_version\": 75,"
                + " \"update_url\": \"https://play.google.com/store/apps/details?id=jp.co.drasato.mbcappli\","
                + " \"title\": \"null\", \"message\": \"新しいバージョンがあります\", \"btn_text\": \"更新する\"}");
        home.pause().resume();
        AlertDialog d = dialog("update dialog");
        assertEquals("新しいバージョンがあります", shadowOf(d).getMessage().toString());
        assertEquals("アップデートのお知らせ", shadowOf(d).getTitle().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("更新する", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button opens update_url with ACTION_VIEW and finishes the home screen, so
        // the app cannot be used without updating.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.drasato.mbcappli", next.getDataString());
        assertTrue(a.isFinishing());
    }

    // J14
    @Test
    public void newEmergencyEventOpensTheSpecialPageOnceUntilTheHeaderReArmsIt() {
        String url = "https://www.drasato.co.jp/ap/emergency/?ap=mbc2";
        // Staged before openHome, so the first load sees event 5 as new and opens the special page
        // without any tap.
        TestSupport.writeData("emerge_event.json", "{\"id\": 5, \"url\": \"" + url + "\"}");
        MainActivity a = openHome();
        Intent special = started("emergency page");
        assertScreen(WebSpecialActivity.class, special);
        assertEquals(url, special.getStringExtra("url"));

        WebSpecialActivity page = TestSupport.launch(special);
        // The page's back button finishes it and starts MainActivity.
        page.findViewById(R.id.web_back).performClick();
        assertTrue(page.isFinishing());
        Intent back = TestSupport.nextStarted();
        assertScreen(MainActivity.class, back);
        // The back intent goes to the existing instance, and pause/resume runs the check again;
        // event 5 is already handled, so nothing opens.
        home.newIntent(back);
        home.pause().resume();
        TestSupport.settle(500);
        assertNull("not opened again", TestSupport.nextStarted());

        // Tapping the header title opens the same event page again.
        a.findViewById(R.id.header_title).performClick();
        special = started("emergency page again");
        assertScreen(WebSpecialActivity.class, special);
        assertEquals(url, special.getStringExtra("url"));
    }

    // J15
    @Test
    public void everyInAppTargetReachesItsScreen() {
        MainActivity a = openHome();
        // Row fields: target string, expected screen (null means ACTION_VIEW), extra key (null
        // skips the check) and expected value. A web target ending in "area=" gets the city code
        // appended, history passes a null tab_mode, information/12 passes oshirase_id "12", and
        // pedometer_campaign/7 opens the detail page with id=7.
        Object[][] targets = {
                {"in-app://web/https://www.drasato.co.jp/ap/x/?area=", WebViewActivity.class, "url", "https://www.drasato.co.jp/ap/x/?area=" + CODE},
                {"in-app://homepage/", WebViewActivity.class, "url", SpAppURL.HOMEPAGE},
                {"in-app://weather/", WebViewActivity.class, "url", SpAppURL.WEATHER_TOP + CODE},
                {"in-app://movie/", MovieActivity.class, "photo_flag", false},
                {"in-app://photo/", MovieActivity.class, "photo_flag", true},
                {"in-app://message/", MessageActivity.class, null, null},
                {"in-app://prize/", SubscriptionListActivity.class, null, null},
                {"in-app://news/", WebViewActivity.class, "url", SpAppURL.NEWS},
                {"in-app://weather_info/", WebViewActivity.class, "url", SpAppURL.WEATHER_DETAIL_PAGE + CODE + "/"},
                {"in-app://coupon/", WebCouponActivity.class, "INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_NEW_PAGE1 + uuid},
                {"in-app://ticket/", WebViewActivity.class, "url", SpAppURL.PRIZE_LOTTERY_LIST + uuid},
                {"in-app://history/", NotificationHistoryActivity.class, "tab_mode", null},
                {"in-app://satsumaiyo/", WebSatsumaIyoActivity.class, null, null},
                {"in-app://tv/", WebViewActivity.class, "url", SpAppURL.TV},
                {"in-app://tv_table/", WebViewActivity.class, "url", SpAppURL.TV_TABLE},
                {"in-app://rd/", WebViewActivity.class, "url", SpAppURL.RADIO},
                {"in-app://rd_table/", WebViewActivity.class, "url", SpAppURL.RADIO_TABLE},
                {"in-app://municipality/", WebViewActivity.class, "url", SpAppURL.INFO + CODE},
                {"in-app://traffic/", WebViewActivity.class, "url", SpAppURL.TRAFFIC},
                {"in-app://bouhan/", WebViewActivity.class, "url", SpAppURL.ANSHIN_MAIL},
                {"in-app://bousai/", WebViewActivity.class, "url", SpAppURL.BOUSAI},
                {"in-app://livecamera/", WebViewActivity.class, "url", SpAppURL.CAMERA},
                {"in-app://sports/", WebViewActivity.class, "url", SpAppURL.SPORTS},
                {"in-app://event/", WebViewActivity.class, "url", SpAppURL.EVENT},
                {"in-app://shop/", WebViewActivity.class, "url", SpAppURL.SHOP},
                {"in-app://jyutaku/", WebViewActivity.class, "url", SpAppURL.JYUTAKU},
                {"in-app://person/", WebViewActivity.class, "url", SpAppURL.PERSON},
                {"in-app://sns/", WebViewActivity.class, "url", SpAppURL.SNS},
                {"in-app://information/", NotificationHistoryActivity.class, "tab_mode", "info"},
                {"in-app://information/12", NotificationHistoryActivity.class, "oshirase_id", "12"},
                {"in-app://pedometer/", WebHosuuActivity.class, "url", SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid},
                {"in-app://pedometer_campaign/", WebHosuuActivity.class, "url", SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE + "?uuid=" + uuid},
                {"in-app://pedometer_campaign/7", WebHosuuActivity.class, "url", SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE + "?id=7&uuid=" + uuid},
                {"in-app://stamprally/", WebStamprallyActivity.class, "url", SpAppURL.URL_STAMPRALLY_TOP},
                {"https://www.example.org/page", null, null, "https://www.example.org/page"}};
        for (Object[] t : targets) {
            String target = (String) t[0];
            // Each target arrives as the "target" extra of a new intent on the same instance, as a
            // notification tap would deliver it.
            home.newIntent(new Intent(app, MainActivity.class).putExtra("target", target));
            Intent next = TestSupport.nextStarted();
            assertNotNull(target, next);
            if (t[1] == null) {
                assertEquals(target, Intent.ACTION_VIEW, next.getAction());
                assertEquals(target, t[3], next.getDataString());
            } else {
                assertEquals(target, ((Class<?>) t[1]).getName(), next.getComponent().getClassName());
                if (t[2] != null) {
                    // A started intent may carry no extras; that case is compared as null, which
                    // the history row expects.
                    assertEquals(target, t[3], next.getExtras() == null ? null : next.getExtras().get((String) t[2]));
                }
            }
        }

        // This target switches the top pager to page 4 in place and starts no screen.
        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://home_youtube/"));
        assertNull(TestSupport.nextStarted());
        assertEquals(4, a.topPager.getCurrentItem());
    }

    // J16
    @Test
    public void prizeByIdOpensTheEntryForm() {
        openHome();
        // Prize 1 opens the entry form, carrying the prize as a serialized SubscriptionInfoData
        // with id 1.
        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/1"));
        Intent next = started("entry form");
        assertScreen(SubscriptionActivity.class, next);
        SubscriptionInfoData data = (SubscriptionInfoData) next.getSerializableExtra("data");
        assertEquals(1, data.getId());
        SubscriptionActivity form = TestSupport.launch(next);
        assertEquals("夏のプレゼント", ((TextView) form.findViewById(R.id.subTitle)).getText().toString());
    }

    // J16: the check's other answers
    @Test
    public void prizeCheckStopsAtEnteredOrFailedAndSendsHookAndAdPagesElsewhere() {
        openHome();
        // A recorded entry for prize 1 by this user with responseCode "0", so the check reports
        // the prize as already entered.
        TestSupport.writeData("received/send_prize_entry/0001.json",
                "{\"fields\": {\"id\": \"1\", \"uuid\": \"" + uuid + "\"}, \"answer\": {\"responseCode\": \"0\"}}");
        // Prize 2's hook opens in WebAllAllowActivity under page_flg 2, prize 3's in the browser
        // under page_flg 1, and prize 4 with use_koukoku set opens the ad page.
        TestSupport.writeData("prize/2.json", "{\"id\": \"2\", \"hook_url\": \"https://www.drasato.co.jp/ap/hook/\", \"page_flg\": 2}");
        TestSupport.writeData("prize/3.json", "{\"id\": \"3\", \"hook_url\": \"https://www.example.org/hook\", \"page_flg\": 1}");
        TestSupport.writeData("prize/4.json", "{\"id\": \"4\", \"use_koukoku\": \"1\", \"koukoku_timing\": \"1\"}");

        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/1"));
        assertEquals("既に応募済みです", shadowOf(dialog("entered")).getMessage().toString());
        // Dismissed so the next dialog call waits for the failure dialog instead of returning this
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/9"));
        assertEquals("応募情報の取得に失敗しました", shadowOf(dialog("failed")).getMessage().toString());
        // Neither the entered nor the failed answer starts a screen.
        assertNull(TestSupport.nextStarted());

        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/2"));
        Intent next = started("hook page");
        assertScreen(WebAllAllowActivity.class, next);
        assertEquals("https://www.drasato.co.jp/ap/hook/", next.getStringExtra("url"));
        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/3"));
        next = started("hook in the browser");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.example.org/hook", next.getDataString());
        home.newIntent(new Intent(app, MainActivity.class).putExtra("target", "in-app://prize/4"));
        next = started("ad page");
        assertScreen(SubscriptionListActivity.class, next);
        assertEquals(SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=4", next.getStringExtra("url"));
    }

    // J17
    @Test
    public void newLiveStartOnABaseScreenAsksToGoToTheVideosTab() {
        MainActivity a = openHome();
        // Opening settings puts a base screen in front of home, where the live prompt is expected
        // to appear.
        a.findViewById(R.id.mainSettings).performClick();
        Intent settings = TestSupport.nextStarted();
        assertScreen(SettingsActivity.class, settings);
        // Staged after settings was started, so the settings screen, not home, is the first to
        // load the live start.
        TestSupport.writeData("youtube.json", "{\"play_list\": [{\"youtube_id\": \"liveVid01\", \"title\": \"ライブ\", \"service_type\": 1}],"
                + " \"service_type\": 1, \"is_live\": 1, \"start_date\": \"2026-12-17 18:00:00\"}");
        home.pause();
        SettingsActivity screen = TestSupport.launch(settings);
        AlertDialog d = dialog("live prompt");
        assertEquals("ライブ配信が行われています。\n移動しますか？", shadowOf(d).getMessage().toString());
        // The live start date is saved when the prompt shows; it is this stored date that stops a
        // second prompt.
        assertEquals("2026-12-17 18:00:00", pref.getString("YouTubeLiveDate", ""));

        // The positive button finishes settings and starts MainActivity with is_youtube_live set.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        Intent back = TestSupport.nextStarted();
        assertScreen(MainActivity.class, back);
        assertTrue(back.getBooleanExtra("is_youtube_live", false));
        // CLEAR_TOP: the home screen comes back anew with the flag
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().windowFocusChanged(true).get();
        TestSupport.waitFor("videos tab", () -> again.topPager.getCurrentItem() == 4);

        // Settings opens again with the same start date already stored, so no new dialog shows and
        // the latest is still the first.
        TestSupport.launch(new Intent(app, SettingsActivity.class));
        TestSupport.settle(500);
        assertEquals("asked once per live start", d, ShadowAlertDialog.getLatestAlertDialog());
    }
}
