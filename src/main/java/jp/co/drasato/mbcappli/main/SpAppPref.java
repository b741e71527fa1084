/*
 * Names every key stored in one private SharedPreferences file, plus a parallel set of lowercase
 * JSON_KEY_ names, and opens that file through getPref. No values live here, only key strings and
 * the file name, so callers read and write through the SharedPreferences object that getPref
 * returns. Each key's string, not the Java constant name, is what is stored on disk. Renaming a
 * constant is therefore harmless, but editing its string orphans any value already saved under the
 * old string. Visibility is mixed: some groups are public and others are package-private, and the
 * two kinds are interleaved rather than split cleanly.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Used only through static members; nothing here holds per-instance state.
 */
public class SpAppPref
{
    /**
     * File name passed to Context.getSharedPreferences. Changing it makes getPref open a
     * different, initially empty file, and nothing in this class copies values across from the old
     * one.
     */
    private static final String sSharedPreferencesKey = "jp.co.drasato.mbcappli.prefs";

    /**
     * Exposes the file name to classes in this package while the field itself stays private, so
     * package code can refer to the same file without duplicating the literal.
     */
    static String getsSharedPreferencesKey(){
        return sSharedPreferencesKey;
    }

    /**
     * Public key, readable from any package, unlike the package-private keys that follow further
     * down.
     */
    public static final String SP_KEY_LAUNCHED_APP = "LAUNCHED_APP";

    /**
     * The date-style keys below are plain names. This class fixes neither the stored type nor the
     * format of their values, so every reader of a given key must use the same getter type its
     * writer used.
     */
    public static final String SP_KEY_CHECK_SPLASH_DATE = "checkSplashDate";
    public static final String SP_KEY_GET_NEWS_DATE = "GetNewsDate";
    public static final String SP_KEY_GET_YOUTUBE_DATE = "GetYouTubeDate";
    public static final String SP_KEY_GET_NOA_DATE = "GetNoaDate";
    public static final String SP_KEY_GET_YOUTUBE_LIVE_DATE = "YouTubeLiveDate";
    public static final String SP_KEY_VERSION3_SETTING = "VERSION3_SETTING";

    public static final String SP_KEY_GET_TOP_NEWS_DATE = "GetTopNewsDate";
    public static final String SP_KEY_GET_TOP_WEATHER_DATE = "GetTopWeatherDate";

    /**
     * The TOP_WEBVIEW keys are numbered 1 to 4, matching the four HOME_WEB_TAB_URL keys below by
     * suffix.
     */
    public static final String SP_KEY_GET_TOP_LEFT_NEWS_DATE = "GetTopLeftNewsDate";
    public static final String SP_KEY_GET_TOP_RIGHT_WEATHER_DATE = "GetTopRightWeatherDate";
    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE1 = "GetTopWebViewDate1";
    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE2 = "GetTopWebViewDate2";
    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE3 = "GetTopWebViewDate3";
    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE4 = "GetTopWebViewDate4";

    public static final String SP_KEY_HOME_WEB_TAB_URL1 = "HOME_WEB_TAB_URL1";
    public static final String SP_KEY_HOME_WEB_TAB_URL2 = "HOME_WEB_TAB_URL2";
    public static final String SP_KEY_HOME_WEB_TAB_URL3 = "HOME_WEB_TAB_URL3";
    public static final String SP_KEY_HOME_WEB_TAB_URL4 = "HOME_WEB_TAB_URL4";

    /**
     * Package-private even though it sits among public keys, so only classes in this package can
     * name the constant. The entry itself still lives in the shared file and is visible to any
     * code holding the SharedPreferences object.
     */
    static final String SP_KEY_HAS_REMAKED_CHANNEL = "HAS_REMAKED_CHANNEL";//局変更完了フラグ

    static final String SP_KEY_HAS_FIRST_SETTING = "HAS_FIRST_SETTING";
    static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    //地域設定
    static final String SP_KEY_ERUPTION_AREA1 = "ERUPTION_AREA1";
    static final String SP_KEY_ERUPTION_AREA2 = "ERUPTION_AREA2";
    static final String SP_KEY_ERUPTION_AREA3 = "ERUPTION_AREA3";
    static final String SP_KEY_ERUPTION_AREA4 = "ERUPTION_AREA4";
    static final String SP_KEY_ERUPTION_AREA5 = "ERUPTION_AREA5";
    static final String SP_KEY_ERUPTION_AREA6 = "ERUPTION_AREA6";
    static final String SP_KEY_ERUPTION_AREA7 = "ERUPTION_AREA7";
    static final String SP_KEY_ERUPTION_AREA8 = "ERUPTION_AREA8";

