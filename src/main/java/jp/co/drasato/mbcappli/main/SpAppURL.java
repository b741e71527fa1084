/*
 * Holds the app's fixed web page addresses, API endpoints, upload targets, directory prefixes and
 * host names as public static final String constants, with no methods or state. Most browsable
 * pages carry an ap=mbc2 query parameter. API scripts, JSON feeds and upload targets mostly sit
 * under the URL_FOR_APP prefix. Several constants end in an open parameter such as area=, id=,
 * uuid=, user_id=, token=, date= or citycode=, or in a directory slash, so a caller must append a
 * value or file name before use. The domain constants are bare host names with no scheme or path.
 */
package jp.co.drasato.mbcappli.main;

public class SpAppURL {
    /**
     * Points at a static JSON document rather than a script, so it is fetched as-is with no
     * parameters added.
     */
    public static final String VERSION_INFO = "https://ap.drasato.co.jp/api/version_info_android.json";
    /**
     * Page URLs from here down to HOME_WEB_TAB_DEFAULT mostly end in ap=mbc2. RADIKO,
     * WEATHER_CHECK, YAMAKATAYA, YOUTUBE and WEATHER_DETAIL_PAGE lack it, so code that adds a
     * parameter to any of these cannot assume a query string already exists.
     */
    public static final String PERSON = "https://www.drasato.co.jp/ap/person/?ap=mbc2";
    public static final String SHOP = "https://www.drasato.co.jp/ap/shop/?ap=mbc2";
    public static final String TV =    "https://www.drasato.co.jp/tv/?ap=mbc2";
    public static final String TV_TABLE  = "https://www.drasato.co.jp/tv/table/?ap=mbc2";
    public static final String RADIO = "https://www.drasato.co.jp/radio/?ap=mbc2";

    /**
     * One of two page URLs, with YOUTUBE, whose host is none of the MBC_DOMAIN constants, so a
     * check against those domains will not match it.
     */
    public static final String RADIKO = "https://radiko.jp/mobile/";
    public static final String RADIO_TABLE = "https://www.drasato.co.jp/radio/table/?ap=mbc2";
    public static final String NEWS = "https://www.drasato.co.jp/ap/news/?ap=mbc2";
    public static final String EVENT = "https://www.drasato.co.jp/ap/event/?ap=mbc2";
    public static final String HOMEPAGE = "https://www.drasato.co.jp/?ap=mbc2";
    public static final String JYUTAKU = "https://www.drasato.co.jp/jyutakuten/?ap=mbc2";
    public static final String BOUSAI = "https://www.drasato.co.jp/ap/bousai/?ap=mbc2";
    public static final String CAMERA = "https://www.drasato.co.jp/ap/web-cam/?ap=mbc2";
    /**
     * Has no query string at all, so a parameter added here needs a leading ? rather than &.
     */
    public static final String WEATHER_CHECK = "https://www.drasato.co.jp/weather/";
    /**
     * Ends in area= with no value, so the caller appends an area code: WEATHER_TOP plus a code X
     * gives an address ending in area=X. The notification dialog does the same for any pushed URL
     * with this ending, using the stored PUSH_CITY_CODE.
     */
    public static final String WEATHER_TOP = "https://www.drasato.co.jp/ap/weather_top/?ap=mbc2&area=";
    public static final String SPORTS = "https://www.drasato.co.jp/ap/sports/?ap=mbc2";
    /**
     * Has the same open area= ending as WEATHER_TOP, so it too needs a code appended before it is
     * opened.
     */
    public static final String INFO = "https://www.drasato.co.jp/ap/municipality/?ap=mbc2&area=";
    public static final String SNS = "https://www.drasato.co.jp/ap/sns/?ap=mbc2";
    public static final String RADIO_SHOPPING = "https://www.drasato.co.jp/radio/shopping/?ap=mbc2";
    public static final String TERMS_OF_USE  = "https://www.drasato.co.jp/ap/policy/?ap=mbc2";
    public static final String YAMAKATAYA  = "https://www.drasato.co.jp/ap/yamakataya/";
    public static final String YOUTUBE = "https://www.youtube.com/user/KagoshimaMBC/";
    public static final String WEATHER_DETAIL_PAGE = "https://www.drasato.co.jp/ap/weather/";
    public static final String HOME_WEB_TAB_DEFAULT = "https://www.drasato.co.jp/ap/hotnews/?ap=mbc2";
    /**
     * Directory prefix ending in a slash; the full address is formed by appending a file name,
     * with no extra separator.
     */
    public static final String AD_PICTURE = "https://ap.drasato.co.jp/api/uploads/ad/";
    public static final String TOP_PAGE_YOUTUBE_JSON_DATA   ="https://ap.drasato.co.jp/api/interface/youtube/get_youtube_list2.php";
    public static final String TOP_PAGE_NOA_JSON_DATA   = "https://ap.drasato.co.jp/api/interface/program/get_top_program.php";

