package jp.co.drasato.mbcappli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.drasato.mbcappli.main.SplashActivity;
import jp.co.drasato.mbcappli.main.SpAppPref;

/**
 * The start command (./start): runs the app under Robolectric from its launcher with the API stand-in
 * on this machine, follows the screens it opens, then prints the texts on screen and writes
 * target/screen.png. System properties: target (a deep-link target, as a notification passes it),
 * setup=done (the first-run setup already made, so the home screen shows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.resetStandIn();
        if ("done".equals(System.getProperty("setup"))) {
            SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString("HAS_FIRST_SETTING", "1").commit();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        String target = System.getProperty("target");
        if (target != null && !target.isEmpty()) {
            intent.putExtra("target", target);
        }
        Activity screen = TestSupport.launch(intent);
        TestSupport.settle(3000);
        for (Intent next; (next = TestSupport.nextStarted()) != null && next.getComponent() != null; ) {
            System.out.println("== opens " + next.getComponent().getShortClassName());
            screen = TestSupport.launch(next);
            TestSupport.settle(3000);
        }
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A display draws frame after frame, each stamped with its time (as ViewRootImpl.draw does):
        // about a second of frames lets scrolls and fades settle.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        for (int frame = 0; frame < 60; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        root.draw(canvas);
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
