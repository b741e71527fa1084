/*
 * Launches the splash screen and follows the first-start path through the shared TestSupport
 * helpers. launch starts the activity, and waitFor polls until registration has stored a user id.
 * received returns the reg_user requests the server recorded, and nextStarted returns the next
 * screen the app opened. The second test writes a failing server answer first, and the first-run
 * setup screen must open anyway.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.drasato.mbcappli.TestSupport;

import java.util.List;


/** J1: the launcher registers the device and opens the first-run setup, passing the target on (also when registration fails). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Runs before every test so the recorded requests and started intents checked below come
        // only from this test.
        TestSupport.resetStandIn();
    }

    @Test
    public void newUserIsRegisteredAndGetsTheFirstRunSetupWithTheTarget() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("target", "in-app://message/");
        TestSupport.launch(intent);
        SharedPreferences pref = SpAppPref.getPref(RuntimeEnvironment.getApplication());
        // Registration answers in the background, so the test polls for the saved user id; settle
        // then gives the app time to open the next screen after saving.
        TestSupport.waitFor("registration", () -> !pref.getString(SpAppPref.SP_KEY_USER_ID, "").isEmpty());
        TestSupport.settle(100);

        // Exactly one registration request must be recorded, and the stored user id must equal the
        // one in that request's answer, so the app saved what the server returned.
        List<JsonObject> reg = TestSupport.received("reg_user");
        assertEquals(1, reg.size());
        assertEquals(pref.getString(SpAppPref.SP_KEY_USER_ID, ""),
                reg.get(0).getAsJsonObject("answer").get("user_id").getAsString());
        assertEquals("3.0.30", pref.getString(SpAppPref.SP_KEY_APP_VERSION, ""));
        Intent next = TestSupport.nextStarted();
        assertEquals(SettingsFirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("in-app://message/", next.getStringExtra("target"));
        assertFalse(pref.getString(SpAppPref.SP_KEY_USER_KEY, "").isEmpty());
    }

    @Test
    public void registrationAnsweredWithAServerErrorStillOpensTheFirstRunSetup() {
        // Makes the registration endpoint answer with status 503; settle lets the failure path run
        // before the setup screen is expected.
        TestSupport.writeData("status/api/interface/user/reg_user.php", "503");
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        TestSupport.settle(2000);

        TestSupport.nextStarted(SettingsFirstActivity.class);
    }
}
