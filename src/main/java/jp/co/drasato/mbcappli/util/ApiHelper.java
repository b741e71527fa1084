/*
 * Gathers direct framework calls in one place: creating a NotificationChannel, a
 * Notification.Builder bound to a channel id, an ExifInterface read from a stream, and the
 * three-argument startForeground on a StepSensorService. NotificationHelper calls the channel and
 * builder factories only behind its own Build.VERSION checks. ensureApi and ensureApi1 have empty
 * bodies.
 */
package jp.co.drasato.mbcappli.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import jp.co.drasato.mbcappli.service.StepSensorService;

public final class ApiHelper {

    public static void ensureApi(){}

    public static void ensureApi1(){}

    public static NotificationChannel createChannel(String id, CharSequence name, int importance){
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    /**
     * The caller chooses both the notification id and the foreground service type; each is passed
     * through unchanged.
     */
    public static void startForeground(StepSensorService target, int id, Notification notification, int foregroundServiceType){
        target.startForeground(id, notification, foregroundServiceType);
    }

    public static ExifInterface createExif(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
