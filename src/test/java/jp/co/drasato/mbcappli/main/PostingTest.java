/*
 * Sends a message (MessageActivity) and a photo or video contribution (MovieActivity) the way a
 * user does under Robolectric, then checks what was recorded. setUp registers DeviceMedia as the
 * content provider for the "media" authority, so picker URIs and the camera's EXTRA_OUTPUT rows
 * resolve to its temp files. pick hands such a URI back as the activity result while the form is
 * paused. The helpers select spinner entries, type text and advance the main looper, and
 * TestSupport.received returns the recorded requests, whose json and answer are compared with the
 * input. A form's lists must load before a spinner position can be chosen, so each test waits for
 * them first.
 */
package jp.co.drasato.mbcappli.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.drasato.mbcappli.TestSupport;
import jp.co.drasato.mbcappli.adapter.KeyValuePair;

/** J18 message to a programme and J19 photo/video contribution, sent as a user sends them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingTest {

    private Context app;
    /**
     * The provider instance that the tests add files to and delete files from.
     */
    private DeviceMedia media;

    @Before
    public void setUp() {
        TestSupport.resetStandIn();
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // The stored user id is what the message request carries as rnb_id.
        SpAppPref.getPref(app).edit().putString("USER_ID", "u-1").putString("USER_KEY", "k-1").commit();
    }

    @Test
    public void messageWithPhotoReachesTheServerAndTheInputIsKept() throws Exception {
        ActivityController<MessageActivity> c = openFromMenu(R.id.leftBtn3, MessageActivity.class);
        MessageActivity msg = c.get();
        waitForMessageForm(msg);

        // Position 1 is the first entry after index 0; waitForMessageForm made sure the city list
        // has more than one entry.
        select(msg, R.id.msgProgramSp, 1);                       // ど～んと鹿児島 (name required)
        select(msg, R.id.msgCity, 1);                            // 鹿児島市
        type(msg, R.id.msgNameEdit, "山田太郎");
        type(msg, R.id.msgNickNameEdit, "たろう");
        type(msg, R.id.msgTownEdit, "山下町");
        type(msg, R.id.msgMessageEdit, "いつも見ています");
        type(msg, R.id.photoTitleText, "桜島");
        byte[] jpeg = jpeg();
        Uri photo = media.add("IMG_0001.jpg", "image/jpeg", jpeg);
        msg.findViewById(R.id.msgBtnPhotoSelect).performClick();
        // The picker answers with the picker-style URI that add returned; the form reads the name,
        // type and bytes back through DeviceMedia.
        pick(c, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(View.VISIBLE, msg.findViewById(R.id.msgThumbLayout).getVisibility());
        ((CheckBox) msg.findViewById(R.id.msgSaveUserCheck)).setChecked(true);

        msg.findViewById(R.id.msgConfirmBtn).performClick();
        assertEquals(View.VISIBLE, msg.findViewById(R.id.includeMessageConfirm).getVisibility());
        // The confirm screen shows the name of the chosen programme.
        assertEquals("ど～んと鹿児島", text(msg, R.id.confirmMsgProgramEdit));
        msg.findViewById(R.id.msgFixBtn).performClick();
        // The send runs in the background, so the test polls until the complete layout shows.
        TestSupport.waitFor("message sent", () -> msg.findViewById(R.id.msgCompleteLayout).getVisibility() == View.VISIBLE);

        List<JsonObject> sent = TestSupport.received("send_msg");
        assertEquals(1, sent.size());
        JsonObject json = sent.get(0).getAsJsonObject("json");
        assertEquals("101", json.get("programId").getAsString());
        assertEquals("山田太郎", json.get("real_name").getAsString());
        assertEquals("たろう", json.get("name").getAsString());
        assertEquals("いつも見ています", json.get("comment").getAsString());
        assertEquals("46", json.get("prefcode").getAsString());
        // prefcode and citycode match the keys the area spinners hold, the same values selectedKey
        // reads in the turning tests.
        assertEquals("46201", json.get("citycode").getAsString());
        // With a photo attached, use_pic is "1" and the photo title goes along as phototitle.
        assertEquals("1", json.get("use_pic").getAsString());
        assertEquals("桜島", json.get("phototitle").getAsString());
        assertEquals("u-1", json.get("rnb_id").getAsString());
        // The id in the answer's detail names the upload: the file goes as "a" + id + ".jpg" under
        // the field name picture.
        String id = sent.get(0).getAsJsonObject("answer").get("detail").getAsString();
        List<JsonObject> pics = TestSupport.received("upload_msg_pic3");
        assertEquals(1, pics.size());
        JsonObject file = pics.get(0).getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("picture", file.get("name").getAsString());
        assertEquals("a" + id + ".jpg", new File(file.get("filename").getAsString()).getName());
        assertEquals("0", pics.get(0).getAsJsonArray("answer").get(0).getAsJsonObject().get("responseCode").getAsString());
        // The saved upload is compared byte for byte with the JPEG written to the provider, so the
        // form must send the file unchanged.
        assertTrue(java.util.Arrays.equals(jpeg,
                Files.readAllBytes(TestSupport.data("received/upload_msg_pic3/" + file.get("saved").getAsString()).toPath())));

        // 次回: the form comes back with the user's data and the sent message in the history
        MessageActivity next = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)).setup().get();
        // A fresh form, not the one that sent, shows the saved name, nickname and town because the
        // save-user box was checked, and the sent message heads its history.
        assertEquals("山田太郎", text(next, R.id.msgNameEdit));
        assertEquals("たろう", text(next, R.id.msgNickNameEdit));
        assertEquals("山下町", text(next, R.id.msgTownEdit));
        assertEquals("いつも見ています", text(next, R.id.msgHistoryMsg1));
        assertEquals("ど～んと鹿児島", text(next, R.id.msg_historyProgram1));
        TestSupport.settle(200);
    }

    @Test
    public void contributionWithCameraVideoCarriesTheDeviceLocationAndDate() throws Exception {
        // Camera and both location permissions are granted up front, before the capture and the
        // location updates that use them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MovieActivity> c = openFromMenu(R.id.leftBtn1, MovieActivity.class);
        MovieActivity mov = c.get();
        // The movieMailHissu view turning visible is waited for together with the city adapter.
        TestSupport.waitFor("area and programme", () -> ((Spinner) mov.findViewById(R.id.takeCitySp)).getAdapter() != null
                && mov.findViewById(R.id.movieMailHissu).getVisibility() == View.VISIBLE);

        // the camera records into the MediaStore row the app hands it
        mov.findViewById(R.id.btnMovieTake).performClick();
        // peek leaves the request queued; the capture intent carries the MediaStore row to record
        // into, which DeviceMedia.insert created.
        Intent capture = shadowOf(mov).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] video = "....ftypmp42 video bytes".getBytes("UTF-8");
        // The test acts as the camera and writes the video into the row's output stream, which
        // insert registered for that URI.
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            os.write(video);
        }
        // A frame at one second (the time is in microseconds) lets the form build its thumbnail
        // through the shadow retriever.
        ShadowMediaMetadataRetriever.addFrame(app, out, 1000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        c.pause();
        // The result comes back while the form is paused, as when the camera covered it.
        shadowOf(mov).receiveResult(capture, Activity.RESULT_OK, new Intent());
        c.resume();
        assertEquals(View.VISIBLE, mov.findViewById(R.id.movieThumbLayout).getVisibility());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5966);
        here.setLongitude(130.5571);
        here.setAltitude(12.0);
        here.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set to now; left unset, the
        // elapsed stamp would stay at zero.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        idle();

        // 撮影日時: 2026-03-05 09:07 through the picker dialog
        mov.findViewById(R.id.takeDateEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // DatePicker months are zero-based, so 2 selects the third month.
        TestSupport.find(root, DatePicker.class).updateDate(2026, 2, 5);
        TimePicker time = TestSupport.find(root, TimePicker.class);
        time.setHour(9);
        time.setMinute(7);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The field shows month, day, weekday and a zero-padded time.
        assertEquals("3月5日 (木) 09:07", text(mov, R.id.takeDateEdit));

        select(mov, R.id.takeCitySp, 1);                          // 鹿児島市
        ((EditText) mov.findViewById(R.id.nameEdit)).setText("山田太郎");
        type(mov, R.id.mailEdit, "taro@example.com");
        type(mov, R.id.townEdit, "山下町");
        type(mov, R.id.commentEdit, "噴火しました");
        ((CheckBox) mov.findViewById(R.id.movieCheck)).setChecked(true);
        ((CheckBox) mov.findViewById(R.id.movieSaveUserCheck)).setChecked(true);

        mov.findViewById(R.id.contribution_next).performClick();
        assertEquals(View.VISIBLE, mov.findViewById(R.id.includeMovieConfirm).getVisibility());
        // The confirm screen uses the long form, with zero-padded month, day, hour and minute.
        assertEquals("2026年03月05日 09時07分", text(mov, R.id.confirmTakeDate));
        mov.findViewById(R.id.contribution_fix).performClick();
        TestSupport.waitFor("contribution sent", () -> mov.findViewById(R.id.movieCompleteLayout).getVisibility() == View.VISIBLE);

        List<JsonObject> sent = TestSupport.received("send_contribution");
        assertEquals(1, sent.size());
        JsonObject json = sent.get(0).getAsJsonObject("json");
        assertEquals("201", json.get("pg_id").getAsString());
        assertEquals("46201", json.get("citycode").getAsString());
        assertEquals("山下町", json.get("townname").getAsString());
        assertEquals("山田太郎", json.get("name").getAsString());
        assertEquals("taro@example.com", json.get("mailaddress").getAsString());
        assertEquals("噴火しました", json.get("comment").getAsString());
        // The request's shootdate pads month and day but not hour and minute, and ends in 00
        // seconds.
        assertEquals("2026-03-05 9:7:00", json.get("shootdate").getAsString());
        // The exif1 fields carry the simulated fix's latitude, longitude and altitude and the
        // device model.
        assertEquals("31.5966", json.get("exif1_latitude").getAsString());
        assertEquals("130.5571", json.get("exif1_longitude").getAsString());
        assertEquals("12.0", json.get("exif1_altitude").getAsString());
        assertEquals(Build.MODEL, json.get("exif1_model").getAsString());
        // exif1_date is only checked for its shape, since its value depends on when the test runs.
        assertTrue(json.get("exif1_date").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Here the record id sits in the first element of an answer array; the movie is uploaded
        // as "a" + id + ".mp4" under the field name movie, with its full byte count as size.
        String id = sent.get(0).getAsJsonArray("answer").get(0).getAsJsonObject().get("recordId").getAsString();
        List<JsonObject> media = TestSupport.received("upload_contribution_mov3");
        assertEquals(1, media.size());
        JsonObject file = media.get(0).getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("movie", file.get("name").getAsString());
        assertEquals("a" + id + ".mp4", new File(file.get("filename").getAsString()).getName());
        assertEquals(video.length, file.get("size").getAsInt());
        assertEquals("0", media.get(0).getAsJsonArray("answer").get(0).getAsJsonObject().get("responseCode").getAsString());
        // With the save-user box checked, the mail address is stored under MAIL.
        assertEquals("taro@example.com", SpAppPref.getPref(app).getString("MAIL", ""));
    }

    @Test
    public void missingRequiredNameShowsItsErrorAndSendsNothing() {
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)).setup();
        MessageActivity msg = c.get();
        waitForMessageForm(msg);
        select(msg, R.id.msgProgramSp, 1);                       // ど～んと鹿児島 (name required)
        select(msg, R.id.msgCity, 1);
        type(msg, R.id.msgMessageEdit, "こんにちは");

        msg.findViewById(R.id.msgConfirmBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Confirm shows the name_error alert and leaves the input form visible with its required
        // mark for the name.
        assertEquals(msg.getString(R.string.name_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, msg.findViewById(R.id.includeMessageContribution).getVisibility());
        assertEquals(View.VISIBLE, msg.findViewById(R.id.msgNameHissu).getVisibility());
        TestSupport.settle(200);
        // After 200 ms of settling, nothing has reached send_msg.
        assertTrue(TestSupport.received("send_msg").isEmpty());
    }

    /** A video picker closed without a pick leaves the photo of slot 1 a photo. */
    @Test
    public void cancelledVideoPickKeepsThePhoto() throws Exception {
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)).setup();
        MessageActivity msg = c.get();
        waitForMessageForm(msg);
        select(msg, R.id.msgProgramSp, 1);
        select(msg, R.id.msgCity, 1);
        type(msg, R.id.msgNameEdit, "山田太郎");
        type(msg, R.id.msgMessageEdit, "こんにちは");
        msg.findViewById(R.id.msgBtnPhotoSelect).performClick();
        pick(c, Activity.RESULT_OK, new Intent().setData(media.add("IMG_0002.jpg", "image/jpeg", jpeg())));
        msg.findViewById(R.id.msgBtnMovieSelect).performClick();
        // The picker is cancelled with no data intent, so the photo picked before must stay the
        // attachment of slot 1.
        pick(c, Activity.RESULT_CANCELED, null);

        msg.findViewById(R.id.msgConfirmBtn).performClick();
        msg.findViewById(R.id.msgFixBtn).performClick();
        TestSupport.waitFor("message sent", () -> msg.findViewById(R.id.msgCompleteLayout).getVisibility() == View.VISIBLE);
        JsonObject file = TestSupport.received("upload_msg_pic3").get(0).getAsJsonArray("files").get(0).getAsJsonObject();
        // The upload still uses the picture field, not the movie one.
        assertEquals("picture", file.get("name").getAsString());
    }

    /** On a slow network the form shows before its lists: confirm waits for them, and turning the phone keeps the form. */
    @Test
    public void messageFormKeepsItsInputWhenTurned() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks go into held and never run, so the programme and area lists stay unloaded.
        ShadowPausedAsyncTask.overrideExecutor(held::add);      // the server has not answered yet
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)).setup();
        // Confirm, pressed while no lists are loaded, keeps the input form shown instead of moving
        // on.
        c.get().findViewById(R.id.msgConfirmBtn).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.includeMessageContribution).getVisibility());
        type(c.get(), R.id.msgMessageEdit, "こんにちは");
        // Restoring the default executor before recreate lets the new activity's loads run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // recreate destroys and rebuilds the activity as a rotation does, handing over the saved
        // state.
        c.recreate();
        waitForMessageForm(c.get());
        assertEquals("こんにちは", text(c.get(), R.id.msgMessageEdit));
        // Once its list has loaded, the prefecture spinner must be on the key "46".
        assertEquals("46", selectedKey(c.get(), R.id.msgPref));
    }

    /** The contribution form keeps its area when turned, also before its lists have loaded (confirm waits for them). */
    @Test
    public void contributionFormKeepsItsAreaWhenTurned() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);      // the server has not answered yet
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class, new Intent(app, MovieActivity.class)).setup();
        c.get().findViewById(R.id.contribution_next).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.includeMovieContribution).getVisibility());
        ShadowPausedAsyncTask.overrideExecutor(null);
        c.recreate();
        TestSupport.waitFor("areas", () -> ((Spinner) c.get().findViewById(R.id.takeCitySp)).getAdapter() != null);
        assertEquals("46", selectedKey(c.get(), R.id.takePrefSp));

        select(c.get(), R.id.takeCitySp, 1);                     // 鹿児島市
        // A second turn, now with a city chosen: both the prefecture key and the city key must
        // survive it.
        c.recreate();
        TestSupport.waitFor("areas", () -> ((Spinner) c.get().findViewById(R.id.takeCitySp)).getAdapter() != null);
        // idle lets the posted spinner selections take effect before they are read.
        idle();
        assertEquals("46", selectedKey(c.get(), R.id.takePrefSp));
        assertEquals("46201", selectedKey(c.get(), R.id.takeCitySp));
    }

    /** Offline, each form only says so; its screen may still be turned, focused and left with BACK. */
    @Test
    public void offlineFormsCanBeTurnedAndLeft() {
        // A null active network makes the forms see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> form : Arrays.asList(MessageActivity.class, MovieActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(form, new Intent(app, form)).setup();
            // Focus and recreate run before the alert check, so both must get through while
            // offline.
            c.windowFocusChanged(true);
            c.recreate();
            assertEquals(app.getString(R.string.alert_message_network_error),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The key goes straight to the activity, down then up, and the activity must be
            // finishing afterwards.
            c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(c.get().isFinishing());
        }
    }

    /** A photo deleted from the phone before sending ends in the send error; nothing is sent. */
    @Test
    public void contributionOfADeletedPhotoShowsTheSendError() throws Exception {
        // photo_flag is set to true; this form is then used with btnPhotoSelect.
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class,
                new Intent(app, MovieActivity.class).putExtra("photo_flag", true)).setup();
        MovieActivity mov = c.get();
        TestSupport.waitFor("area and programme", () -> ((Spinner) mov.findViewById(R.id.takeCitySp)).getAdapter() != null
                && mov.findViewById(R.id.movieMailHissu).getVisibility() == View.VISIBLE);
        Uri photo = media.add("IMG_0003.jpg", "image/jpeg", jpeg());
        mov.findViewById(R.id.btnPhotoSelect).performClick();
        pick(c, Activity.RESULT_OK, new Intent().setData(photo));
        ((EditText) mov.findViewById(R.id.nameEdit)).setText("山田太郎");
        type(mov, R.id.mailEdit, "taro@example.com");
        ((CheckBox) mov.findViewById(R.id.movieCheck)).setChecked(true);
        mov.findViewById(R.id.contribution_next).performClick();
        assertEquals(View.VISIBLE, mov.findViewById(R.id.includeMovieConfirm).getVisibility());

        // Only the backing file is removed; the row stays, but its input stream supplier now
        // returns null.
        assertTrue(media.file(ContentUris.parseId(photo)).delete());
        mov.findViewById(R.id.contribution_fix).performClick();
        // Pressing fix stays on the confirm screen with the sending_error alert, and no
        // send_contribution request appears.
        assertEquals(View.VISIBLE, mov.findViewById(R.id.includeMovieConfirm).getVisibility());
        assertEquals(mov.getString(R.string.alert_message_sending_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.settle(200);
        assertTrue(TestSupport.received("send_contribution").isEmpty());
    }

    /** The location updates of a photo taken end when the next one is taken and when the screen closes. */
    @Test
    public void locationUpdatesOfCapturesEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class,
                new Intent(app, MovieActivity.class).putExtra("photo_flag", true)).setup();
        MovieActivity mov = c.get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two captures in a row: the location request of the first must be gone once the second is
        // taken.
        for (int i = 0; i < 2; i++) {
            mov.findViewById(R.id.btnPhotoTake).performClick();
            // get, unlike peek, consumes the request, so the next pass reads the new capture
            // intent.
            Intent capture = shadowOf(mov).getNextStartedActivityForResult().intent;
            try (OutputStream os = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                os.write(jpeg());
            }
            c.pause();
            shadowOf(mov).receiveResult(capture, Activity.RESULT_OK, new Intent());
            c.resume();
        }
        // After two captures, one GPS request remains.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Closing the screen removes that last request as well.
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // ---- helpers ----

    /** The home screen's left-menu button opens the form; the form is brought up as the system would. */
    private <T extends Activity> ActivityController<T> openFromMenu(int button, Class<T> cls) {
        // HAS_FIRST_SETTING is stored as "1" before MainActivity starts. After 500 ms of settling,
        // every activity the home screen started on its own is drained, so the next started intent
        // is the one the button opens.
        SpAppPref.getPref(app).edit().putString("HAS_FIRST_SETTING", "1").commit();
        Activity main = TestSupport.launch(new Intent(app, MainActivity.class));
        TestSupport.settle(500);
        while (TestSupport.nextStarted() != null) {
            // screens the home screen opened by itself
        }
        main.findViewById(button).performClick();
        Intent intent = TestSupport.nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The form is built from the intent that the home screen started, and setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void waitForMessageForm(MessageActivity msg) {
        // Both spinners need adapters and the city list needs more than one entry, so that select
        // at position 1 has an entry to pick.
        TestSupport.waitFor("programmes and areas", () -> ((Spinner) msg.findViewById(R.id.msgProgramSp)).getAdapter() != null
                && ((Spinner) msg.findViewById(R.id.msgCity)).getAdapter() != null
                && ((Spinner) msg.findViewById(R.id.msgCity)).getAdapter().getCount() > 1);
    }

    /** The picker (or camera) the activity started answers; the activity is covered meanwhile. */
    private static void pick(ActivityController<? extends Activity> c, int resultCode, Intent data) {
        // peek reads the pending request without removing it, and receiveResult answers that
        // request.
        Intent request = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
        c.pause();
        shadowOf(c.get()).receiveResult(request, resultCode, data);
        c.resume();
        // idle lets the work posted by the result handling and onResume run.
        idle();
    }

    private static String selectedKey(Activity a, int id) {
        // Spinner entries are KeyValuePair objects; this returns the selected entry's key, not its
        // shown text.
        return ((KeyValuePair) ((Spinner) a.findViewById(id)).getSelectedItem()).getKey();
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // setSelection posts its item-selected callback, so the looper is run to deliver it before
        // the next step.
        idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the paused main looper for 500 ms of its clock, including the delayed work that
        // falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static byte[] jpeg() {
        // A 40x30 bitmap filled with one colour, compressed at JPEG quality 90, gives real JPEG
        // bytes that a form can decode.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Stand-in for the device's media store and photo picker (authority "media"): rows with a display
     * name, MIME type and file, found by the id at the end of their URI (picker URIs and collection
     * URIs alike); insert makes an empty row for the camera to write into.
     */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Maps an id to {display name, MIME type}; the bytes live in a file in dir named by the
         * id.
         */
        private final Map<Long, String[]> rows = new HashMap<>();
        private File dir;
        /**
         * Ids are pre-incremented, so the first row gets 1001.
         */
        private long nextId = 1000;

        /**
         * Writes the file and serves it under a picker-style URI and under the video collection
         * URI with the same id, then returns the picker URI.
         */
        Uri add(String name, String mime, byte[] data) throws IOException {
            long id = ++nextId;
            rows.put(id, new String[]{name, mime});
            Files.write(file(id).toPath(), data);
            Uri uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + id);
            serve(uri, id);
            // The same bytes can thus also be read by id through
            // MediaStore.Video.Media.EXTERNAL_CONTENT_URI.
            serve(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), id);
            return uri;
        }

        /** The file's streams (the platform's file-descriptor path is closed to tests on this JVM). */
        private void serve(Uri uri, long id) {
            ShadowContentResolver cr = shadowOf(getContext().getContentResolver());
            // The supplier opens the file anew on each read, so a file deleted after picking is
            // noticed at the next read.
            cr.registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file(id));
                } catch (FileNotFoundException e) {
                    return null;                 // a deleted file: the provider answers FileNotFoundException
                }
            });
            // Each output stream truncates and rewrites the file, which is how the camera's write
            // fills the empty row.
            cr.registerOutputStreamSupplier(uri, () -> {
                try {
                    return new FileOutputStream(file(id));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        private File file(long id) {
            return new File(dir, String.valueOf(id));
        }

        @Override
        public boolean onCreate() {
            try {
                // Each provider instance gets its own temp directory, made when
                // setupContentProvider runs onCreate.
                dir = Files.createTempDirectory("media").toFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the trailing id of the URI is used, so picker and collection URIs with the same
            // id give the same row.
            long id = ContentUris.parseId(uri);
            String[] row = rows.get(id);
            MatrixCursor c = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _ID, DISPLAY_NAME and MIME_TYPE are answered and every other projected column is
                // null; the cursor always has exactly one row.
                values[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? (Object) id
                        : MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i]) ? row[0]
                        : MediaStore.MediaColumns.MIME_TYPE.equals(projection[i]) ? row[1] : null;
            }
            c.addRow(values);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = ++nextId;
            // TITLE becomes the display name and MIME_TYPE the type; the file starts empty for the
            // caller to write into.
            rows.put(id, new String[]{values.getAsString(MediaStore.MediaColumns.TITLE), values.getAsString(MediaStore.MediaColumns.MIME_TYPE)});
            try {
                file(id).createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            serve(ContentUris.withAppendedId(uri, id), id);
            // The returned URI is the given collection URI plus the new id, the same URI that
            // serve registered.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored for the URI's trailing id.
            return rows.get(ContentUris.parseId(uri))[1];
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // delete and update change nothing and report zero rows; a test removes a file
            // directly through file() instead.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