    /**
     * Its value and that of SP_KEY_LAST_EMERGENCY_EVENT_ID below are kept as separate entries, so
     * writing one does not change the other.
     */
    public static final String SP_KEY_NEXT_EMERGENCY_EVENT_DATE = "NEXT_EMERGENCY_EVENT_DATE";

    public static final String SP_KEY_LAST_EMERGENCY_EVENT_ID = "LAST_EMERGENCY_EVENT_ID";

    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";

    /**
     * Package-private, while the neighbouring PUSH_CITY_CODE and USER_ID keys are public.
     */
    static final String SP_KEY_PUSH_FURUSATO_CODE = "PUSH_FURUSATO_CODE";
    public static final String SP_KEY_PUSH_CITY_CODE = "PUSH_CITY_CODE";
    public static final String SP_KEY_USER_ID = "USER_ID";

    public static final String SP_KEY_STAMPRALLY_SPOT_ID = "SR_SPOT_ID";

    public static final String SP_KEY_GET_TELOP_DATE = "GetTelopDate";

    /**
     * These three keys use dotted lowercase strings instead of the uppercase style. Any string is
     * a valid key, and keys compare exactly, so the spelling must stay as written.
     */
    public static final String SP_SPORTS_DAILY_STEP_SEND_DATE = "sp.sports.step.send";
    public static final String SP_STEPSENSOR_USER_AVAILABLE = "sp.stepsensor.user.available";
    public static final String SP_STEPSENSOR_AVAILABLE = "sp.stepsensor.available";


    /**
     * The MESSAGE_ prefix keeps these strings apart from the SP_KEY_ group. For example,
     * MESSAGE_USER_NAME is stored under "MESSAGE_USER_NAME", while SP_KEY_USER_NAME uses
     * "USER_NAME". Both can therefore coexist in the one file.
     */
    public static final String MESSAGE_CITY_TEXT = "MESSAGE_CITY_TEXT";
    public static final String MESSAGE_FILE_TYPE = "MESSAGE_FILE_TYPE";

    /**
     * File-name and photo-path slots run 1 to 3, while the layout keys exist only for slots 2 and
     * 3.
     */
    public static final String MESSAGE_FILE_NAME1 = "MESSAGE_FILE_NAME1";
    public static final String MESSAGE_FILE_NAME2 = "MESSAGE_FILE_NAME2";
    public static final String MESSAGE_FILE_NAME3 = "MESSAGE_FILE_NAME3";

    public static final String MESSAGE_FILE_LAYOUT_DISP2 = "MESSAGE_FILE_LAYOUT_DISP2";
    public static final String MESSAGE_FILE_LAYOUT_DISP3 = "MESSAGE_FILE_LAYOUT_DISP3";

    public static final String MESSAGE_PHOTO_PATH1 = "MESSAGE_PHOTO_PATH1";
    public static final String MESSAGE_PHOTO_PATH2 = "MESSAGE_PHOTO_PATH2";
    public static final String MESSAGE_PHOTO_PATH3 = "MESSAGE_PHOTO_PATH3";

    public static final String MESSAGE_CITY_CODE = "MESSAGE_CITY_CODE";
    public static final String MESSAGE_PREF_CODE = "MESSAGE_PREF_CODE";
    public static final String MESSAGE_PROGRAM_CODE = "MESSAGE_PROGRAM_CODE";
    public static final String MESSAGE_SELECT_BTN_NO = "MESSAGE_SELECT_BTN_NO";
    public static final String MESSAGE_INPUT_MESSAGE = "MESSAGE_INPUT_MESSAGE";
    public static final String MESSAGE_TOWN_TEXT = "MESSAGE_TOWN_TEXT";
    public static final String MESSAGE_NICK_NAME = "MESSAGE_NICK_NAME";
    public static final String MESSAGE_USER_NAME = "MESSAGE_USER_NAME";
    public static final String MESSAGE_ZIP_CODE = "MESSAGE_ZIP_CODE";
    public static final String MESSAGE_MAIL_ADDR = "MESSAGE_MAIL_ADDR";
    public static final String MESSAGE_TEL = "MESSAGE_TEL";

