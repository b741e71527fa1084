/*
 * Wraps the shared database from MySQLiteOpenHelper for two tables: smart_step_log, which holds
 * rows of timestamp and step count, and utility_table, which holds long values by string key. Date
 * and time arguments are turned into epoch milliseconds by toMillis in the device's default time
 * zone and then compared with the stored timestamps. All queries bind their values as parameters,
 * and each cursor is closed in a finally block. readUtilityTable and writeUtilityTable form a
 * get/put pair, and a missing key reads as -1.
 */
package jp.co.drasato.mbcappli.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.drasato.mbcappli.bean.StepInfo;

/**
 * 歩数DBアクセスクラス
 * Timestamps in smart_step_log and LATEST_TIME are epoch milliseconds (device local time for
 * the date arguments). Months are 1-based.
 */
public class EnpDb {

    /**
     * Obtained from getInstance, so all EnpDb objects built from the same context share the
     * helper.
     */
    private final MySQLiteOpenHelper mHelper;

    public EnpDb(Context context) {
        mHelper = MySQLiteOpenHelper.getInstance(context);
    }

    /**
     * 指定期間（両端を含む）の歩数合計
     */
    public long sumTotalStepSpan(int year1, int month1, int day1, int hour1, int minute1, int second1,
                                 int year2, int month2, int day2, int hour2, int minute2, int second2) {
        long from = toMillis(year1, month1, day1, hour1, minute1, second1);
        // 終了秒を含める
        long to = toMillis(year2, month2, day2, hour2, minute2, second2) + 1000;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select sum(stepcount) from smart_step_log where timestamp >= ? and timestamp < ?",
                new String[]{String.valueOf(from), String.valueOf(to)});
        try {
            // An aggregate query yields a row even when nothing matches, so the 0 fallback covers
            // only a cursor with no row at all.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * 指定日より前のログを削除
     */
    public void deleteSmartStepLog(int year, int month, int day) {
        // The bound is midnight at the start of the given day, so rows from that day are kept and
        // only earlier ones are removed.
        long before = toMillis(year, month, day, 0, 0, 0);
        mHelper.getWritableDatabase().delete("smart_step_log", "timestamp < ?", new String[]{String.valueOf(before)});
    }

    /**
     * 指定日時以降のログ
     */
    public ArrayList<StepInfo> getTodayStep(int year, int month, int day, int hour, int minute, int second) {
        long from = toMillis(year, month, day, hour, minute, second);
        ArrayList<StepInfo> list = new ArrayList<StepInfo>();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Ordered by ascending timestamp, so the list comes back oldest first, and there is no
        // upper bound.
        Cursor c = db.rawQuery("select timestamp, stepcount from smart_step_log where timestamp >= ? order by timestamp",
                new String[]{String.valueOf(from)});
        try {
            while (c.moveToNext()) {
                StepInfo info = new StepInfo();
                info.timestamp = c.getLong(0);
                // The count is stored as a long but read into an int field here.
                info.stepcount = c.getInt(1);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 歩数ログを1件追加
     */
    public void insertSmartStepLog(long timestamp, long stepcount) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("stepcount", stepcount);
        // The result of insert is not checked, so a failed insert leaves no trace.
        mHelper.getWritableDatabase().insert("smart_step_log", null, values);
    }

    /**
     * utility_table の値を読む。無ければ -1
     */
    public long readUtilityTable(String key) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select value from utility_table where key = ?", new String[]{key});
        try {
            // The -1 fallback is the sentinel StepSensorService reads as "no baseline yet", so
            // real stored values are expected to be zero or more.
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    /**
     * utility_table に書く（あれば更新、無ければ追加）
     */
    public void writeUtilityTable(String key, long value) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("value", value);
        // update returns the number of rows changed; 0 means the key is absent, so a row with both
        // key and value is inserted instead.
        if (db.update("utility_table", values, "key = ?", new String[]{key}) == 0) {
            values.put("key", key);
            db.insert("utility_table", null, values);
        }
    }

    private static long toMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so equal arguments always give the
        // same value.
        cal.clear();
        // Calendar months start at 0, so month 1 becomes January; Calendar is lenient by default,
        // so an overflowing value such as day 32 rolls into the next month.
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTimeInMillis();
    }
}
