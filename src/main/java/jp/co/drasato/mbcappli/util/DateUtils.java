package jp.co.drasato.mbcappli.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付ユーティリティクラス
 * Locale.US keeps the digits independent of the device locale; times are local.
 */
public class DateUtils {

    /** getTodayDateString の書式 (getDiffDaysFromPastToNow が読む) */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 文字列を日付に変換する
     * @param text 日付文字列
     * @param pattern SimpleDateFormat の書式
     * @return 日付。変換できなければ null
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日付を文字列に変換する
     * @param date 日付
     * @param pattern SimpleDateFormat の書式
     * @return 日付文字列。date が null なら null
     */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * 今日の日付文字列 ("yyyy-MM-dd")
     */
    public static String getTodayDateString() {
        return dateToString(new Date(), DATE_FORMAT);
    }

    /**
     * 過去の日付 ("yyyy-MM-dd", getTodayDateString の値) から今日までの日数
     * @param past 過去の日付文字列
     * @return 経過日数。読めない日付は十分に古いものとして Long.MAX_VALUE
     */
    public static long getDiffDaysFromPastToNow(String past) {
        Date pastDate = stringToDate(past, DATE_FORMAT);
        if (pastDate == null) {
            return Long.MAX_VALUE;
        }
        Date today = stringToDate(getTodayDateString(), DATE_FORMAT);
        // 日付同士の差なので、時差(夏時間)の1時間を丸めて日数にする
        return Math.round((double) (today.getTime() - pastDate.getTime()) / ONE_DAY_MILLIS);
    }
}