    /**
     * Constants from here on are package-private, so only classes in jp.co.drasato.mbcappli.main can
     * refer to them. Their values still share the one file with the public keys, so their strings
     * must stay distinct from every public key.
     */
    static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";
    /**
     * APP_VERSION and OPENED_APP_VERSION above are distinct strings, so they hold two independent
     * values.
     */
    static final String SP_KEY_APP_VERSION = "APP_VERSION";
    static final String SP_KEY_OS_VERSION = "OS_VERSION";
    static final String SP_KEY_USER_KEY = "USER_KEY";
    static final String SP_KEY_USER_NAME = "USER_NAME";
    /**
     * The sentDate, sentProgram and sentMessage keys form three triples linked only by their
     * numeric suffix. Slot 2, for instance, is sentDate2, sentProgram2 and sentMessage2.
     */
    static final String SP_KEY_SENT_DATE1 = "sentDate1";
    static final String SP_KEY_SENT_DATE2 = "sentDate2";
    static final String SP_KEY_SENT_DATE3 = "sentDate3";

    static final String SP_KEY_SENT_PROGRAM1 = "sentProgram1";
    static final String SP_KEY_SENT_PROGRAM2 = "sentProgram2";
    static final String SP_KEY_SENT_PROGRAM3 = "sentProgram3";
    static final String SP_KEY_SENT_MESSAGE1 = "sentMessage1";
    static final String SP_KEY_SENT_MESSAGE2 = "sentMessage2";
    static final String SP_KEY_SENT_MESSAGE3 = "sentMessage3";

    /**
     * These short keys such as "CITY" and "MAIL" share the file with prefixed variants like
     * "MESSAGE_CITY_TEXT" and "SUBSCRIPTION_MAIL". Because the full strings differ, each one is a
     * separate entry.
     */
    static final String SP_KEY_ZIP_CODE = "ZIP_CODE";
    static final String SP_KEY_PREF_CODE = "PREF_CODE";
    static final String SP_KEY_CITY = "CITY";
    static final String SP_KEY_TOWN = "TOWN";
    static final String SP_KEY_ROOM = "ROOM";
    static final String SP_KEY_MAIL = "MAIL";
    /**
     * Lowercase and camel-case strings here must keep their exact case, because "coupon_shop_dic"
     * and "COUPON_SHOP_DIC" would be two different keys.
     */
    static final String SP_KEY_COUPON_SHOP_DIC = "coupon_shop_dic";
    static final String SP_KEY_THUMB_DATA = "ThumbData";
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";

    /**
     * The MOVIE_FILE keys follow the same slot pattern as the MESSAGE_ keys: three file keys and
     * three name keys, with layout keys for slots 2 and 3 only.
     */
    static final String SP_KEY_MOVIE_FILE1 = "MOVIE_FILE1";
    static final String SP_KEY_MOVIE_FILE2 = "MOVIE_FILE2";
    static final String SP_KEY_MOVIE_FILE3 = "MOVIE_FILE3";

    static final String SP_KEY_MOVIE_FILE1_NAME = "MOVIE_FILE1_NAME";
    static final String SP_KEY_MOVIE_FILE2_NAME = "MOVIE_FILE2_NAME";
    static final String SP_KEY_MOVIE_FILE3_NAME = "MOVIE_FILE3_NAME";

    static final String SP_KEY_MOVIE_FILE_LAYOUT_DISP2 = "MOVIE_FILE_LAYOUT_DISP2";
    static final String SP_KEY_MOVIE_FILE_LAYOUT_DISP3 = "MOVIE_FILE_LAYOUT_DISP3";

    /**
     * Push token and its last send date are stored as two independent entries. Updating the token
     * does not touch the date unless the caller writes both.
     */
    static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";
    static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    static final String SP_KEY_PUSH_TOKEN_LAST_SEND_DATE = "PUSH_TOKEN_LAST_SEND_DATE";
    static final String SP_KEY_SAVE_MESSAGE = "SAVE_MESSAGE";
    static final String SP_KEY_MOVIE_TEL = "MOVIE_TEL";
    static final String SP_KEY_MOVIE_PREF = "MOVIE_PREF";
    static final String SP_KEY_MOVIE_IMG_URI = "MOVIE_IMG_URI";
    static final String SP_KEY_MOVIE_DATE = "MOVIE_DATE";
    static final String SP_KEY_MOVIE_CITY_CODE = "MOVIE_CITY_CODE";
    static final String SP_KEY_MOVIE_CITY_TEXT = "MOVIE_CITY_TEXT";
    static final String SP_KEY_MOVIE_TOWN_TEXT = "MOVIE_TOWN_TEXT";
    static final String SP_KEY_MOVIE_NAME = "MOVIE_NAME";
    static final String SP_KEY_MOVIE_AGE = "MOVIE_AGE";
    static final String SP_KEY_MOVIE_MAIL = "MOVIE_MAIL";
    static final String SP_KEY_MOVIE_COMMENT = "MOVIE_COMMENT";
    static final String SP_KEY_MOVIE_BTN_NO = "MOVIE_BTN_NO";

