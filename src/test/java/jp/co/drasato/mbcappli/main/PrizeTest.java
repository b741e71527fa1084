/*
 * Drives the prize screens under Robolectric and checks what they send. A link on the list or ad
 * page is handed to that page's WebViewClient, and the SubscriptionActivity it starts is launched.
 * The form's fields are filled and the send button is pressed. The requests recorded by
 * TestSupport.received are then compared field by field. Answers arrive asynchronously, so each
 * check after a send first waits with TestSupport.waitFor until the shown dialog has the expected
 * text.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.TestSupport;

/** J33: the prize list, the ad page before a prize, the entry form and its sending. */
@RunWith(RobolectricTestRunner.class)
public class PrizeTest {

    /**
     * Runs before every test; the exact counts asserted on TestSupport.received, such as one
     * send_prize_entry, rely on each test starting from this reset.
     */
    @Before
    public void setUp() {
        TestSupport.resetStandIn();
    }

    @Test
    public void prizeFromTheListIsEnteredOnceAndTheNextAttemptSaysSo() {
        MainActivity home = TestSupport.startHome();
        // The id is read after the home screen has started, because the list URL and the uuid sent
        // with the entry are both checked against this stored value.
        String uid = SpAppPref.getPref(home).getString(SpAppPref.SP_KEY_USER_ID, "");
        home.findViewById(R.id.leftBtn4).performClick();
        SubscriptionListActivity list = TestSupport.launch(TestSupport.nextStarted(SubscriptionListActivity.class));
        WebView web = list.findViewById(R.id.subscriptionWebView);
        // The list page gets is_appli=2 and the user id as query parameters; with uid "abc" the
        // expected URL is PRIZE_LIST_PAGE followed by ?is_appli=2&user_id=abc.
        assertEquals(SpAppURL.PRIZE_LIST_PAGE + "?is_appli=2&user_id=" + uid, shadowOf(web).getLastLoadedUrl());

        // openForm has the list's WebViewClient take over the in-app link, then launches the
        // SubscriptionActivity that this starts.
        SubscriptionActivity form = openForm(web, "in-app://prize/1");
        assertEquals("夏のプレゼント", ((TextView) form.findViewById(R.id.subTitle)).getText().toString());
        fill(form, R.id.subZipEdit, "8900001");
        fill(form, R.id.subPrefEdit, "鹿児島県");
        fill(form, R.id.subCityEdit, "鹿児島市");
        fill(form, R.id.subTownEdit, "高麗町1-1");
        fill(form, R.id.subNameEdit, "山田 花子");
        fill(form, R.id.subImpressionEdit, "いつも見ています");
        ((Spinner) form.findViewById(R.id.subPresentSp)).setSelection(2);               // 番組ステッカー
        ((LinearLayout) form.findViewById(R.id.subSurveyChecks)).getChildAt(0).performClick();
        // The send completes asynchronously, so the test waits for the completion dialog instead
        // of asserting right after the click.
        form.findViewById(R.id.subSendBtn).performClick();
        TestSupport.waitFor("entry", () -> messageOfLatestDialog().equals("応募が完了しました。"));

        // The entry's fields sit under the first recorded request's json object; the checks expect
        // spinner position 2 to arrive as present "2" and a click on the first survey check box as
        // survey "1".
        JsonObject sent = TestSupport.received("send_prize_entry").get(0).getAsJsonObject("json");
        assertEquals("1", sent.get("id").getAsString());
        assertEquals(uid, sent.get("uuid").getAsString());
        assertEquals("8900001", sent.get("zip").getAsString());
        assertEquals("鹿児島県", sent.get("prefname").getAsString());
        assertEquals("鹿児島市", sent.get("cityname").getAsString());
        assertEquals("高麗町1-1", sent.get("townname").getAsString());
        assertEquals("山田 花子", sent.get("name").getAsString());
        assertEquals("2", sent.get("present").getAsString());
        assertEquals("いつも見ています", sent.get("impression").getAsString());
        assertEquals("1", sent.get("survey").getAsString());
        // Idling the main looper after the positive click lets the dialog's handler run, and only
        // then is the form expected to be finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        // the same prize again, as a link on the home screen opens it
        home.tryOpen("in-app://prize/1");
        TestSupport.waitFor("the check", () -> messageOfLatestDialog().equals("既に応募済みです"));
        // Still one request: the second open stopped at the already-entered check and never
        // reached a send.
        assertEquals(1, TestSupport.received("send_prize_entry").size());
    }

