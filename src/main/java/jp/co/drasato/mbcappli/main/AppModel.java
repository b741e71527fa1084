/*
 * Application-wide model, built once by CustomApplication, that caches prefecture and
 * per-prefecture city lists, holds the tab labels with their parallel class keys and four tab
 * positions, and opens EnpDb on demand via initDB. Its static helpers need no instance: they
 * derive the user's age from the stored birth date, format and parse dates, validate an email
 * address, check connectivity and test URL hosts against the SpAppURL domains.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.drasato.mbcappli.util.EnpDb;
import jp.co.drasato.mbcappli.util.StringUtils;

public class AppModel {
    static final String TAG = "AppModel";
    static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Fallback hours for the volcanic-ash push window, which FcmTokenChecker sends when none were
     * stored.
     */
    static final int DEFAULT_VOLCANIC_PUSH_START = 7;
    static final int DEFAULT_VOLCANIC_PUSH_END = 21;

    public static final String DEFAULT_PREF_CODE = "46";
    public static final String DEFAULT_CITY_CODE = "46201";

    /**
     * Gender keys pair by position with the VALUE_ labels below.
     */
    public static final String KEY_MALE = "0";
    public static final String KEY_FEMALE = "1";
    public static final String KEY_OTHER = "2";

    public static final String VALUE_MALE = "男性";
    public static final String VALUE_FEMALE = "女性";
    public static final String VALUE_OTHER = "回答しない";

    static final int DEFAULT_PREF_INT_CODE = 46 - 1;

    static final int MAX_AGE_SPINNER = 110 + 16;

    static final String[] ASAICHI_TIME = {
            "7:00", "7:30", "8:00"
    };

    public EnpDb mDb;

    private final CustomApplication mApp;
    private ArrayList<String[]> mPrefList;
    /**
     * City lists cached by prefecture code; a code that was never cached yields null from
     * getCityList.
     */
    private Map<String, ArrayList<String[]>> mCities = new HashMap<>();
    /**
     * Parallel to mTabClassList: index i of both lists describes the same tab, so the setters must
     * keep them aligned. The two "HOT NEWS" labels are told apart only by their keys url1 and
     * url2.
     */
    private List<String> mTabList = new ArrayList<>(Arrays.asList("　TOP　", "　天気　", "ニュース", "NOW ON AIR", "　動画　", "HOT NEWS", "HOT NEWS", " ゲーム ", "　番組　"));
    private List<String> mTabClassList = new ArrayList<>(Arrays.asList("top", "weather", "news", "noa", "youtube", "url1", "url2", "url3", "url4"));
    private int url1Position = -1;
    private int url2Position = -1;
    private int url3Position = -1;
    private int url4Position = -1;


    AppModel(CustomApplication app) {
        mApp = app;
    }


    public ArrayList<String[]> getPrefList() {
        return mPrefList;
    }

    public void setPrefList(ArrayList<String[]> prefList) {
        mPrefList = prefList;
    }

    public boolean existsCityList() {
        return mCities != null && mCities.size() > 0;
    }

    public ArrayList<String[]> getCityList(String prefCode) {
        return mCities.get(prefCode);
    }

    public void setCityList(String prefCode, ArrayList<String[]> cityList) {
        mCities.put(prefCode, cityList);
    }


    public List<String> getTabList() {
        return mTabList;
    }

    public void setTabList(List<String> tabList) {
        mTabList = tabList;
    }

    public List<String> getTabClassList() {
        return mTabClassList;
    }

    public void setTabClassList(List<String> tabClassList) {
        mTabClassList = tabClassList;
    }

    public int getUrl1Position() {
        return url1Position;
    }

    public void setUrl1Position(int url1Position) {
        this.url1Position = url1Position;
    }

    public int getUrl2Position() {
        return url2Position;
    }

    public void setUrl2Position(int url2Position) {
        this.url2Position = url2Position;
    }

    public int getUrl3Position() {
        return url3Position;
    }

    public void setUrl3Position(int url3Position) {
        this.url3Position = url3Position;
    }

    public int getUrl4Position() {
        return url4Position;
    }

    public void setUrl4Position(int url4Position) {
        this.url4Position = url4Position;
    }


    // Getting a date.
    public static String formatMDW(Calendar c) {
        // Calendar.MONTH is zero-based, hence the +1: a month of 0 prints as "01". The weekday
        // label from getWeekDay is then appended after the day.
        String month = String.format("%1$02d", c.get(Calendar.MONTH) + 1);
        String day = String.format("%1$02d", c.get(Calendar.DATE));
        String te = month + "/" + day;
        int week = c.get(Calendar.DAY_OF_WEEK);
        te += getWeekDay(week);
        return te;
    }

    /**
     * Returns the local date as a yyyyMMdd integer so getAge can subtract dates as plain numbers.
     */
    public static int getToday() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return Integer.parseInt(sdf.format(calendar.getTime()));
    }

    /**
     * Expects YEAR_OF_BIRTH as yyyyMMdd too, since it is compared and subtracted directly.
     * Dividing by 10000 keeps whole years, and when this year's MMdd is still below the birth MMdd
     * the subtraction borrows one year. Returns -1 for a value StringUtils.isEmptyTrm rejects or a
     * date after today; non-digits make parseInt throw.
     */
    public static int getAge(Context context) {
        int today = getToday();
        SharedPreferences pref = SpAppPref.getPref(context);
        String yearOfBirthStr = pref.getString("YEAR_OF_BIRTH", "");
        if (StringUtils.isEmptyTrm(yearOfBirthStr)) {
            return -1;
        }
        int yearOfBirth = Integer.parseInt(yearOfBirthStr);
        if (yearOfBirth > today) {
            return -1;
        }

        return (today - yearOfBirth) / 10000;
    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, returning null instead of throwing on
     * unparseable text.
     */
    public static Date ConvertDateFromString(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date dt;
        try {
            dt = sdf.parse(date);
            return dt;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so week - 1 indexes the labels; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public static String getWeekDay(int week) {
        String[] dow = {"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
        return dow[week - 1];
    }


    /**
     * Checks stop at the first failure and write its message to msg[0], so msg needs at least one
     * element and str must be non-null. The pattern admits only characters from space through
     * tilde.
     */
    public static boolean isValidMailAddress(final String str, String[] msg) {
        // printable ASCII characters only
        final String REGEXP_MAIL_ADDRESS =
                "[ -~]+";

        if (!str.matches(REGEXP_MAIL_ADDRESS)) {
            msg[0] = "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。";
            return false;
        }
        int len = str.length();
        // The "@" search skips the first and last characters: "a@b" passes, while "@ab" and "ab@"
        // fail. This length check keeps that slice valid.
        if (len < 3) {
            msg[0] = "メールアドレスが短すぎます。";
            return false;
        }
        // "@" must be neither the first nor the last character
        if (str.substring(1, len - 1).indexOf("@") == -1) {
            msg[0] = "メールアドレスに@が含まれていないか正しい位置にありません。";
            return false;
        }

        return true;
    }

    /**
     * No active network makes getActiveNetworkInfo return null, which counts as offline.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * Five domains match anywhere inside the host, but TAB_DOMAIN must equal it exactly; a URL
     * without a host returns false.
     */
    public static boolean isMbcDomain(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return host != null && (host.contains(SpAppURL.MBC_DOMAIN1) || host.contains(SpAppURL.MBC_DOMAIN2) || host.contains(SpAppURL.MBC_DOMAIN3) || host.contains(SpAppURL.MBC_DOMAIN4) || host.contains(SpAppURL.NEWS_DOMAIN)|| host.equals(SpAppURL.TAB_DOMAIN));
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                  other methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    // DB
    public void initDB() {
        // Creates the database on first call and reuses it afterwards.
        // CustomApplication.getInstance must already have been set by the application's onCreate.
        if (mDb == null) {
            mDb = new EnpDb(CustomApplication.getInstance());
        }
    }

    /**
     * Unchecked cast to whatever type the caller infers; a mismatch throws ClassCastException
     * where the caller uses the result, not here.
     */
    public static <T> T autoCast(Object obj) {
        return (T) obj;
    }

}
