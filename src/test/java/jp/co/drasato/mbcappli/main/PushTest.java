/*
 * Checks how pushes reach the app and what they open. A RemoteMessage is handed straight to a
 * freshly set-up SpAppMessagingService, and the notifications it posts are read from the shadow
 * NotificationManager. Started intents are taken in order with next, which skips intents of other
 * classes. Token tests call register first so that a user id exists before onNewToken triggers the
 * reg_android_token upload. Strong-dialog tests launch the started
 * StrongNotificationDialogActivity, press a button with clickDialog and check which screen, if
 * any, starts next.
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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.util.DateUtils;

/** J25-J27: a push delivered to the messaging service, a new token and its re-send, the strong dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Base of the weather target; the strong dialog is expected to append PUSH_CITY_CODE to it.
     */
    private static final String WEATHER = "https://www.drasato.co.jp/ap/weather/?area=";

    /**
     * The same preferences the app reads through SpAppPref, so keys written here are the ones the
     * code under test sees.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        TestSupport.resetStandIn();
        pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
    }

    /** J25: a push becomes a notification on its channel; a tap goes through the launcher to the target. */
    @Test
    public void pushShowsANotificationAndATapOpensItsTarget() throws Exception {
        // With HAS_FIRST_SETTING at "1", the launcher is expected to go on to MainActivity rather
        // than to the first-run setup, and the tap path below depends on that.
        pref.edit().putString("HAS_FIRST_SETTING", "1").commit();
        receive("番組へのメッセージを募集しています。ぜひご応募ください。",
                "{\"title\":\"メッセージ募集\",\"url\":\"in-app://message/\",\"highlight_flg\":false}");

        // A push whose highlight_flg is false gives exactly one notification, on the regular
        // channel, and starts no strong dialog; next with required false returns null instead of
        // failing.
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("mbc_channel_2", n.getChannelId());
        assertEquals("メッセージ募集", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("番組へのメッセージを募集しています。ぜひご応募ください。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(next(StrongNotificationDialogActivity.class, false));

        // Sending the content intent acts as a tap; the target travels as the extra "target"
        // through SplashActivity and then MainActivity, which finally opens MessageActivity.
        n.contentIntent.send();
        Intent splash = next(SplashActivity.class, true);
        assertEquals("in-app://message/", splash.getStringExtra("target"));
        TestSupport.launch(splash);
        // The launcher registers the device first; MainActivity is only expected after USER_ID is
        // stored and a short settle has passed.
        TestSupport.waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        TestSupport.settle(100);
        Intent home = next(MainActivity.class, true);
        assertEquals("in-app://message/", home.getStringExtra("target"));
        TestSupport.launch(home);
        TestSupport.settle(100);
        assertNotNull(next(MessageActivity.class, true));
    }

    /** J25: a strong push goes on the strong channel and also opens the dialog; a push without a title or its data gets the app name. */
    @Test
    public void strongPushAlsoShowsTheDialog() {
        // The data has an empty url and no title, so both the notification and the dialog are
        // expected to fall back to the app name.
        receive("大雨特別警報が発表されました。", "{\"url\":\"\",\"highlight_flg\":true}");

        Notification n = notifications().get(0);
        assertEquals("mbc_strong_channel_2", n.getChannelId());
        assertEquals("MBCアプリ", n.extras.getString(Notification.EXTRA_TITLE));
        Intent dialog = next(StrongNotificationDialogActivity.class, true);
        assertEquals("大雨特別警報が発表されました。", dialog.getStringExtra("message"));
        assertEquals("MBCアプリ", dialog.getStringExtra("title"));
        TestSupport.launch(dialog);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("大雨特別警報が発表されました。", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

        // A message with no data entry at all also gets the app name as its title; the plain
        // notification is picked out by channel because the earlier strong one is still listed.
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("message", "お知らせがあります。").build());
        Notification plain = notifications().stream().filter(p -> "mbc_channel_2".equals(p.getChannelId())).findFirst().get();
        assertEquals("MBCアプリ", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("お知らせがあります。", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** J26: a new token is stored and uploaded with the settings; the same token again sends nothing. */
    @Test
    public void newTokenIsStoredAndUploaded() {
        register();
        // register supplies USER_ID; the city code set here is expected as citycode in the upload.
        pref.edit().putString("PUSH_CITY_CODE", "46215").commit();
        service().onNewToken("token-new");
        TestSupport.waitFor("token upload", () -> TestSupport.received("reg_android_token").size() == 1);
        TestSupport.waitFor("send date", () -> !pref.getString("PUSH_TOKEN_LAST_SEND_DATE", "").isEmpty());

        JsonObject sent = TestSupport.received("reg_android_token").get(0);
        // The recorded answer must carry responseCode "0"; the stored token and today's date are
        // then checked against what was sent.
        assertEquals("0", sent.getAsJsonObject("answer").get("responseCode").getAsString());
        assertEquals("token-new", sent.getAsJsonObject("json").get("token").getAsString());
        assertEquals("46215", sent.getAsJsonObject("json").get("citycode").getAsString());
        assertEquals("token-new", pref.getString("PUSH_TOKEN", ""));
        assertEquals(DateUtils.getTodayDateString(), pref.getString("PUSH_TOKEN_LAST_SEND_DATE", ""));

        // An unchanged token must send nothing; settle leaves time for such a send to be recorded,
        // so a count that stays at one shows none happened.
        service().onNewToken("token-new");
        TestSupport.settle(300);
        assertEquals(1, TestSupport.received("reg_android_token").size());
    }

    /** J26: FcmTokenChecker sends the token again once 30 days have passed since the last send. */
    @Test
    public void tokenIsSentAgainAfter30Days() {
        register();
        service().onNewToken("token-old");
        TestSupport.waitFor("token upload", () -> TestSupport.received("reg_android_token").size() == 1);

        // With the last send 29 days back, opening SettingsActivity sends nothing; at 30 days it
        // sends again, so the re-send needs 30 days or more.
        pref.edit().putString("PUSH_TOKEN_LAST_SEND_DATE", daysAgo(29)).commit();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        TestSupport.settle(300);
        assertEquals(1, TestSupport.received("reg_android_token").size());

        pref.edit().putString("PUSH_TOKEN_LAST_SEND_DATE", daysAgo(30)).commit();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        TestSupport.waitFor("re-send", () -> TestSupport.received("reg_android_token").size() == 2);
        // The send date is set to today after the re-send, which starts the 30-day count again.
        TestSupport.waitFor("send date", () -> DateUtils.getTodayDateString().equals(pref.getString("PUSH_TOKEN_LAST_SEND_DATE", "")));
        JsonObject sent = TestSupport.received("reg_android_token").get(1);
        assertEquals("0", sent.getAsJsonObject("answer").get("responseCode").getAsString());
        // The re-sent token is whatever PUSH_TOKEN holds, here token-old.
        assertEquals(pref.getString("PUSH_TOKEN", ""), sent.getAsJsonObject("json").get("token").getAsString());
    }

    /** J27: OK opens the target with the user's area code appended, through the launcher when the app was not running. */
    @Test
    public void strongDialogOkOpensTheTargetWithTheAreaCode() {
        pref.edit().putString("PUSH_CITY_CODE", "46203").commit();
        // No app tasks are set yet, so the app counts as not running; OK is expected to route
        // through SplashActivity with the city code appended, giving the WEATHER base followed by
        // 46203.
        receive("桜島が噴火しました。", "{\"title\":\"噴火速報\",\"url\":\"" + WEATHER + "\",\"highlight_flg\":true}");
        Activity dialog = TestSupport.launch(next(StrongNotificationDialogActivity.class, true));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEATHER + "46203", next(SplashActivity.class, true).getStringExtra("target"));
        assertTrue(dialog.isFinishing());

        // the app is running: an in-app page opens straight in the browser screen
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
        receive("桜島が噴火しました。", "{\"title\":\"噴火速報\",\"url\":\"in-app://web/" + WEATHER + "\",\"highlight_flg\":true}");
        TestSupport.launch(next(StrongNotificationDialogActivity.class, true));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WEATHER + "46203", next(WebViewActivity.class, true).getStringExtra("url"));
    }

    /** J27: close dismisses the dialog and opens nothing. */
    @Test
    public void strongDialogCloseDismisses() {
        receive("桜島が噴火しました。", "{\"title\":\"噴火速報\",\"url\":\"" + WEATHER + "\",\"highlight_flg\":true}");
        Activity dialog = TestSupport.launch(next(StrongNotificationDialogActivity.class, true));
        // Close must hide the dialog, finish the activity and start nothing, which leaves the
        // started-intent queue empty.
        AlertDialog shown = clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shown.isShowing());
        assertTrue(dialog.isFinishing());
        assertNull(TestSupport.nextStarted());
    }

    // ---- helpers ----

    private static SpAppMessagingService service() {
        // Each call sets up a new service instance through Robolectric, so its onCreate has run
        // before the test calls into it.
        return Robolectric.setupService(SpAppMessagingService.class);
    }

    /** A push as FCM delivers it to the app's messaging service. */
    private static void receive(String message, String data) {
        // The text goes under the data key message and the JSON payload under data, which is the
        // shape the service is expected to read.
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("message", message).addData("data", data).build());
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications the shadow manager holds, including those posted earlier in the same
        // test.
        return shadowOf(nm).getAllNotifications();
    }

    /** The device registered by the launcher (USER_ID/USER_KEY), as at the app's first start. */
    private void register() {
        pref.edit().putString("HAS_FIRST_SETTING", "1").commit();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        TestSupport.waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        TestSupport.settle(100);
        // Draining the queue means later next calls only see intents started by the test's own
        // actions.
        while (TestSupport.nextStarted() != null) {
            // the home screen's start is not needed here
        }
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Moves today back by the given number of days and formats the result as yyyy-MM-dd, the
        // form in which PUSH_TOKEN_LAST_SEND_DATE is stored.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return DateUtils.dateToString(c.getTime(), "yyyy-MM-dd");
    }

    private static AlertDialog clickDialog(int which) {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(which).performClick();
        // Idling the main looper lets the button's handler start the next activity and finish the
        // dialog activity before the caller checks either.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The next started activity of that class (others are passed over); null or a failure when none. */
    private static Intent next(Class<? extends Activity> cls, boolean required) {
        // Intents before the match are removed from the queue and lost, so calls to next must
        // follow the order in which screens start.
        for (Intent i; (i = TestSupport.nextStarted()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // With required false, a missing start yields null, which is how the tests assert that
        // something was not started.
        if (required) {
            fail("not started: " + cls.getSimpleName());
        }
        return null;
    }
}
