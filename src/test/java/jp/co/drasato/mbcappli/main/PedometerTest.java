package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.service.StepSensorService;
import jp.co.drasato.mbcappli.util.EnpDb;

/** J30: the pedometer page, the step service and the daily step upload of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {

    private Context app;
    /**
     * The app's preferences from SpAppPref; the user id, the last daily send date and the
     * pedometer switch are all read back from here.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        TestSupport.resetStandIn();
        app = RuntimeEnvironment.getApplication();
        pref = SpAppPref.getPref(app);
        // the step database helper is one per process: start each test without logged steps
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar.MONTH is zero-based, hence the +1; the date passed is tomorrow's, not today's.
        new EnpDb(app).deleteSmartStepLog(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE));
    }

    @Test
    public void enabledPedometerCountsStepsAndTheNextHomeStartUploadsThem() throws InterruptedException {
        TestSupport.writeData("pedometer.json", "{\"detail_log_days\": 2}");
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Registering a TYPE_STEP_COUNTER sensor is what lets getIsPedometerSensorAvailable answer
        // 1 here; the last test registers none and gets 0.
        sensors.addSensor(counter);

        Activity home = TestSupport.startHome();
        assertTrue(TestSupport.received("add_daily_step").isEmpty());          // pedometer still off
        home.findViewById(R.id.leftBtn5).performClick();
        WebHosuuActivity page = TestSupport.launch(TestSupport.nextStarted(WebHosuuActivity.class));
        WebView web = page.findViewById(R.id.webView);
        // The page loads with the stored user id appended as the uuid query parameter.
        assertEquals(SpAppURL.URL_STEP_PAGE + "?uuid=" + userId(), shadowOf(web).getLastLoadedUrl());

        // shouldOverrideUrlLoading returns true for the switch URL, so the WebView never loads it;
        // the switch shows its effect as the started service checked next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mbcapp://isPedometerEnabled=true"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepSensorService.class.getName(), service.getComponent().getClassName());
        // The service is built from the very intent the page started, and startCommand runs its
        // start path before any sensor event is sent.
        Robolectric.buildService(StepSensorService.class, service).create().startCommand(0, 1);
        for (float total : new float[]{5000, 5010, 5250}) {                  // the first only sets the baseline
            // Worked count: 5000 becomes the baseline, then 5010 and 5250 arrive, so today's total
            // is 5250 - 5000 = 250, not a sum of the readings.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{total}).build());
            Thread.sleep(2);                                                  // a sensor's events are ms apart
        }
        RnbHosuuJavascriptInterface js = (RnbHosuuJavascriptInterface) shadowOf(web).getJavascriptInterface("jsIF");
        assertEquals(250, js.getTodayStep());
        assertEquals(1, js.getIsPedometerEnabled());
        assertEquals(1, js.getIsPedometerSensorAvailable());

        // yesterday's walk, counted by the service then
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        // Noon keeps the row inside yesterday whatever time the test runs; the row goes straight
        // into the model's database, as if the service had logged it then.
        CustomApplication.getInstance().getModel().mDb.insertSmartStepLog(yesterday.getTimeInMillis(), 1234);

        TestSupport.startHome();
        // The detail log request is what is waited for; the daily request is then read without
        // further waiting.
        TestSupport.waitFor("detail log", () -> !TestSupport.received("detail_step_log").isEmpty());
        List<JsonObject> daily = TestSupport.received("add_daily_step");
        assertEquals(1, daily.size());
        JsonObject json = daily.get(0).getAsJsonObject("json");
        assertEquals(userId(), json.get("uuid").getAsString());
        JsonObject days = json.getAsJsonObject("daily_steps");
        // daily_steps holds seven entries keyed by date, with year, two-digit month and day run
        // together.
        assertEquals(7, days.size());
        assertEquals(1234, days.get(String.format(Locale.US, "%1$tY%1$tm%1$td", yesterday)).getAsLong());
        // The last send date is stored with dashes, unlike the compact keys of daily_steps.
        assertEquals(String.format(Locale.US, "%1$tY-%1$tm-%1$td", Calendar.getInstance()),
                pref.getString(SpAppPref.SP_SPORTS_DAILY_STEP_SEND_DATE, ""));
        // The detail log sums yesterday's 1234 and today's 250 to 1484, so both the inserted row
        // and the service's count must reach it.
        long detail = 0;
        for (Map.Entry<String, com.google.gson.JsonElement> e : TestSupport.received("detail_step_log").get(0)
                .getAsJsonObject("json").getAsJsonObject("daily_steps").entrySet()) {
            detail += e.getValue().getAsLong();
        }
        assertEquals(1234 + 250, detail);

        // A second home start on the same day, given 300 ms to run, must leave the daily request
        // count at one.
        TestSupport.launch(new Intent(app, MainActivity.class));                  // sent once a day
        TestSupport.settle(300);
        assertEquals(1, TestSupport.received("add_daily_step").size());
    }

    @Test
    public void pageLinksOpenStationPagesInsideAndTheSwitchOffStopsTheService() {
        WebHosuuActivity page = TestSupport.launch(new Intent(app, WebHosuuActivity.class)
                .putExtra("url", SpAppURL.URL_STEP_PAGE + "?uuid="));
        WebView web = page.findViewById(R.id.webView);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "in-app://web/https://www.drasato.co.jp/ap/event/");
        assertEquals("https://www.drasato.co.jp/ap/event/", TestSupport.nextStarted(WebViewActivity.class).getStringExtra("url"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "in-app://web/https://www.example.com/");
        Intent out = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.com/", out.getDataString());

        // The switch is preset on and read back with a default of true, so only an explicit false
        // written by the off switch passes.
        pref.edit().putBoolean(SpAppPref.SP_STEPSENSOR_USER_AVAILABLE, true).commit();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mbcapp://isPedometerEnabled=false");
        assertFalse(pref.getBoolean(SpAppPref.SP_STEPSENSOR_USER_AVAILABLE, true));
        // Turning the switch off must also stop the service, seen as the next stopped service.
        assertEquals(StepSensorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutAStepCounterThePageIsToldAndNothingIsUploaded() {
        Activity home = TestSupport.startHome();
        home.findViewById(R.id.leftBtn5).performClick();
        WebHosuuActivity page = TestSupport.launch(TestSupport.nextStarted(WebHosuuActivity.class));
        WebView web = page.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mbcapp://isPedometerEnabled=true");
        // Only create runs, with no startCommand, and no sensor is registered in this test, so the
        // page must report the sensor as unavailable.
        Robolectric.buildService(StepSensorService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create();

        RnbHosuuJavascriptInterface js = (RnbHosuuJavascriptInterface) shadowOf(web).getJavascriptInterface("jsIF");
        assertEquals(0, js.getIsPedometerSensorAvailable());
        TestSupport.startHome();
        // With no counter, a home start given a second to run must send no daily steps.
        TestSupport.settle(1000);
        assertTrue(TestSupport.received("add_daily_step").isEmpty());
    }

    /**
     * Stored user id, or empty when none is stored.
     */
    private String userId() {
        return pref.getString(SpAppPref.SP_KEY_USER_ID, "");
    }
}
