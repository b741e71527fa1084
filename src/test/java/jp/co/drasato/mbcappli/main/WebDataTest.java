/*
 * Checks two data paths of the app. In the first, the home screen downloads the splash image list
 * into the private imageDir directory and records the saved ids in a separate preferences file.
 * SplashActivity then shows the image whose date range covers now. In the second, the form-page
 * script interface reads the user's saved settings from SpAppPref and returns them as JSON.
 * Downloads run in the background, so the tests poll with waitFor, and small helpers find an image
 * file or the preferences by id.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.TestSupport;

/** J35 splash images downloaded by the home screen and shown at start; J36 the user's data for form pages. */
@RunWith(RobolectricTestRunner.class)
public class WebDataTest {

    /**
     * Application context, taken again before each test.
     */
    private Context app;

    @Before
    public void setUp() {
        TestSupport.resetStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeDownloadsTheSplashImageAndTheNextStartShowsIt() {
        TestSupport.startHome();
        File image = splashFile("1");
        // Both the file and its id in the splash preferences must exist before the splash screen
        // can choose the image.
        TestSupport.waitFor("splash image", () -> image.isFile() && splashPrefs().contains("1"));

        SplashActivity splash = TestSupport.launch(new Intent(app, SplashActivity.class));
        // shownSplash compares by the path the bitmap was decoded from, so the shown image must
        // come from the downloaded file.
        assertEquals(image.getAbsolutePath(), shownSplash(splash));
        assertEquals(View.GONE, splash.findViewById(R.id.splash_title).getVisibility());
    }

    @Test
    public void aChangedListIsFetchedOnTheNextDayOnlyAndOnlyTheCurrentImageIsShown() {
        TestSupport.startHome();
        TestSupport.waitFor("splash image", () -> splashFile("1").isFile() && splashPrefs().contains("1"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String url = "https://ap.drasato.co.jp/api/uploads/splash/splash1.png";
        // Three entries relative to now. Id 2 runs from yesterday to tomorrow and is current, id 3
        // starts in three days, and id 4 starts in ten days; all three reuse one image URL.
        TestSupport.writeData("splash.json", "["
                + item("2", url, now.minusDays(1).format(f), now.plusDays(1).format(f)) + ","
                + item("3", url, now.plusDays(3).format(f), now.plusDays(5).format(f)) + ","
                + item("4", url, now.plusDays(10).format(f), now.plusDays(12).format(f)) + "]");

        // The check date was stored by the first home start, so a second start on the same day
        // must not fetch the changed list.
        TestSupport.launch(new Intent(app, MainActivity.class));
        TestSupport.settle(500);
        assertFalse(splashFile("2").exists());                                   // same day: not asked again

        // Backdating the stored check date makes the next home start treat the list as stale and
        // fetch it again; commit writes it before the launch.
        SpAppPref.getPref(app).edit().putString(SpAppPref.SP_KEY_CHECK_SPLASH_DATE, "2000-01-01").commit();
        TestSupport.launch(new Intent(app, MainActivity.class));
        // After the fetch, images 2 and 3 are saved, and image 1, which is no longer listed, is
        // deleted along with its id.
        TestSupport.waitFor("new splash images", () -> splashFile("2").isFile() && splashFile("3").isFile()
                && splashPrefs().contains("2") && splashPrefs().contains("3") && !splashFile("1").exists());
        assertFalse(splashPrefs().contains("1"));
        assertFalse(splashFile("4").exists());                                   // starts more than a week ahead

        SplashActivity splash = TestSupport.launch(new Intent(app, SplashActivity.class));
        // Of the saved images only id 2 covers today, so it is shown; id 3 is kept ahead of its
        // start date.
        assertEquals(splashFile("2").getAbsolutePath(), shownSplash(splash));
    }

    @Test
    public void prizeFormPagesGetTheStoredUserData() throws Exception {
        // as the personal settings store them
        SpAppPref.getPref(app).edit()
                .putString("ZIP_CODE", "8900001").putString("PREF_CODE", "46").putString("prefname", "鹿児島県")
                .putString("CITY_CODE", "46201").putString("cityname", "鹿児島市").putString("TOWN", "高麗町1-1")
                .putString("ROOM", "101").putString("USER_NAME", "山田 花子").putString("CONTRIBUTION_NAME", "はなこ")
                .putString("MAIL", "hanako@example.com").putString("GENDER_KEY", AppModel.KEY_FEMALE)
                .putString("YEAR_OF_BIRTH", "19900415").commit();
        // The user id is read after the home start so the expectation matches whatever id that
        // start left stored.
        MainActivity home = TestSupport.startHome();
        String uid = SpAppPref.getPref(app).getString(SpAppPref.SP_KEY_USER_ID, "");

        home.tryOpen("in-app://web/" + SpAppURL.PRIZE_FORM_PATH + "entry.php?id=5");
        WebViewActivity page = TestSupport.launch(TestSupport.nextStarted(WebViewActivity.class));
        WebView web = page.findViewById(R.id.webView);
        RnbJavascriptInterface js = (RnbJavascriptInterface) shadowOf(web).getJavascriptInterface("mbc_dev");

        // The stored keys map to the form's field names, for example TOWN to townname and ROOM to
        // flatname.
        JSONObject user = new JSONObject(js.setUserDataJson());
        assertEquals(uid, user.getString("user_id"));
        assertEquals("8900001", user.getString("zip"));
        assertEquals("46", user.getString("prefcode"));
        assertEquals("鹿児島県", user.getString("prefname"));
        assertEquals("鹿児島市", user.getString("cityname"));
        assertEquals("高麗町1-1", user.getString("townname"));
        assertEquals("101", user.getString("flatname"));
        assertEquals("山田 花子", user.getString("name"));
        assertEquals("hanako@example.com", user.getString("mailaddress"));
        assertEquals("はなこ", user.getString("nickname"));
        assertEquals("2", user.getString("sex"));                                // the form's 女性
        // Age is full years since the yyyyMMdd birth date; Period.between against today gives, for
        // example, 34 the day before the birthday and 35 on it, so the expectation holds on any
        // day.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 4, 15), LocalDate.now()).getYears()),
                user.getString("age"));
        // The city code and the raw birth date are not in the user data; they come from the
        // separate form data JSON.
        JSONObject form = new JSONObject(js.setFormDataJson());
        assertEquals("46201", form.getString("citycode"));
        assertEquals("19900415", form.getString("birthday"));
    }

    private File splashFile(String id) {
        // Each splash image is stored as its id followed by .png in the app's private imageDir
        // directory.
        return new File(app.getDir("imageDir", Context.MODE_PRIVATE), id + ".png");
    }

    private SharedPreferences splashPrefs() {
        // The splash ids live in their own preferences file, apart from SpAppPref's.
        return app.getSharedPreferences("jp.co.drasato.mbcappli.util.splashprefs", Context.MODE_PRIVATE);
    }

    private static String shownSplash(SplashActivity splash) {
        ImageView view = splash.findViewById(R.id.splash_image);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        // Robolectric keeps the path a bitmap was decoded from; that path shows which saved image
        // the splash screen chose.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static String item(String id, String url, String start, String end) {
        // Builds one list entry by plain concatenation; values are not escaped, so they must not
        // contain quotes.
        return "{\"id\":\"" + id + "\",\"image_url\":\"" + url + "\",\"start_date\":\"" + start + "\",\"end_date\":\"" + end + "\"}";
    }
}