    /**
     * A fixed JSON file in the uploads directory rather than a script, so it takes no parameters.
     */
    public static final String TOP_PAGE_NEWS_JSON_DATA   = "https://ap.drasato.co.jp/api/uploads/news/news10.json";
    /**
     * The URL ends in an open citycode= parameter, so a city code must be concatenated onto it;
     * used as-is, the request carries an empty citycode value.
     */
    public static final String TOP_PAGE_WEATHER_JSON_DATA = "https://ap.drasato.co.jp/api/public_html/interface/weather/get_weather_data2.php?citycode=";

    public static final String TOP_PAGE_YOUTUBE_LIVE_CHECK = "https://ap.drasato.co.jp/api/uploads/youtube/status.json";

    public static final String INFO_MESSAGE  = "https://ap.drasato.co.jp/api/interface/info_msg/get_list2.php";
     /**
      * Like AD_PICTURE, a slash-terminated directory that a file name is appended to.
      */
     public static final String INFO_PICTURE  = "https://ap.drasato.co.jp/api/uploads/info_msg/";
    /**
     * Both suffixes are bare query fragments without a leading ? or &, so the code that attaches
     * them must supply the separator itself.
     */
    public static final String PRIZE_INNER_BROWSER_SFX = "hook_flg=2";   // 懸賞・ニュースdig関係はアプリ内
    public static final String PRIZE_OUTER_BROWSER_SFX = "hook_flg=0";   // それ以外はアプリ外

    public static final String CONTRIBUTION_MEDIA = "https://ap.drasato.co.jp/api/interface/contribution/upload_contribution_mov3.php"; // 画像動画送信先
    public static final String PROGRAM_MOVIE = "https://ap.drasato.co.jp/api/interface/contribution/get_program_list2.php";     // 寄せられた画像動画関係番組一覧取得先
    public static final String CONTRIBUTION = "https://ap.drasato.co.jp/api/interface/contribution/send_contribution.php";         // 寄せられたデータ送信先

    public static final String SEND_MESSAGE  = "https://ap.drasato.co.jp/api/interface/msg/send_msg.php";                          // 送信先
    public static final String SEND_PICTURE  = "https://ap.drasato.co.jp/api/interface/msg/upload_msg_pic3.php";                    // 画像送信先
    public static final String PROGRAM_MESSAGE = "https://ap.drasato.co.jp/api/interface/msg/get_program_list2.php";       // 寄せられた番組メッセージ番組一覧

    public static final String SPLASH_JSON = "https://ap.drasato.co.jp/api/public_html/interface/splash/get_splash_list.php";


    /**
     * Host name only, with no scheme or path, so it can be matched against a URL's host part or as
     * a substring, but never equals a full URL string.
     */
    public static final String NEWS_DOMAIN = "newsdig.tbs.co.jp";

    /**
     * Same bare-host form as NEWS_DOMAIN, and is compared the same way.
     */
    public static final String TAB_DOMAIN = "tab-host.example";

