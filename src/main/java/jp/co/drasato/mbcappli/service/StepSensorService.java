/*
 * A foreground service that listens to the device step counter and, through EnpDb, turns each
 * reading into a step increment row. start() uses startForegroundService from Android O onward,
 * and startService before that. onCreate must enter the foreground first, then records in
 * preferences whether a counter exists, and stops itself when none does. Each onSensorChanged
 * reads the stored baseline, writes the difference, and then moves the baseline to the new
 * reading. START_STICKY lets the system recreate the service, and binding is not supported.
 */
package jp.co.drasato.mbcappli.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.util.ApiHelper;
import jp.co.drasato.mbcappli.util.EnpDb;
import jp.co.drasato.mbcappli.util.NotificationHelper;

/**
 * 歩数計サービス
 * Turns the cumulative step counter into increments in smart_step_log. LATEST_STEP/LATEST_TIME in
 * utility_table hold the last counter value and its time (epoch ms); -1 means no baseline, and the
 * next event only sets it.
 */
public class StepSensorService extends Service implements SensorEventListener {
    static final String TAG = "StepSensorService";
    /**
     * The same id is used for both startForeground paths, so the one notification is reused.
     */
    private static final int NOTIFICATION_ID = 1;

    private SensorManager mSensorManager;
    private EnpDb mDb;

    public static void start(Context context) {
        Intent intent = new Intent(context, StepSensorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService の後は停止する場合でも startForeground が必要
        Notification notification = new NotificationHelper(this).getNotificationStepCount("歩数計", "歩数を計測しています").build();
        // From Android Q the health foreground type is passed through ApiHelper; older versions
        // use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiHelper.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        mDb = new EnpDb(getApplicationContext());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        boolean available = sensor != null;
        // Written before the early return, so the flag is stored as both true and false.
        SpAppPref.getPref(this).edit().putBoolean(SpAppPref.SP_STEPSENSOR_AVAILABLE, available).apply();
        if (!available) {
            // 歩数センサーが無い端末
            Log.d(TAG, "no step counter");
            // The service still entered the foreground above; it now stops without registering a
            // listener.
            stopSelf();
            return;
        }
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the listener.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The counter total since boot arrives as a float and is truncated to whole steps.
        long step = (long) event.values[0];
        long now = System.currentTimeMillis();
        long latestStep = mDb.readUtilityTable("LATEST_STEP");
        // The value -1 from readUtilityTable means no baseline yet, so the first event only stores
        // the baseline and logs nothing.
        if (latestStep >= 0) {
            long diff = step - latestStep;
            // 再起動でカウンタが戻った場合は起動後の歩数をそのまま加算
            if (diff < 0) {
                // For example, a stored 5000 and a reading of 120 after a reboot give -4880, which
                // is replaced by 120.
                diff = step;
            }
            // A zero difference, such as a repeated reading, writes no row.
            if (diff > 0) {
                mDb.insertSmartStepLog(now, diff);
            }
        }
        // The baseline and its time are updated on every event, including the first one and the
        // ones that write nothing.
        mDb.writeUtilityTable("LATEST_STEP", step);
        mDb.writeUtilityTable("LATEST_TIME", now);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
