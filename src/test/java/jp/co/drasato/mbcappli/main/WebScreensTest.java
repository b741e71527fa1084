/*
 * Drives the app's WebView screens by calling each screen's WebViewClient directly through click.
 * A result of true means the app took the link; false means the WebView loads it. Intents the app
 * starts are taken one at a time from TestSupport.nextStarted, so each started or awaitStarted
 * call uses up the next intent in start order. setUp stores a fixed user id, which the screens add
 * to coupon, stamp and satsuma-iyo URLs. QR flows are simulated by handing a scanner result to the
 * reader activity with receiveResult.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.drasato.mbcappli.TestSupport;

/** J28 in-app browser (with WebSpecialActivity, WebAllAllowActivity), J29 coupons, J31 stamp rally, J32 satsuma-iyo, J34 hook and ad pages. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Fixed user id; expected coupon, stamp and satsuma-iyo URLs end with it or carry it as a
     * parameter.
     */
    private static final String UID = "u-web-1";

    @Before
    public void setUp() {
        TestSupport.resetStandIn();
        // commit writes synchronously, so the id is stored before any screen in the test reads it.
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit()
                .putString(SpAppPref.SP_KEY_USER_ID, UID).commit();
    }

    // ---- J28 ----

    @Test
    public void notificationLinkOpensInAppBrowserWhichRoutesItsLinks() {
        NotificationHistoryActivity history = TestSupport.launch(
                new Intent(RuntimeEnvironment.getApplication(), NotificationHistoryActivity.class));
        // The history page's WebView is taken as the first child of contents_frame rather than
        // looked up by id.
        WebView historyWv = (WebView) ((FrameLayout) history.findViewById(R.id.contents_frame)).getChildAt(0);
        String page = "https://www.drasato.co.jp/ap/sports/?ap=mbc2";
        assertTrue(click(historyWv, "in-app://web/" + page));

        Intent open = started(WebViewActivity.class);
        // start_link is set on this path; the back step at the end of this test depends on the
        // browser having been opened this way.
        assertTrue(open.getBooleanExtra("start_link", false));
        WebViewActivity browser = TestSupport.launch(open);
        WebView wv = browser.findViewById(R.id.webView);
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());

        // own site inside; other hosts, pdf and other schemes outside; in-app:// opens its screen
        assertFalse(click(wv, "https://www.drasato.co.jp/ap/event/?ap=mbc2"));
        assertTrue(click(wv, "https://other-site.example/page.html"));
        // Each outward link must start one ACTION_VIEW whose data is exactly the tapped URL.
        assertEquals("https://other-site.example/page.html", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(click(wv, "https://www.drasato.co.jp/doc/guide.pdf"));
        assertEquals("https://www.drasato.co.jp/doc/guide.pdf", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(click(wv, "tel:0992000000"));
        assertEquals("tel:0992000000", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(click(wv, "in-app://coupon/"));
        assertEquals(SpAppURL.COUPON_NEW_PAGE1 + UID,
                started(WebCouponActivity.class).getStringExtra(WebCouponActivity.INTENT_ACTION_EXTRA_URL));

        // back with no history: opened from a notification, so home
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = started(MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing home screen and removes the screens
        // above it instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void emergencyPageHeaderReloadsFirstPageAndBackGoesHome() {
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString("HAS_FIRST_SETTING", "1").commit();
        String first = "https://www.drasato.co.jp/ap/bousai/?ap=mbc2";
        WebSpecialActivity special = TestSupport.launch(
                new Intent(RuntimeEnvironment.getApplication(), WebSpecialActivity.class).putExtra("url", first));
        WebView wv = special.findViewById(R.id.webView);
        assertEquals(first, shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(wv, "https://www.drasato.co.jp/ap/bousai/shelter.html"));
        wv.loadUrl("https://www.drasato.co.jp/ap/bousai/shelter.html");
        // Finishing an inner page leaves the history alone, so back inside the section still
        // works.
        client.onPageFinished(wv, "https://www.drasato.co.jp/ap/bousai/shelter.html");
        assertFalse(shadowOf(wv).wasClearHistoryCalled());

        // Tapping the header reloads the first URL; the history is cleared only when that first
        // page finishes, so back from there cannot return to the inner page.
        special.findViewById(R.id.header_title).performClick();
        assertEquals(first, shadowOf(wv).getLastLoadedUrl());
        client.onPageFinished(wv, first);
        assertTrue(shadowOf(wv).wasClearHistoryCalled());

        // The back button leaves for home with from_specific set rather than stepping back through
        // the page history.
        special.findViewById(R.id.web_back).performClick();
        Intent home = started(MainActivity.class);
        assertTrue(home.getBooleanExtra("from_specific", false));
        assertTrue(special.isFinishing());
    }

    // ---- J29 ----

    @Test
    public void scannedCouponCodeOpensItsCoupon() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebCouponActivity.class)
                .putExtra(WebCouponActivity.INTENT_ACTION_EXTRA_URL, SpAppURL.COUPON_NEW_PAGE1 + UID);
        // The controller is kept so a second intent can later reach the same coupon screen through
        // newIntent.
        ActivityController<WebCouponActivity> coupon = Robolectric.buildActivity(WebCouponActivity.class, start).setup();
        WebView wv = (WebView) ((FrameLayout) coupon.get().findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.COUPON_NEW_PAGE1 + UID, shadowOf(wv).getLastLoadedUrl());

        assertTrue(click(wv, "in-app://qr-reader"));
        QrActivity qr = TestSupport.launch(started(QrActivity.class));
        Intent scanner = TestSupport.nextStarted();
        // The number after MbcGetCouponNo:, here 123, becomes the get_no parameter.
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MbcGetCouponNo:123"));
        TestSupport.settle(50);

        Intent get = started(WebCouponActivity.class);
        // The coupon screen already exists, so the get URL arrives through newIntent and loads
        // into the same WebView.
        coupon.newIntent(get);
        assertEquals(SpAppURL.COUPON_GET + "?get_no=123&user_id=" + UID, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void couponPageLinks() {
        WebCouponActivity coupon = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebCouponActivity.class)
                .putExtra(WebCouponActivity.INTENT_ACTION_EXTRA_URL, SpAppURL.COUPON_NEW_PAGE1 + UID));
        WebView wv = (WebView) ((FrameLayout) coupon.findViewById(R.id.contents_frame)).getChildAt(0);

        // in-app:return goes back in the history; the WebView must not load it
        assertTrue(click(wv, "in-app:return"));
        // a coupon detail is shown at full brightness
        assertFalse(click(wv, "https://ap.drasato.co.jp/api/public_html/coupon3/new_coupon_detail.php?id=1"));
        assertEquals(1.0f, coupon.getWindow().getAttributes().screenBrightness, 0.0f);
        assertTrue(click(wv, "tel://0992000000"));
        assertEquals(Intent.ACTION_DIAL, TestSupport.nextStarted().getAction());
        // a device without a dialer: the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The tap still reports handled, so the WebView never tries to load the tel link itself.
        assertTrue(click(wv, "tel://0992000000"));
    }

    @Test
    public void couponScreenOpenedOfflineTakesAScannedCouponWithoutCrashing() {
        // Clearing the active network makes the device look offline before the screen starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The screen starts with no URL extra and is handed the coupon get URL afterwards through
        // newIntent.
        ActivityController<WebCouponActivity> coupon = Robolectric.buildActivity(WebCouponActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebCouponActivity.class)).setup();
        coupon.newIntent(new Intent(RuntimeEnvironment.getApplication(), WebCouponActivity.class)
                .putExtra(WebCouponActivity.INTENT_ACTION_EXTRA_URL, SpAppURL.COUPON_GET + "?get_no=123&user_id=" + UID));
        assertFalse(coupon.get().isFinishing());
    }

    // ---- J31 ----

    @Test
    public void scannedSpotCodeGetsTheStampAndTheListReloads() {
        // The controller is kept so the list can be paused and resumed around the stamp page.
        ActivityController<WebStamprallyActivity> list = Robolectric.buildActivity(WebStamprallyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebStamprallyActivity.class)
                        .putExtra("url", SpAppURL.URL_STAMPRALLY_TOP)).setup();
        WebView wv = list.get().findViewById(R.id.webView);
        assertEquals(SpAppURL.URL_STAMPRALLY_TOP, shadowOf(wv).getLastLoadedUrl());
        // the spot page tells the app its spot, then the user opens the reader
        ((RnbJavascriptInterface) shadowOf(wv).getJavascriptInterface("mbcapp")).getSpotId("7");
        assertTrue(click(wv, "in-app://stamp_qr/"));
        // Pausing matches the list being covered while the reader and the stamp page are in front.
        list.pause();

        // MbcGetStamp:7 matches spot 7, so the stamp URL carries the user id as uuid and
        // spot_id=7.
        Intent stamp = scan(started(QrStamprallyActivity.class), "MbcGetStamp:7");
        assertEquals(SpAppURL.URL_STAMPRALLEY_STAMP_GET + "?uuid=" + UID + "&spot_id=7", stamp.getStringExtra("url"));
        WebStamprallyActivity stampPage = TestSupport.launch(stamp);
        assertEquals(stamp.getStringExtra("url"), shadowOf((WebView) stampPage.findViewById(R.id.webView)).getLastLoadedUrl());

        list.resume();
        // Coming back to the list after a stamp page reloads it exactly once, so the new stamp can
        // show.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void codeOfAnotherSpotGetsTheErrorPage() {
        // The stored spot is 7 but the code names spot 8; the mismatch yields the error page
        // instead of a stamp request.
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString("SR_SPOT_ID", "7").commit();
        Intent page = scan(new Intent(RuntimeEnvironment.getApplication(), QrStamprallyActivity.class), "MbcGetStamp:8");
        assertEquals(SpAppURL.URL_STAMPRALLY_ERROR, page.getStringExtra("url"));
    }

    @Test
    public void stampRallyPagesWithTheAppInterfaceLoadNoPlainHttpScripts() {
        WebStamprallyActivity rally = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebStamprallyActivity.class)
                .putExtra("url", SpAppURL.URL_STAMPRALLY_TOP));
        WebView wv = rally.findViewById(R.id.webView);
        // Mixed content stays in compatibility mode, and a plain http link is sent to an outside
        // app rather than loaded next to the script interface.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, wv.getSettings().getMixedContentMode());
        assertFalse(click(wv, "https://www.drasato.co.jp/ap/event/"));
        assertTrue(click(wv, "http://www.drasato.co.jp/ap/event/"));
        assertEquals("http://www.drasato.co.jp/ap/event/", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void stampRallyCouponLinkOpensCouponsWhileOneIsOpenElseComingPage() {
        WebStamprallyActivity rally = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebStamprallyActivity.class)
                .putExtra("url", SpAppURL.URL_STAMPRALLY_TOP));
        WebView wv = rally.findViewById(R.id.webView);

        // The coupon check answers in the background: with the default coupon data it opens the
        // first coupon page, and after coupon.json is written as an empty list it opens the coming
        // page instead.
        assertTrue(click(wv, "in-app://stamprally_coupon/"));
        assertEquals(SpAppURL.COUPON_NEW_PAGE1 + UID, awaitStarted(WebCouponActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));

        TestSupport.writeData("coupon.json", "[]");
        assertTrue(click(wv, "in-app://stamprally_coupon/"));
        assertEquals(SpAppURL.COUPON_COMING_PAGE, awaitStarted(WebCouponActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));
    }

    // ---- J32 ----

    @Test
    public void satsumaIyoPageLoadsWithUserIdAndReturnsHome() {
        WebSatsumaIyoActivity satsuma = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebSatsumaIyoActivity.class));
        WebView wv = satsuma.findViewById(R.id.webView);
        // The satsuma-iyo URL is the base followed directly by the user id; result pages in the
        // same directory load inside.
        assertEquals(SpAppURL.URL_SATSUMAIYO + UID, shadowOf(wv).getLastLoadedUrl());
        assertFalse(click(wv, SpAppURL.URL_SATSUMAIYO_DIR + "result.php?uuid=" + UID));

        // Back asks for confirmation first; pressing the positive button starts home with
        // CLEAR_TOP and finishes this screen.
        satsuma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home画面に戻りますか？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(10);
        assertTrue((started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(satsuma.isFinishing());
    }

    // ---- J34 ----

    @Test
    public void prizeHookPageOpensInAppAndRunsPageEndHandlerOnce() {
        TestSupport.writeData("received/reg_user/0001.json",
                "{\"answer\": {\"responseCode\": \"0\", \"user_id\": \"" + UID + "\", \"user_key\": \"k1\"}}");
        String hook = "https://www.drasato.co.jp/ap/hook/?id=2";
        TestSupport.writeData("prize/2.json", "{\"id\": \"2\", \"hook_url\": \"" + hook + "\", \"page_flg\": 2}");
        WebStamprallyActivity rally = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebStamprallyActivity.class)
                .putExtra("url", SpAppURL.URL_STAMPRALLY_TOP));
        assertTrue(click(rally.findViewById(R.id.webView), "in-app://prize/2"));

        // awaitStarted polls because the prize lookup answers in the background.
        WebAllAllowActivity hookPage = TestSupport.launch(awaitStarted(WebAllAllowActivity.class));
        WebView wv = hookPage.findViewById(R.id.webView);
        assertEquals(hook, shadowOf(wv).getLastLoadedUrl());
        assertNotNull(shadowOf(wv).getJavascriptInterface("mbc_dev"));
        // any http(s) host inside, pdf and other schemes outside, in-app:// to its screen;
        // the script interface only on the station's pages
        assertFalse(click(wv, "https://campaign-site.example/hook/step2.html"));
        // The interface is checked right after each click, so it is removed or added while the
        // link is handled, before the new page loads.
        assertNull(shadowOf(wv).getJavascriptInterface("mbc_dev"));
        assertFalse(click(wv, hook));
        assertNotNull(shadowOf(wv).getJavascriptInterface("mbc_dev"));
        // Unlike the in-app browser, an unknown https host stays inside here; a PDF and the line
        // scheme leave through ACTION_VIEW.
        assertTrue(click(wv, "https://campaign-site.example/rules.pdf"));
        assertEquals(Intent.ACTION_VIEW, TestSupport.nextStarted().getAction());
        assertTrue(click(wv, "line://msg/text/hello"));
        assertEquals(Intent.ACTION_VIEW, TestSupport.nextStarted().getAction());
        assertTrue(click(wv, "in-app://stamprally/"));
        started(WebStamprallyActivity.class);

        // A one-element array lets the lambda count its calls.
        int[] runs = {0};
        hookPage.setmOneTimePageEndHandler(view -> runs[0]++);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, hook);
        // The handler runs on the first page end only; a second onPageFinished for the same URL
        // must not call it again.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, hook);
        assertEquals(1, runs[0]);
    }

    @Test
    public void adPageAnswersOkAtMovieEnd() {
        String ad = SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=1";
        WebKoukokuActivity koukoku = TestSupport.launch(
                new Intent(RuntimeEnvironment.getApplication(), WebKoukokuActivity.class).putExtra("url", ad));
        WebView wv = koukoku.findViewById(R.id.webView);
        assertEquals(ad, shadowOf(wv).getLastLoadedUrl());

        click(wv, "in-app://movie_end");
        assertEquals(Activity.RESULT_OK, shadowOf(koukoku).getResultCode());
        assertTrue(koukoku.isFinishing());
    }

    @Test
    public void adPageOpensPdfOutsideOverHttpsAndLoadsOnlyWebFallbacks() {
        WebKoukokuActivity koukoku = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), WebKoukokuActivity.class)
                .putExtra("url", SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=1"));
        WebView wv = koukoku.findViewById(R.id.webView);
        // A PDF on any host opens outside through ACTION_VIEW.
        assertTrue(click(wv, "https://sponsor.example/leaflet.pdf"));
        assertEquals("https://sponsor.example/leaflet.pdf", started(Intent.ACTION_VIEW).getDataString());

        // a link for an app that is not installed: its web fallback loads here, another scheme does not
        assertTrue(click(wv, "intent://shop/#Intent;scheme=sponsor;S.browser_fallback_url=https%3A%2F%2Fsponsor.example%2Fshop;end"));
        assertEquals("https://sponsor.example/shop", shadowOf(wv).getLastLoadedUrl());
        // A fallback with a non-web scheme is not loaded, so the last loaded URL stays the earlier
        // fallback.
        click(wv, "intent://shop/#Intent;scheme=sponsor;S.browser_fallback_url=sponsor%3A%2F%2Fshop;end");
        assertEquals("https://sponsor.example/shop", shadowOf(wv).getLastLoadedUrl());
    }

    // ---- helpers ----

    /** A link tap on the page: true when the app handles it, false when the WebView loads it. */
    private static boolean click(WebView wv, String url) {
        // Calls the screen's own client as a tapped link would, with no real page load behind it.
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    /** The next started intent, which must open the given screen. */
    private static Intent started(Class<?> screen) {
        Intent next = TestSupport.nextStarted();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        // The intent names its target by component, so class names are compared.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next started intent, which must have the given action. */
    private static Intent started(String action) {
        Intent next = TestSupport.nextStarted();
        assertNotNull("nothing started, expected " + action, next);
        assertEquals(action, next.getAction());
        return next;
    }

    /** Waits for a background answer to start the given screen. */
    private static Intent awaitStarted(Class<?> screen) {
        Intent[] next = {null};
        // The array slot carries the polled intent out of the lambda, and waitFor repeats the
        // check until an intent appears.
        TestSupport.waitFor(screen.getSimpleName(), () -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Brings up the stamp QR reader, hands it the scanner's result and returns the page it opens. */
    private static Intent scan(Intent reader, String code) {
        QrStamprallyActivity qr = TestSupport.launch(reader);
        Intent scanner = TestSupport.nextStarted();
        // The reader must first start MyCaptureActivity; its request is answered as if the code
        // had been scanned.
        assertEquals(MyCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // settle gives the reader time to handle the result; it must then finish itself and start
        // a stamp rally page, whose intent is returned.
        TestSupport.settle(50);
        assertTrue(qr.isFinishing());
        return started(WebStamprallyActivity.class);
    }
}