    /***** 懸賞 *****/
    public static final String PRIZE_LIST_PAGE = "https://ap.drasato.co.jp/api/public_html/prize_list2.php";  // 懸賞リスト
    public static final String PRIZE_CHECK = "https://ap.drasato.co.jp/api/public_html/interface/prize/get_prize_check.php";  // 懸賞用 ユーザー存在チェック
    public static final String PRIZE_FORM_PATH = "https://ap.drasato.co.jp/form/";  // 懸賞用 フォーム
    public static final String PRIZE_FORM_PATH2 = "https://ap.drasato.co.jp/scoop/";  // 懸賞用 フォーム
    public static final String PRIZE_THUMB_DIR = "https://ap.drasato.co.jp/api/public_html/uploads/prize/";  // 懸賞用 画像ディレクトリ
    /**
     * Ends in id=, so a prize id is appended to request that one prize's JSON.
     */
    public static final String PRIZE_GET_PRIZE = "https://ap.drasato.co.jp/api/public_html/interface/prize/get_prize.php?id=";  // 懸賞用 懸賞情報(JSON)
    /**
     * Ends in uuid=, so a uuid value must be appended before the page is opened.
     */
    public static final String PRIZE_LOTTERY_LIST = "https://ap.drasato.co.jp/api/public_html/prize_lottery_list.php?uuid=";  // 当選スカしリストページ(アプリ連携)
    public static final String PRIZE_UPLOAD_PRIZE_PIC = "https://ap.drasato.co.jp/api/public_html/interface/prize/upload_prize_pic3.php";  // 懸賞画像アップ先
    public static final String PRIZE_SEND_PRIZE_ENTRY = "https://ap.drasato.co.jp/api/public_html/interface/prize/send_prize_entry.php";  // 懸賞応募送信先
    public static final String PRIZE_KOUKOKU_PAGE = "https://ap.drasato.co.jp/api/public_html/prize_koukoku.php";  // 懸賞広告ページ


    /***** 歩数計 *****/
    public static final String URL_PEDOMETER_SETTING_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_setting.php";  // 歩数計 設定ページ
    public static final String URL_PEDOMETER_CAMPAIGN_LIST_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_campaign_list.php";  // 歩数計キャンペーンリストページ
    public static final String URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_campaign_detail.php";  // 歩数計キャンペーン詳細ページ
    public static final String URL_PEDOMETER_HISTORY_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_history.php";  // 歩数計 履歴ページ
    public static final String URL_PEDOMETER_RANKING_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_ranking.php";  // 歩数計 ランキングページ
    public static final String URL_STEP_PAGE = "https://ap.drasato.co.jp/api/pedometer/pedometer_steps.php";
    /**
     * Unlike the pedometer pages above, which share one pedometer directory, the two step-count
     * senders post to the interface/pedometer scripts.
     */
    public static final String URL_SEND_STEP_COUNT = "https://ap.drasato.co.jp/api/interface/pedometer/add_daily_step.php"; // 日別歩数送信先
    public static final String URL_SEND_DETAIL_STEP_COUNT = "https://ap.drasato.co.jp/api/interface/pedometer/detail_step_log.php"; // 詳細歩数送信先

    /***** クーポン情報 *****/
    public static final String COUPON_NEW_PAGE1 = "https://ap.drasato.co.jp/api/public_html/coupon3/new_coupon_top.php?user_id=";
    public static final String COUPON_CHECK_EXIST = "https://ap.drasato.co.jp/api/public_html/coupon3/check_exist.php";  //クーポン存在チェック
    public static final String COUPON_GET = "https://ap.drasato.co.jp/api/public_html/coupon3/new_coupon_get.php";  //クーポンゲットのURL
    public static final String COUPON_COMING_PAGE = "https://ap.drasato.co.jp/api/public_html/coupon3/coupon_coming.php";  //クーポン近日公開ページ

    /***** スタンプラリー *****/
    public static final String URL_STAMPRALLY_TOP = "https://ap.drasato.co.jp/api/public_html/stamprally/stamprally_list.php";  // スタンプラリートップ（リスト)
    public static final String URL_STAMPRALLY_ERROR = "https://ap.drasato.co.jp/api/public_html/stamprally/stamp_error.php";     // スタンプラリーエラーページ
    public static final String URL_STAMPRALLEY_STAMP_GET = "https://ap.drasato.co.jp/api/public_html/stamprally/stamp_get.php";     // スタンプラリースタンプ取得ページ