    /**
     * Lowercase string, unlike most SP_KEY_ values.
     */
    static final String SP_KEY_VISIT_COUPON_FIRST = "coupon_first";

    /**
     * "cityname" is a different entry from "CITY" (SP_KEY_CITY) and "CITY_CODE"
     * (SP_KEY_CITY_CODE).
     */
    static final String SP_KEY_COMMON_CITY_NAME = "cityname";
    static final String SP_KEY_COMMON_PREF_NAME = "prefname";

    /**
     * Each of these seventeen SP_KEY_PUSH_ keys has a JSON_KEY_PUSH_ counterpart under the same
     * suffix further down. The stored strings do not follow a common rule: "PUSH_DEALS" pairs with
     * "coupon_push" and "PUSH_KAZAN" with "kazan_push".
     */
    static final String SP_KEY_PUSH_WEATHER_WARNING = "PUSH_WEATHER_WARNING";//気象注意報・警報
    static final String SP_KEY_PUSH_TYPHOON = "PUSH_TYPHOON";//台風・気象情報
    static final String SP_KEY_PUSH_NEWS_FLASH = "PUSH_NEWS_FLASH";//ニュース速報
    static final String SP_KEY_PUSH_EARTHQUAKE = "PUSH_EARTHQUAKE";//地震情報
    static final String SP_KEY_PUSH_TSUNAMI = "PUSH_TSUNAMI";//津波警報
    static final String SP_KEY_PUSH_KAZAN = "PUSH_KAZAN";//噴火警報
    static final String SP_KEY_PUSH_BANGUMI = "PUSH_BANGUMI";//番組のお知らせ
    static final String SP_KEY_PUSH_ASAICHI = "PUSH_ASAICHI";//朝市のお知らせ
    static final String SP_KEY_PUSH_PREVIEW = "PUSH_PREVIEW";//プレビュー画像公開のお知らせ
    static final String SP_KEY_PUSH_MUNICIPALITY = "PUSH_MUNICIPALITY";//自治体からのお知らせ
    static final String SP_KEY_PUSH_DEALS = "PUSH_DEALS";//お得な情報
    static final String SP_KEY_PUSH_ADVISORY = "PUSH_ADVISORY";//注意報・警報
    static final String SP_KEY_PUSH_TORNADE = "PUSH_TORNADE";//竜巻注意情報
    static final String SP_KEY_PUSH_SEDIMENT_DISASTER = "PUSH_SEDIMENT_DISASTER";//土砂災害
    static final String SP_KEY_PUSH_VOLCANIC_ASH = "PUSH_VOLCANIC_ASH";//降灰予報
    static final String SP_KEY_PUSH_ERUPTION = "PUSH_ERUPTION";//噴火予報
    static final String SP_KEY_PUSH_EVENING_NEWS = "PUSH_EVENING_NEWS";//夕方ニュース
    //汎用データ格納
    public static final String SUBSCRIPTION_CITY_TEXT = "SUBSCRIPTION_CITY_TEXT";
    public static final String SUBSCRIPTION_TOWN_TEXT = "SUBSCRIPTION_TOWN_TEXT";
    public static final String SUBSCRIPTION_ROOM_TEXT = "SUBSCRIPTION_ROOM_TEXT";
    public static final String SUBSCRIPTION_FURIGANA = "SUBSCRIPTION_FURIGANA";
    public static final String SUBSCRIPTION_NICKNAME = "SUBSCRIPTION_NICKNAME";
    public static final String SUBSCRIPTION_NAME = "SUBSCRIPTION_NAME";
    public static final String SUBSCRIPTION_SEX = "SUBSCRIPTION_SEX";
    public static final String SUBSCRIPTION_BLOOD = "SUBSCRIPTION_BLOOD";
    public static final String SUBSCRIPTION_AGE = "SUBSCRIPTION_AGE";
    public static final String SUBSCRIPTION_POSTCODE = "SUBSCRIPTION_POSTCODE";
    public static final String SUBSCRIPTION_CITY_CODE = "SUBSCRIPTION_CITY_CODE";
    public static final String SUBSCRIPTION_PREF = "SUBSCRIPTION_PREF";
    public static final String SUBSCRIPTION_MAIL = "SUBSCRIPTION_MAIL";
    public static final String SUBSCRIPTION_TEL = "SUBSCRIPTION_TEL";
    public static final String SUBSCRIPTION_KANSOU = "SUBSCRIPTION_KANSOU";
    public static final String SUBSCRIPTION_PRESENT = "SUBSCRIPTION_PRESENT";
    public static final String SUBSCRIPTION_SURVEY_TEXT = "SUBSCRIPTION_SURVEY_TEXT";
    public static final String SUBSCRIPTION_SURVEY_CHECK = "SUBSCRIPTION_SURVEY_CHECK";
    public static final String SUBSCRIPTION_FILE_NAME1 = "SUBSCRIPTION_FILE_NAME1";
    public static final String SUBSCRIPTION_FILE_NAME2 = "SUBSCRIPTION_FILE_NAME2";
    public static final String SUBSCRIPTION_FILE_NAME3 = "SUBSCRIPTION_FILE_NAME3";
    public static final String SUBSCRIPTION_FILE_LAYOUT_DISP2 = "SUBSCRIPTION_FILE_LAYOUT_DISP2";
    public static final String SUBSCRIPTION_FILE_LAYOUT_DISP3 = "SUBSCRIPTION_FILE_LAYOUT_DISP3";
    public static final String SUBSCRIPTION_HAS_KOUKOKU_FINISHED = "SUBSCRIPTION_HAS_KOUKOKU_FINISHED";
    public static final String SUBSCRIPTION_PHOTO_PATH1 = "SUBSCRIPTION_PHOTO_PATH1";
    public static final String SUBSCRIPTION_PHOTO_PATH2 = "SUBSCRIPTION_PHOTO_PATH2";
    public static final String SUBSCRIPTION_PHOTO_PATH3 = "SUBSCRIPTION_PHOTO_PATH3";
    /**
     * Numbering runs from 2 to 10, nine keys in all.
     */
    public static final String SUBSCRIPTION_SURVEY_ANSWER2 = "SUBSCRIPTION_SURVEY_ANSWER2";
    public static final String SUBSCRIPTION_SURVEY_ANSWER3 = "SUBSCRIPTION_SURVEY_ANSWER3";
    public static final String SUBSCRIPTION_SURVEY_ANSWER4 = "SUBSCRIPTION_SURVEY_ANSWER4";
    public static final String SUBSCRIPTION_SURVEY_ANSWER5 = "SUBSCRIPTION_SURVEY_ANSWER5";
    public static final String SUBSCRIPTION_SURVEY_ANSWER6 = "SUBSCRIPTION_SURVEY_ANSWER6";
    public static final String SUBSCRIPTION_SURVEY_ANSWER7 = "SUBSCRIPTION_SURVEY_ANSWER7";
    public static final String SUBSCRIPTION_SURVEY_ANSWER8 = "SUBSCRIPTION_SURVEY_ANSWER8";
    public static final String SUBSCRIPTION_SURVEY_ANSWER9 = "SUBSCRIPTION_SURVEY_ANSWER9";
    public static final String SUBSCRIPTION_SURVEY_ANSWER10 = "SUBSCRIPTION_SURVEY_ANSWER10";
    public static final String SUBSCRIPTION_KEYWORD = "SUBSCRIPTION_KEYWORD";
    public static final String SUBSCRIPTION_SELECT_BTN_NO = "SUBSCRIPTION_SELECT_BTN_NO";

