/*
 * Covers the settings screens end to end. SplashActivity registers the device, and the first-run,
 * push or personal screen loads its lists. The test then picks spinner positions and switches and
 * presses OK. It waits for the reg_android_token request and the saved dialog, then checks both
 * the request body and the stored preferences. home and settingsTop build the path for tests that
 * start later in the flow, and next consumes started intents one by one. WebView pages are reached
 * through the first child of contents_frame, and click asks that page's WebViewClient whether it
 * takes over a link.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.util.DateUtils;

/** J20-J24: first-run setup, personal and push settings, the settings top, the notification history. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The app's own preferences through SpAppPref; most assertions read results from here.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        // Each test starts from this reset, so request counts and stored keys from earlier tests
        // do not leak in.
        TestSupport.resetStandIn();
        pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
    }

    /** J20: the token from FCM, the launcher, then the setup: cities chosen, saved, uploaded, home. */
    @Test
    public void firstRunSetupSavesTheCitiesUploadsTheTokenAndOpensHome() {
        // The token goes to the service before the launcher runs, so the first-run upload can
        // include it.
        String token = newToken();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        TestSupport.waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        TestSupport.settle(100);
        // Without HAS_FIRST_SETTING the launcher is expected to lead to SettingsFirstActivity
        // rather than home.
        SettingsFirstActivity first = TestSupport.launch(next(SettingsFirstActivity.class));
        Spinner city = first.findViewById(R.id.setting_push_city_sp);
        Spinner furusato = first.findViewById(R.id.setting_push_hurusato_sp);
        TestSupport.waitFor("city list", () -> city.getAdapter() != null);
        assertEquals(8, city.getAdapter().getCount()); // 6 cities + 鹿児島県外 + 海外
        city.setSelection(1);      // 鹿屋市
        furusato.setSelection(5);  // 霧島市 (after 選択しない)

        // OK uploads first and shows the saved dialog afterwards, so the upload is awaited before
        // the dialog.
        first.findViewById(R.id.settingFirstPushOK).performClick();
        TestSupport.waitFor("token upload", () -> TestSupport.received("reg_android_token").size() == 1);
        Dialog done = waitForDialog("設定情報を保存しました。");

        JsonObject sent = TestSupport.received("reg_android_token").get(0);
        assertEquals("0", sent.getAsJsonObject("answer").get("responseCode").getAsString());
        assertEquals(token, sent.getAsJsonObject("json").get("token").getAsString());
        // City position 1 is expected to send citycode 46203 and furusato position 5 furusato_code
        // 46218; both codes are also stored, and HAS_FIRST_SETTING becomes "1".
        assertEquals("46203", sent.getAsJsonObject("json").get("citycode").getAsString());
        assertEquals("46218", sent.getAsJsonObject("json").get("furusato_code").getAsString());
        assertEquals("46203", pref.getString("PUSH_CITY_CODE", ""));
        assertEquals("46218", pref.getString("PUSH_FURUSATO_CODE", ""));
        assertEquals("1", pref.getString("HAS_FIRST_SETTING", ""));
        assertEquals(DateUtils.getTodayDateString(),
                pref.getString("PUSH_TOKEN_LAST_SEND_DATE", ""));

        ((androidx.appcompat.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the positive click on the saved dialog moves on: MainActivity starts and the
        // first-run screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next(MainActivity.class));
        assertTrue(first.isFinishing());
    }

    /** J20-J22: while the city list is missing (its request failed, the error closed with Back), OK saves nothing. */
    @Test
    public void okWithoutTheCityListSavesNothing() {
        // A body that is not JSON makes the city list request fail, so each of the three screens
        // shows the network error dialog.
        TestSupport.writeData("city.json", "-");
        Object[][] screens = {
                {SettingsFirstActivity.class, R.id.settingFirstPushOK},
                {SettingsPushActivity.class, R.id.settingPushOK},
                {SettingsPrivateActivity.class, R.id.settingPrivateOK}};
        for (Object[] s : screens) {
            Activity screen = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) s[0]));
            // cancel closes the error as Back would; OK must then leave the screen open, since
            // there is no list to save from.
            waitForDialog(screen.getString(R.string.alert_message_network_error)).cancel();
            screen.findViewById((Integer) s[1]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isFinishing());
        }
        // None of the three screens may have stored the first-run flag.
        assertEquals("", pref.getString("HAS_FIRST_SETTING", ""));
    }

    /** J21: personal settings typed, checked, saved and shown again on the next visit; a cancelled date is not saved. */
    @Test
    public void personalSettingsAreSavedAndRestored() {
        SettingsActivity top = settingsTop();
        top.findViewById(R.id.privateBtn).performClick();
        SettingsPrivateActivity priv = TestSupport.launch(next(SettingsPrivateActivity.class));
        Spinner prefSp = priv.findViewById(R.id.settingAddrPrefSp);
        Spinner citySp = priv.findViewById(R.id.settingAddrCitySp);
        TestSupport.waitFor("pref and city lists", () -> prefSp.getAdapter() != null && citySp.getAdapter() != null);
        // The prefecture spinner starts on key 46 when nothing has been saved.
        assertEquals("46", ((KeyValuePair) prefSp.getSelectedItem()).getKey());
        citySp.setSelection(2); // 市町村, 鹿児島市, 鹿屋市
        ((EditText) priv.findViewById(R.id.settingNameEdit)).setText("薩摩 花子");
        ((EditText) priv.findViewById(R.id.settingZipcodeEdit)).setText("8900001");
        ((EditText) priv.findViewById(R.id.settingMailEdit)).setText("hanako@");
        ((Spinner) priv.findViewById(R.id.settingSexSp)).setSelection(2); // 女性
        priv.findViewById(R.id.birthDateEdit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 4 is shown as 5月 and stored as 05 in
        // YEAR_OF_BIRTH.
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990年5月15日", ((TextView) priv.findViewById(R.id.birthDateEdit)).getText().toString());

        // A mail value without a domain fails the check: the mail error dialog appears and nothing
        // is saved, so USER_NAME stays unset.
        priv.findViewById(R.id.settingPrivateOK).performClick();
        waitForDialog(priv.getString(R.string.mail_error));
        assertEquals("", pref.getString("USER_NAME", ""));
        ((EditText) priv.findViewById(R.id.settingMailEdit)).setText("hanako@example.jp");
        priv.findViewById(R.id.settingPrivateOK).performClick();
        waitForDialog("設定情報を保存しました。");

        assertEquals("薩摩 花子", pref.getString("USER_NAME", ""));
        assertEquals("8900001", pref.getString("ZIP_CODE", ""));
        assertEquals("hanako@example.jp", pref.getString("MAIL", ""));
        assertEquals("46", pref.getString("PREF_CODE", ""));
        assertEquals("46203", pref.getString("CITY_CODE", ""));
        // Sex position 2 is stored as GENDER_KEY "1", so the stored keys are not the spinner
        // positions.
        assertEquals("1", pref.getString("GENDER_KEY", ""));
        assertEquals("19900515", pref.getString("YEAR_OF_BIRTH", ""));

        // A fresh screen must show every saved value again, including the city once its list has
        // loaded.
        SettingsPrivateActivity again = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsPrivateActivity.class));
        Spinner citySp2 = again.findViewById(R.id.settingAddrCitySp);
        TestSupport.waitFor("city list", () -> citySp2.getAdapter() != null);
        assertEquals("46203", ((KeyValuePair) citySp2.getSelectedItem()).getKey());
        assertEquals("薩摩 花子", ((EditText) again.findViewById(R.id.settingNameEdit)).getText().toString());
        assertEquals("1", ((KeyValuePair) ((Spinner) again.findViewById(R.id.settingSexSp)).getSelectedItem()).getKey());
        assertEquals("1990年5月15日", ((TextView) again.findViewById(R.id.birthDateEdit)).getText().toString());

        // a date scrolled to in the picker and then cancelled is not saved
        again.findViewById(R.id.birthDateEdit).performClick();
        DatePickerDialog cancelled = (DatePickerDialog) ShadowDialog.getLatestDialog();
        cancelled.updateDate(2001, 0, 1);
        // The date scrolled to in the cancelled picker must not reach the save, so YEAR_OF_BIRTH
        // keeps its earlier value.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        again.findViewById(R.id.settingPrivateOK).performClick();
        waitForDialog("設定情報を保存しました。");
        assertEquals("19900515", pref.getString("YEAR_OF_BIRTH", ""));
    }

    /** J22: the push switches with their rules, saved and uploaded with the token. */
    @Test
    public void pushSettingsFollowTheirRulesAndAreUploadedWithTheToken() {
        String token = newToken();
        SettingsActivity top = settingsTop();
        top.findViewById(R.id.pushBtn).performClick();
        SettingsPushActivity push = TestSupport.launch(next(SettingsPushActivity.class));
        Spinner city = push.findViewById(R.id.setting_push_city_sp);
        TestSupport.waitFor("city list", () -> city.getAdapter() != null);
        // The push city spinner starts on key 46201 when nothing has been saved.
        assertEquals("46201", ((KeyValuePair) city.getSelectedItem()).getKey());
        city.setSelection(6); // 鹿児島県外
        ((Spinner) push.findViewById(R.id.setting_push_hurusato_sp)).setSelection(3); // 指宿市
        ((Spinner) push.findViewById(R.id.setting_asaichi_time_sp)).setSelection(2); // 8:00

        CheckBox advisory = push.findViewById(R.id.setting_push_advisory_cb);
        CheckBox warning = push.findViewById(R.id.setting_push_weather_warning_cb);
        assertFalse(advisory.isChecked());
        advisory.performClick();                 // 注意報 on → 警報 on
        warning.performClick();                  // 警報 off → 注意報 off
        // Turning the advisory on also turns the warning on, and turning the warning off also
        // turns the advisory off; the advisory click that follows leaves both on.
        assertFalse(advisory.isChecked());
        advisory.performClick();
        assertTrue(warning.isChecked());
        push.findViewById(R.id.setting_push_asaichi_cb).performClick();   // all days off
        assertFalse(((CheckBox) push.findViewById(R.id.setting_asaichi_wed_cb)).isChecked());
        push.findViewById(R.id.setting_push_eruption_cb).performClick();  // all areas off
        assertFalse(((CheckBox) push.findViewById(R.id.setting_eruption_area8_cb)).isChecked());
        push.findViewById(R.id.setting_eruption_area3_cb).performClick(); // one area back on
        push.findViewById(R.id.setting_volcanic_time_cb).performClick();  // whole day
        push.findViewById(R.id.setting_push_kazan_cb).performClick();

        // Earlier sends are counted first, because home may already have sent the token, so the
        // wait targets exactly one more upload.
        int sends = TestSupport.received("reg_android_token").size();
        push.findViewById(R.id.settingPushOK).performClick();
        TestSupport.waitFor("token upload", () -> TestSupport.received("reg_android_token").size() == sends + 1);
        Dialog done = waitForDialog("設定情報を保存しました。");

        JsonObject sent = TestSupport.received("reg_android_token").get(sends);
        JsonObject data = sent.getAsJsonObject("json");
        assertEquals("0", sent.getAsJsonObject("answer").get("responseCode").getAsString());
        // The user id goes out as a form field, separate from the json body.
        assertEquals(pref.getString("USER_ID", ""), sent.getAsJsonObject("fields").get("user_id").getAsString());
        assertEquals(token, data.get("token").getAsString());
        // Position 6 is sent and stored as city code 00000.
        assertEquals("00000", data.get("citycode").getAsString());
        assertEquals("46210", data.get("furusato_code").getAsString());
        // The asaichi time position 2 is sent as the number 2.
        assertEquals(2, data.get("asaichi_time").getAsInt());
        assertTrue(data.get("chuihou_push").getAsBoolean());
        assertTrue(data.get("weather_push").getAsBoolean());
        assertFalse(data.get("asaichi_push").getAsBoolean());
        assertFalse(data.get("asaichi_wed").getAsBoolean());
        assertFalse(data.get("eruption_push").getAsBoolean());
        assertFalse(data.get("eruption_area1").getAsBoolean());
        assertTrue(data.get("eruption_area3").getAsBoolean());
        // Whole day goes out as start 0 and end 23, while the stored VOLCANIC_TIME becomes false
        // and VOLCANIC_START_TIME keeps 7, so the stored start hour is not overwritten.
        assertEquals(0, data.get("volcanic_push_start").getAsInt());
        assertEquals(23, data.get("volcanic_push_end").getAsInt());
        assertTrue(data.get("kazan_push").getAsBoolean());
        assertFalse(data.get("evening_news_push").getAsBoolean());
        assertEquals("00000", pref.getString("PUSH_CITY_CODE", ""));
        assertFalse(pref.getBoolean("VOLCANIC_TIME", true));
        assertEquals(7, pref.getInt("VOLCANIC_START_TIME", -1));
        assertTrue(pref.getBoolean("ERUPTION_AREA3", false));

        ((android.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push.isFinishing());
        SettingsPushActivity again = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsPushActivity.class));
        Spinner city2 = again.findViewById(R.id.setting_push_city_sp);
        TestSupport.waitFor("city list", () -> city2.getAdapter() != null);
        // The new screen must read back the saved city, the advisory switch and the whole-day
        // setting.
        assertEquals("00000", ((KeyValuePair) city2.getSelectedItem()).getKey());
        assertTrue(((CheckBox) again.findViewById(R.id.setting_push_advisory_cb)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.setting_volcanic_time_cb)).isChecked());
    }

    /** J23: the settings top from the home screen: version shown, each item opens its screen. */
    @Test
    public void settingsTopShowsTheVersionAndOpensEachScreen() {
        SettingsActivity top = settingsTop();
        String uuid = pref.getString("USER_ID", "");
        assertEquals("3.0.30", ((TextView) top.findViewById(R.id.version_no)).getText().toString());

        top.findViewById(R.id.pushBtn).performClick();
        assertNotNull(next(SettingsPushActivity.class));
        top.findViewById(R.id.privateBtn).performClick();
        assertNotNull(next(SettingsPrivateActivity.class));
        top.findViewById(R.id.historyBtn).performClick();
        assertNotNull(next(NotificationHistoryActivity.class));
        top.findViewById(R.id.hosuukeiBtn).performClick();
        // The step page gets the uuid as a query parameter, while the lottery list URL has the
        // uuid appended directly to its constant.
        assertEquals(SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid, next(WebHosuuActivity.class).getStringExtra("url"));
        top.findViewById(R.id.ticketBtn).performClick();
        assertEquals(SpAppURL.PRIZE_LOTTERY_LIST + uuid, next(WebViewActivity.class).getStringExtra("url"));
        top.findViewById(R.id.policyBtn).performClick();
        assertEquals(SpAppURL.TERMS_OF_USE, next(WebViewActivity.class).getStringExtra("url"));
        top.findViewById(R.id.returnTopBtn).performClick();
        Intent home = next(MainActivity.class);
        // The home intent must carry exactly CLEAR_TOP and SINGLE_TOP, so the running home screen
        // is reused.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(top.isFinishing());
    }

    /** J24: the push history, the information list and a notice's detail, with in-app links routed. */
    @Test
    public void notificationHistoryShowsItsPagesAndRoutesInAppLinks() {
        String token = newToken();
        MainActivity home = home();
        String uuid = pref.getString("USER_ID", "");
        // Even with PUSH_CITY_CODE at 00001, both area-based links below are expected to end in
        // 46201.
        pref.edit().putString("PUSH_CITY_CODE", "00001").commit();

        home.findViewById(R.id.mainSettings).performClick();
        SettingsActivity top = TestSupport.launch(next(SettingsActivity.class));
        top.findViewById(R.id.historyBtn).performClick();
        NotificationHistoryActivity history = TestSupport.launch(next(NotificationHistoryActivity.class));
        // The history page URL is NOTIFICATION_HISTORY followed by the token, &uuid= and the user
        // id.
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + token + "&uuid=" + uuid, loadedUrl(history));
        assertTrue(click(history, "in-app://web/https://www.drasato.co.jp/ap/weather/?area="));
        assertEquals("https://www.drasato.co.jp/ap/weather/?area=46201", next(WebViewActivity.class).getStringExtra("url"));
        assertTrue(click(history, "in-app://weather/"));
        assertEquals(SpAppURL.WEATHER_TOP + "46201", next(WebViewActivity.class).getStringExtra("url"));
        assertTrue(click(history, "in-app://message/"));
        assertNotNull(next(MessageActivity.class));
        // A plain notice detail URL returns false: it loads inside the page instead of starting a
        // screen.
        assertFalse(click(history, SpAppURL.OSHIRASE_DETAIL + "?id=3&uuid=" + uuid));

        home.findViewById(R.id.mainOshirase).performClick();
        NotificationHistoryActivity info = TestSupport.launch(next(NotificationHistoryActivity.class));
        assertEquals(SpAppURL.NOTIFICATION_LIST + token + "&uuid=" + uuid, loadedUrl(info));
        // Opening the information list records a tap time under TapOshiraseDate.
        assertTrue(pref.getLong("TapOshiraseDate", 0) > 0);
        assertTrue(click(info, "in-app://information/7"));
        NotificationHistoryActivity detail = TestSupport.launch(next(NotificationHistoryActivity.class));
        assertEquals(SpAppURL.OSHIRASE_DETAIL + "?id=7&uuid=" + uuid, loadedUrl(detail));

        // 閉じる: back to the running home screen, not a second one on top
        detail.findViewById(R.id.ic_close).performClick();
        Intent back = next(MainActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(detail.isFinishing());
    }

    /** J20, J22, J24: an answer that comes after the user left the screen shows no dialog on it. */
    @Test
    public void answersAfterTheUserLeftShowNoDialog() {
        newToken();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        TestSupport.waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        TestSupport.settle(100);
        SettingsFirstActivity first = TestSupport.launch(next(SettingsFirstActivity.class));
        TestSupport.waitFor("city list", () -> ((Spinner) first.findViewById(R.id.setting_push_city_sp)).getAdapter() != null);
        first.findViewById(R.id.settingFirstPushOK).performClick();
        // Back is dispatched right after OK, while the upload is still pending, so its answer
        // arrives after the screen is gone.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.waitFor("token upload", () -> !pref.getString("PUSH_TOKEN_LAST_SEND_DATE", "").isEmpty());

        SettingsPushActivity push = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsPushActivity.class));
        push.findViewById(R.id.settingPushOK).performClick();
        push.findViewById(R.id.btnHeaderBack).performClick();
        // Two uploads in all: one from the first-run screen and one from the push screen, each
        // answered after its screen was left.
        TestSupport.waitFor("token upload", () -> TestSupport.received("reg_android_token").size() == 2);

        NotificationHistoryActivity history = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), NotificationHistoryActivity.class));
        // Prize 99 has no data, so its request fails after the header back has closed the screen.
        assertTrue(click(history, "in-app://prize/99")); // no such prize: 応募情報の取得に失敗しました
        history.findViewById(R.id.btnHeaderBack).performClick();
        TestSupport.settle(500);
        // A null latest dialog shows that none of the three late answers opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** The device's token as FCM hands it to the app's messaging service. */
    private static String newToken() {
        // getResult is read without waiting, which only works when the instance id task has
        // already completed.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Robolectric.setupService(SpAppMessagingService.class).onNewToken(token);
        return token;
    }

    /** The app started from its launcher by a user who made the first-run setup: the home screen. */
    private MainActivity home() {
        pref.edit().putString("HAS_FIRST_SETTING", "1").commit();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        TestSupport.waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        TestSupport.settle(100);
        MainActivity home = TestSupport.launch(next(MainActivity.class));
        // The token checker's first send is only awaited when a token is stored, so tests that
        // skipped newToken do not wait for a send that never comes.
        if (!pref.getString("PUSH_TOKEN", "").isEmpty()) {
            // the token checker's first send
            TestSupport.waitFor("token sent", () -> !pref.getString("PUSH_TOKEN_LAST_SEND_DATE", "").isEmpty());
        }
        return home;
    }

    /** The settings top, opened from the home screen's settings button. */
    private SettingsActivity settingsTop() {
        MainActivity home = home();
        home.findViewById(R.id.mainSettings).performClick();
        return TestSupport.launch(next(SettingsActivity.class));
    }

    /** The next started activity of that class (others started meanwhile are passed over). */
    private static Intent next(Class<? extends Activity> cls) {
        // Intents before the match are removed from the queue, so calls to next must follow the
        // order in which screens start.
        for (Intent i; (i = TestSupport.nextStarted()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    private static Dialog waitForDialog(String message) {
        // Matches only a dialog that is showing and whose android.R.id.message text equals the
        // message exactly; a hidden dialog or one with other text keeps the wait going.
        TestSupport.waitFor("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return d != null && d.isShowing() && m != null && message.equals(m.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView(Activity a) {
        // Reads the WebView as the first child of contents_frame; any other first child would fail
        // the cast.
        return (WebView) ((FrameLayout) a.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    private static String loadedUrl(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    /** A link tapped on the page: the page's WebViewClient decides (true: not loaded in the page). */
    @SuppressWarnings("deprecation")
    private static boolean click(Activity a, String url) {
        WebView w = webView(a);
        // true means the client took over the link, and false means the WebView loads it in the
        // page.
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
    }
}