    /***** さつまいよ ****/
    public static final String URL_SATSUMAIYO_DIR = "https://ap.drasato.co.jp/api/public_html/satsumaiyo/";
    /**
     * Builds on URL_SATSUMAIYO_DIR with index.php and a fixed type=a parameter, then leaves uuid=
     * open for the caller to fill.
     */
    public static final String URL_SATSUMAIYO = "https://ap.drasato.co.jp/api/public_html/satsumaiyo/index.php?type=a&uuid=";

    /***** 緊急サービス *****/
    public static final String EMERGE_EVENT = "https://ap.drasato.co.jp/api/public_html/interface/emerge_event/get_event.php";   // 緊急サービス

    /***** 交通情報 *****/
    public static final String TRAFFIC = "https://ap.drasato.co.jp/api/public_html/mbc_traffic_list.php";

    /***** TOPページ jstreamAD *****/
    public static final String TOP_PAGE_JSTREAM_AD = "https://ap.drasato.co.jp/api/jstream_ad.php?id="; //jstreamAd

    /***** 安心メール *****/
    public static final String ANSHIN_MAIL="https://ap.drasato.co.jp/api/public_html/kp_ansin.php";

    /***** ホーム広告 *****/
    public static final String AD = "https://ap.drasato.co.jp/api/interface/ad/get_list.php";

    /***** MBCドメイン *****/
    public static final String MBC_DOMAIN1="drasato.co.jp";
    /**
     * This and the other MBC_DOMAIN constants are bare host names like NEWS_DOMAIN. A test of a
     * full URL against them therefore needs host extraction or a substring check, not equality.
     */
    public static final String MBC_DOMAIN2="kagoshima.life";
    public static final String MBC_DOMAIN3="yakushima-time.com";
    public static final String MBC_DOMAIN4="amami-time.com";

    /***** 市区町村リスト（お知らせ用）*****/
    public static final String CITY = "https://ap.drasato.co.jp/api/interface/get_city_list.php";

    /***** 都道府県リスト（お天気検索用）*****/
    public static final String PREF = "https://ap.drasato.co.jp/api/interface/get_pref_list.php";

    /***** 通知一覧 *****/
    public static final String NOTIFICATION_LIST = "https://ap.drasato.co.jp/api/push_history2.php?type=2&tab=info&token=";

    /***** 通知履歴（プッシュ通知）*****/
    public static final String NOTIFICATION_HISTORY ="https://ap.drasato.co.jp/api/push_history2.php?type=2&tab=push&token=";

    /***** お知らせ（バッジ） *****/
    public static final String APP_TOP_OSHIRASE = "https://ap.drasato.co.jp/api/uploads/information/information_top.json";

    /***** おすすめ（バッジ） *****/
    public static final String APP_TOP_OSUSUME = "https://ap.drasato.co.jp/api/uploads/osusume/osusume.json";

    /***** お知らせ（未読）*****/
    public static final String OSHIRASE_COUNT = "https://ap.drasato.co.jp/api/interface/information/get_count.php?date=";

    /***** お知らせ（詳細）*****/
    public static final String OSHIRASE_DETAIL = "https://ap.drasato.co.jp/api/info_detail.php";

    /***** TOPページ　スライド（自由設定）*****/
    public static final String APP_TOP_FREE_SLIDE = "https://ap.drasato.co.jp/api/interface/home_slide/get_free_slide.php?slide_num=";

    /**
     * ADD_DEVICE registers a device record and UPD_DEVICE updates it; TOKEN below is a separate
     * endpoint for the Android push token.
     */
    public static final String ADD_DEVICE = "https://ap.drasato.co.jp/api/interface/user/reg_user.php";
    public static final String UPD_DEVICE = "https://ap.drasato.co.jp/api/interface/user/upd_user.php";

    public static final String HOME_TAB_API = "https://ap.drasato.co.jp/api/interface/home_slide/get_slide_info2.php";

    public static final String TOKEN = "https://ap.drasato.co.jp/api/interface/user/reg_android_token.php";

    /**
     * Most ap.drasato.co.jp constants start with this prefix. PRIZE_FORM_PATH and PRIZE_FORM_PATH2 do
     * not.
     */
    public static final String URL_FOR_APP = "https://ap.drasato.co.jp/api/";

}
