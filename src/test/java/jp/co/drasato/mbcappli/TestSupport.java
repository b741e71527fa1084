package jp.co.drasato.mbcappli;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import apistandin.ApiStandIn;

/** Shared by the tests and the start: the API stand-in with fresh data, waiting, started screens. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the API stand-in once per JVM and lays its data folder anew from stubs/server/data. */
    public static File resetStandIn() {
        File dir = new File(System.getProperty(ApiStandIn.DATA_PROPERTY, "target/stand-in-data")).getAbsoluteFile();
        try {
            if (dir.exists()) {
                try (Stream<Path> files = Files.walk(dir.toPath())) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Path from = new File("stubs/server/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = dir.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to);
                    }
                }
            }
            ApiStandIn.start(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return dir;
    }

    /** A file of the stand-in's data folder. */
    public static File data(String name) {
        return new File(System.getProperty(ApiStandIn.DATA_PROPERTY), name);
    }

    /** Replaces a file of the stand-in's data folder. */
    public static void writeData(String name, String text) {
        try {
            File f = data(name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The requests the stand-in stored for an endpoint (file name without .php), oldest first. */
    public static List<JsonObject> received(String endpoint) {
        File[] files = data("received/" + endpoint).listFiles((d, n) -> n.matches("\\d+\\.json"));
        List<JsonObject> list = new ArrayList<>();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                list.add(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    /** Runs the main looper while background tasks answer, until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper and background tasks run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    /** The next activity intent that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started activity intent of that class (others started on the way are passed over), or a failure. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        for (Intent i; (i = nextStarted()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        fail(cls.getSimpleName() + " was not started");
        return null;
    }

    /** The launcher with the first-run setup done: registers the device (first time), then the home screen. */
    public static jp.co.drasato.mbcappli.main.MainActivity startHome() {
        android.content.SharedPreferences pref = jp.co.drasato.mbcappli.main.SpAppPref.getPref(RuntimeEnvironment.getApplication());
        pref.edit().putString("HAS_FIRST_SETTING", "1").commit();
        launch(new Intent(RuntimeEnvironment.getApplication(), jp.co.drasato.mbcappli.main.SplashActivity.class));
        waitFor("registration", () -> !pref.getString("USER_ID", "").isEmpty());
        settle(1600);
        return launch(nextStarted(jp.co.drasato.mbcappli.main.MainActivity.class));
    }

    /** Brings up the screen of a started intent as the system would, its window given focus. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The first view of that type in a view tree (depth first), or null. */
    public static <V> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
