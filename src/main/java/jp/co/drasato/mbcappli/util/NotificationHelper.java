/*
 * Registers the step-sensor notification channel and builds notifications for it. On Android O and
 * later, the constructor creates the "sensor" channel at IMPORTANCE_NONE through ApiHelper, so
 * getNotificationStepCount can bind its builders to that channel id. Below O, builders are made
 * without a channel. Both paths set the same title, text, icon and auto-cancel. The
 * NotificationManager is looked up lazily and kept for reuse.
 */
package jp.co.drasato.mbcappli.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import jp.co.drasato.mbcappli.R;

public class NotificationHelper extends ContextWrapper {
    public static final String SENSOR_CHANNEL = "sensor";

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance on the
            // platform, so editing IMPORTANCE_NONE here has no effect where the channel is already
            // registered.
            NotificationChannel notificationChannel = ApiHelper.createChannel(SENSOR_CHANNEL, "バックグラウンドサービス", NotificationManager.IMPORTANCE_NONE);
            // 通知の色
            notificationChannel.setLightColor(Color.GREEN);
            getManager().createNotificationChannel(notificationChannel);
        }
    }

    public Notification.Builder getNotificationStepCount(String title, String body) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHelper.ensureApi1();
            return ApiHelper.createBuilder(getApplicationContext(), SENSOR_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        } else {
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        }
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    // 通知アイコン
    private int getSmallIcon() {
        return R.mipmap.ic_push;
    }

}