    //pushデータ格納
    static final String JSON_KEY_PUSH_WEATHER_WARNING = "weather_push";//気象注意報・警報
    static final String JSON_KEY_PUSH_TYPHOON = "typhoon_weather_push";//台風・気象情報
    static final String JSON_KEY_PUSH_NEWS_FLASH = "news_flash_push";//ニュース速報
    static final String JSON_KEY_PUSH_EARTHQUAKE = "earthquake_push";//地震情報
    static final String JSON_KEY_PUSH_TSUNAMI = "tsunami_push";//津波警報
    static final String JSON_KEY_PUSH_KAZAN = "kazan_push";//噴火警報
    static final String JSON_KEY_PUSH_BANGUMI = "bangumi_oshirase_push";//番組のお知らせ
    static final String JSON_KEY_PUSH_ASAICHI = "asaichi_push";//朝市のお知らせ
    static final String JSON_KEY_PUSH_PREVIEW = "preview_film_push";//プレビュー画像公開のお知らせ
    static final String JSON_KEY_PUSH_MUNICIPALITY = "municipality_push";//自治体からのお知らせ
    static final String JSON_KEY_PUSH_DEALS = "coupon_push";//お得な情報
    static final String JSON_KEY_PUSH_ADVISORY = "chuihou_push";//注意報・警報
    static final String JSON_KEY_PUSH_TORNADE = "tornade_push";//竜巻注意情報
    static final String JSON_KEY_PUSH_SEDIMENT_DISASTER = "sediment_push";//土砂災害
    /**
     * The start and end pair has no SP_KEY_PUSH_ counterpart. The closest stored keys are
     * SP_KEY_VOLCANIC_START_TIME and SP_KEY_VOLCANIC_END_TIME near the end of the class.
     */
    static final String JSON_KEY_PUSH_VOLCANIC_START = "volcanic_push_start";//火山活動：開始
    static final String JSON_KEY_PUSH_VOLCANIC_END = "volcanic_push_end";//火山活動：終了
    static final String JSON_KEY_PUSH_VOLCANIC_ASH = "volcanic_ash_push";//降灰予報
    static final String JSON_KEY_PUSH_ERUPTION = "eruption_push";//噴火予報
    static final String JSON_KEY_PUSH_EVENING_NEWS = "evening_news_push";//夕方ニュース
    //地域設定
    static final String JSON_KEY_ERUPTION_AREA1 = "eruption_area1";
    static final String JSON_KEY_ERUPTION_AREA2 = "eruption_area2";
    static final String JSON_KEY_ERUPTION_AREA3 = "eruption_area3";
    static final String JSON_KEY_ERUPTION_AREA4 = "eruption_area4";
    static final String JSON_KEY_ERUPTION_AREA5 = "eruption_area5";
    static final String JSON_KEY_ERUPTION_AREA6 = "eruption_area6";
    static final String JSON_KEY_ERUPTION_AREA7 = "eruption_area7";
    static final String JSON_KEY_ERUPTION_AREA8 = "eruption_area8";
    //朝市
    static final String JSON_KEY_ASAICHI_MON = "asaichi_mon";
    static final String JSON_KEY_ASAICHI_TUE = "asaichi_tue";
    static final String JSON_KEY_ASAICHI_WED = "asaichi_wed";
    static final String JSON_KEY_ASAICHI_THU = "asaichi_thu";
    static final String JSON_KEY_ASAICHI_FRI = "asaichi_fri";
    static final String JSON_KEY_ASAICHI_SAT = "asaichi_sat";
    static final String JSON_KEY_ASAICHI_SUN = "asaichi_sun";
    static final String JSON_KEY_ASAICHI_TIME = "asaichi_time";

