/*
 * WebView bridge that feeds page forms with values saved in SharedPreferences. Each set…Json
 * method builds a JSON string from fixed preference keys, using "" for any missing key, and
 * returns it to the calling script. setUserDataJson also turns the stored gender code into the
 * page's sex code and works out an age from the stored birth date. getSpotId goes the other way
 * and saves a value sent by the page.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * javascriptインターフェース
 *
 */
public class RnbJavascriptInterface {

    private final Context mContext;

    /**
     * コンストラクタ
     * @param context
     */
    public RnbJavascriptInterface(Context context) {
        mContext = context;
    }

    /**
     * SharedPreferencesからフォームのjsonを作成
     *
     * @return　jsonデータ
     */
    @JavascriptInterface
    public String setFormDataJson() {
        // The keys citycode, sex and birthday carry the raw stored values, with no conversion.
        SharedPreferences pref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("citycode", pref.getString("CITY_CODE", ""));
            jsonObject.put("sex", pref.getString("GENDER_KEY", ""));
            jsonObject.put("birthday", pref.getString("YEAR_OF_BIRTH", ""));
        } catch (JSONException e) {
            // On JSONException the trace is printed and whatever was already put is still
            // returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * SharedPreferencesからクーポンフォームのjsonを作成
     *
     * @return　jsonデータ
     */
    @JavascriptInterface
    public String setCouponFormDataJson() {
        // Builds the same three keys from the same preferences as setFormDataJson.
        SharedPreferences pref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("citycode", pref.getString("CITY_CODE", ""));
            jsonObject.put("sex", pref.getString("GENDER_KEY", ""));
            jsonObject.put("birthday", pref.getString("YEAR_OF_BIRTH", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * SharedPreferencesからtapデータを取得
     *
     * @return　jsonデータ
     */
    @JavascriptInterface
    public String setTapDataJson() {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        // The default is a JSON object with one empty key, so the page always receives parseable
        // JSON even when nothing has been stored.
        String shopDicStr = pref.getString("coupon_shop_dic", "{\"\":\"\"}");

        return shopDicStr;
    }

    /**
     * SharedPreferencesからユーザーデータのjsonを作成
     *
     * @return　jsonデータ
     */
    @JavascriptInterface
    public String setUserDataJson() {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", pref.getString("USER_ID", ""));
            jsonObject.put("zip", pref.getString("ZIP_CODE", ""));
            jsonObject.put("prefcode", pref.getString("PREF_CODE", ""));
            jsonObject.put("prefname", pref.getString("prefname", ""));
            jsonObject.put("cityname", pref.getString("cityname", ""));
            jsonObject.put("townname", pref.getString("TOWN", ""));
            jsonObject.put("flatname", pref.getString("ROOM", ""));
            jsonObject.put("name", pref.getString("USER_NAME", ""));
            jsonObject.put("mailaddress", pref.getString("MAIL", ""));
            jsonObject.put("nickname", pref.getString("CONTRIBUTION_NAME", ""));

            // Maps stored codes to page codes: empty becomes "0", "0" becomes "1" and "1" becomes
            // "2". Any other stored value leaves "sex" out of the object.
            String gender = pref.getString("GENDER_KEY", "");
            if ((gender == null) || "".equals(gender)) {
                jsonObject.put("sex", "0");
            } else {
                if ("0".equals(gender)) {
                    jsonObject.put("sex", "1");
                } else if ("1".equals(gender)) {
                    jsonObject.put("sex", "2");
                }
            }
            String birth = pref.getString("YEAR_OF_BIRTH", "");
            // The birth value must be an eight-digit yyyyMMdd number for the arithmetic below.
            if (!"".equals(birth)) {
                Date date = new Date();

                SimpleDateFormat sdBirth = new SimpleDateFormat("yyyyMMdd", Locale.US);

                String curTime = sdBirth.format(date);
                // Subtracts the two yyyyMMdd numbers as plain integers. When today's month-day
                // comes before the birth month-day, the lower four digits borrow from the year
                // part.
                int yearG = Integer.parseInt(curTime) - Integer.parseInt(birth);

                // Integer division by 10000 drops the month-day part, which leaves whole years
                // completed; because of the borrow, the age is one less before the birthday.
                String age = String.valueOf(yearG / 10000);

                jsonObject.put("age", age);
            } else {
                // With no birth date stored, "age" is sent as an empty string rather than left
                // out.
                jsonObject.put("age", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * スポットIDを保存する
     * @param spotID
     */
    @JavascriptInterface
    public void getSpotId(String spotID) {
        // Stores the value passed in by the page under SR_SPOT_ID; apply writes it to disk
        // asynchronously.
        SharedPreferences pref = SpAppPref.getPref(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("SR_SPOT_ID", spotID);
        edit.apply();
    }
}