    @Test
    public void missingRequiredFieldsShowTheirErrorsAndNothingIsSent() {
        // The list is launched directly, without the home screen, and only the address fields are
        // filled, so name and present stay empty.
        SubscriptionListActivity list = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SubscriptionListActivity.class));
        SubscriptionActivity form = openForm(list.findViewById(R.id.subscriptionWebView), "in-app://prize/1");
        fill(form, R.id.subZipEdit, "8900001");
        fill(form, R.id.subPrefEdit, "鹿児島県");
        fill(form, R.id.subCityEdit, "鹿児島市");
        fill(form, R.id.subTownEdit, "高麗町1-1");

        form.findViewById(R.id.subSendBtn).performClick();
        // Both missing-field errors appear in one dialog, joined by CRLF with the name error
        // first; the check follows the click with no wait, so validation shows its dialog before
        // anything asynchronous happens.
        assertEquals(form.getString(R.string.name_error) + "\r\nプレゼントを選択してください。", messageOfLatestDialog());
        // The pause before the empty check gives a send started by the click time to be recorded,
        // so such a send would still fail the test.
        TestSupport.settle(300);
        assertTrue(TestSupport.received("send_prize_entry").isEmpty());
    }

    @Test
    public void aChosenPhotoFollowsTheEntryUnderItsId() throws Exception {
        String prize1 = new String(Files.readAllBytes(TestSupport.data("prize/1.json").toPath()), "UTF-8");
        // String.replace matches only the exact text "use_pic": "0" with that spacing; if it does
        // not match, the data is written back unchanged and no photo upload follows.
        TestSupport.writeData("prize/1.json", prize1.replace("\"use_pic\": \"0\"", "\"use_pic\": \"1\""));
        TestSupport.startHome();
        SubscriptionListActivity list = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SubscriptionListActivity.class));
        SubscriptionActivity form = openForm(list.findViewById(R.id.subscriptionWebView), "in-app://prize/1");
        fill(form, R.id.subZipEdit, "8900001");
        fill(form, R.id.subPrefEdit, "鹿児島県");
        fill(form, R.id.subCityEdit, "鹿児島市");
        fill(form, R.id.subTownEdit, "高麗町1-1");
        fill(form, R.id.subNameEdit, "山田 花子");
        ((Spinner) form.findViewById(R.id.subPresentSp)).setSelection(1);
        byte[] photo = Files.readAllBytes(TestSupport.data("static/api/uploads/splash/splash1.png").toPath());
        // The picked image is a copy of a data file placed in the form's cache directory, so the
        // picker result can carry a file URI.
        File picked = new File(form.getCacheDir(), "IMG_0001.jpg");
        Files.write(picked.toPath(), photo);

        form.findViewById(R.id.subPhotoBtn).performClick();
        // The photo button must have started an activity for result; that intent is answered with
        // RESULT_OK and the file URI, and idling the looper lets the result be handled before
        // sending.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.subSendBtn).performClick();
        TestSupport.waitFor("entry", () -> messageOfLatestDialog().equals("応募が完了しました。"));

        JsonObject entry = TestSupport.received("send_prize_entry").get(0);
        assertEquals("1", entry.getAsJsonObject("json").get("use_pic").getAsString());
        // The picture is expected as a separate upload_prize_pic3 request whose first file part is
        // named picture.
        JsonObject pic = TestSupport.received("upload_prize_pic3").get(0).getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("picture", pic.get("name").getAsString());
        // The uploaded file's name is built from the entry answer's detail: with detail "15" it
        // must be a15.jpg, which ties the picture to the entry just created.
        assertEquals("a" + entry.getAsJsonObject("answer").get("detail").getAsString() + ".jpg",
                new File(pic.get("filename").getAsString()).getName());
        // The uploaded size must equal the bytes of the source file.
        assertEquals(photo.length, pic.get("size").getAsInt());
    }

    @Test
    public void prizeWithAnAdBeforeTheFormShowsTheAdPageFirst() throws Exception {
        String prize1 = new String(Files.readAllBytes(TestSupport.data("prize/1.json").toPath()), "UTF-8");
        // Prize 2 is a copy of prize 1 with its id changed and use_koukoku and koukoku_timing both
        // set to "1"; with that data, opening the prize is expected to start the ad page first.
        TestSupport.writeData("prize/2.json", prize1.replace("\"id\": \"1\"", "\"id\": \"2\"")
                .replace("\"use_koukoku\": \"0\"", "\"use_koukoku\": \"1\"")
                .replace("\"koukoku_timing\": \"0\"", "\"koukoku_timing\": \"1\""));
        MainActivity home = TestSupport.startHome();

        home.tryOpen("in-app://prize/2");
        // The one-element array lets the waitFor lambda keep the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] ad = new Intent[1];
        TestSupport.waitFor("the ad page", () -> (ad[0] = TestSupport.nextStarted()) != null);
        assertEquals(SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=2", ad[0].getStringExtra("url"));
        // The ad screen is built through a controller rather than TestSupport.launch, so the test
        // can drive pause and stop later.
        ActivityController<SubscriptionListActivity> c = Robolectric.buildActivity(SubscriptionListActivity.class, ad[0]).setup();
        WebView web = c.get().findViewById(R.id.subscriptionWebView);
        assertEquals(SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=2", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView only records loadUrl, so onPageStarted is called by hand, as a real
        // page load would call it.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);

        // the ad page's link to the form; leaving the ad for the form closes it
        SubscriptionActivity form = openForm(web, "in-app://prize/2");
        assertEquals("夏のプレゼント", ((TextView) form.findViewById(R.id.subTitle)).getText().toString());
        // The ad activity is only expected to be finishing after pause and stop, which the
        // controller drives here because nothing else moves it off screen.
        c.pause().stop();
        assertTrue(c.get().isFinishing());
    }

    /** A link of the list or ad page to a prize: the form that opens. */
    private static SubscriptionActivity openForm(WebView web, String link) {
        // The override must return true, meaning the app handles the in-app link itself instead of
        // loading it in the WebView; the started intent is then awaited and its class checked
        // before the form is launched.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent[] next = new Intent[1];
        TestSupport.waitFor("the form", () -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        return TestSupport.launch(next[0]);
    }

    private static void fill(SubscriptionActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String messageOfLatestDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when there is no alert dialog or the latest one is hidden, so
        // waitFor conditions that compare text stay false instead of failing on null.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }
}