    /**
     * Package-private key kept apart from the MESSAGE_ and SUBSCRIPTION_ name keys, so it stores
     * its own value.
     */
    static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";

    //設定データ格納
    static final String SP_KEY_CITY_CODE = "CITY_CODE";
    static final String SP_KEY_YEAR_OF_BIRTH = "YEAR_OF_BIRTH";
    static final String SP_KEY_GENDER_KEY = "GENDER_KEY";
    //朝市
    static final String SP_KEY_ASAICHI_MON = "ASAICHI_MON";
    static final String SP_KEY_ASAICHI_TUE = "ASAICHI_TUE";
    static final String SP_KEY_ASAICHI_WED = "ASAICHI_WED";
    static final String SP_KEY_ASAICHI_THU = "ASAICHI_THU";
    static final String SP_KEY_ASAICHI_FRI = "ASAICHI_FRI";
    static final String SP_KEY_ASAICHI_SAT = "ASAICHI_SAT";
    static final String SP_KEY_ASAICHI_SUN = "ASAICHI_SUN";
    static final String SP_KEY_ASAICHI_TIME = "ASAICHI_TIME";
    //火山活動
    static final String SP_KEY_VOLCANIC_TIME = "VOLCANIC_TIME";
    static final String SP_KEY_VOLCANIC_START_TIME = "VOLCANIC_START_TIME";
    static final String SP_KEY_VOLCANIC_END_TIME = "VOLCANIC_END_TIME";

    /**
     * Opens the file named by sSharedPreferencesKey in MODE_PRIVATE, so only this app's user ID
     * can access it. Android keeps one SharedPreferences instance per file name in a process, so
     * every caller sees the same in-memory values. Reading a key with a getter of a different type
     * than was stored throws ClassCastException.
     */
    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
    }
}
