package jp.co.drasato.mbcappli.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.main.MessageActivity;
import jp.co.drasato.mbcappli.main.MovieActivity;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.SubscriptionActivity;
import jp.co.drasato.mbcappli.main.SubscriptionListActivity;
import jp.co.drasato.mbcappli.main.WebAllAllowActivity;
import jp.co.drasato.mbcappli.main.WebCouponActivity;
import jp.co.drasato.mbcappli.main.WebSatsumaIyoActivity;
import jp.co.drasato.mbcappli.main.WebStamprallyActivity;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbcLinkHandler {

    /**
     * Log tag used by the JSON and network error logging of both prize tasks.
     */
    static final String TAG = "MbcLinkHandler";

    /**
     * Tests the prefixes in a fixed order and starts at most one activity; a URL that matches none
     * of them does nothing. The url must not be null, since startsWith is called on it directly.
     */
    public static void handleWebSpecialLink(Context context, String url) {
        if (url.startsWith("in-app://scoop/")) {
            Intent intent = new Intent(context, MovieActivity.class);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://message/")) {
            Intent intent = new Intent(context, MessageActivity.class);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://news/")) {
            //ニュースを開く
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", SpAppURL.NEWS);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://prize/")) {
            //懸賞一覧もしくは懸賞へ
            if (url.length() <= 15) {
                Intent intent = new Intent(context, SubscriptionListActivity.class);
                context.startActivity(intent);
            } else {
                String id = url.substring("in-app://prize/".length());
                movePrizePage(context, id);
            }

        } else if (url.startsWith("in-app://event/")) {
            //イベントを開く
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", SpAppURL.EVENT);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://coupon/")) {
            //クーポンを開く
            SharedPreferences sp = SpAppPref.getPref(context);
            // If no user id was saved, this is an empty string and the coupon URL is just the bare
            // COUPON_NEW_PAGE1 prefix.
            String user_id = sp.getString("USER_ID", "");

            Intent intent = new Intent(context, WebCouponActivity.class);
            String couponUrl = SpAppURL.COUPON_NEW_PAGE1 + user_id;
            intent.putExtra("INTENT_ACTION_EXTRA_URL", couponUrl);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://satsumaiyo/")) {
            //さつまイヨ
            Intent intent = new Intent(context, WebSatsumaIyoActivity.class);
            context.startActivity(intent);

        } else if (url.startsWith("in-app://stamprally/")) {
            //スタンプラリー
            Intent intent = new Intent(context, WebStamprallyActivity.class);
            intent.putExtra("url", SpAppURL.URL_STAMPRALLY_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Copies the user id and the prize id into finals for the background task, then runs the entry
     * check. Every outcome is handled in onPostExecute on the UI thread.
     */
    private static void movePrizePage(Context context, String intendPrizeId) {

        SharedPreferences sp = SpAppPref.getPref(context);
        final String uuid = sp.getString("USER_ID", "");
        final String prizeId = intendPrizeId;

        // The weak reference lets the calling screen be collected if it closes while the request
        // is in flight; onPostExecute then returns early.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);

        //---------------------------------------------------------------------
        // 処理開始
        @SuppressLint("StaticFieldLeak")
        final AsyncTask<Void, Void, String> checkPrizeTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String jsonData = null;

                HttpManager httpManager = new HttpManager();
                try {
                    // An IOException is swallowed and leaves jsonData null, which onPostExecute
                    // turns into the network error dialog.
                    jsonData = httpManager.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prizeId + "&uuid=" + uuid);
                } catch (IOException e) {
                }

                return jsonData;
            }

            @Override
            protected void onPostExecute(String response) {
                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                if (response == null) {
                    showServerErrorDialog(context);
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // A has_sent value of "1" takes precedence over every other field; a missing
                    // key counts as "0".
                    String post_sended = jsonObj.optString("has_sent", "0");

                    if ("1".equals(post_sended)) {
                        showMessageDialog(context, "既に応募済みです");
                    } else {
                        // A missing status also defaults to "0" and is treated as a failed lookup.
                        String status = jsonObj.optString("status", "0");

                        if ("0".equals(status)) {
                            showMessageDialog(context, "応募情報の取得に失敗しました");
                        } else {
                            String hook_url = jsonObj.optString("hook_url", "");
                            //プライズ画面へ移動
                            int prizeKind = jsonObj.optInt("page_flg", 0);

                            // A non-empty hook_url replaces the normal entry form. A page_flg of 2
                            // opens it inside WebAllAllowActivity, and any other value (a missing
                            // key gives 0) hands it to an external viewer through ACTION_VIEW.
                            if (!hook_url.equals("")) {
                                if (prizeKind == 2) {
                                    Intent intent = new Intent(context, WebAllAllowActivity.class);
                                    intent.putExtra("url", hook_url);
                                    context.startActivity(intent);
                                } else {
                                    Uri uri = Uri.parse(hook_url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // startActivitySafely keeps the app from crashing when no
                                    // installed app can handle the URI; the failure is only
                                    // logged.
                                    startActivitySafely(context, intent);
                                }
                                return;
                            }

                            String use_koukoku = jsonObj.optString("use_koukoku", "");
                            String koukoku_timing = jsonObj.optString("koukoku_timing", "");
                            // The ad page opens first only when both use_koukoku and
                            // koukoku_timing are "1". It is shown in SubscriptionListActivity
                            // through the url extra. Otherwise the entry form is loaded directly.
                            if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                                String prizeURL = SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=" + prizeId;
                                Intent intent = new Intent(context, SubscriptionListActivity.class);
                                intent.putExtra("url", prizeURL);
                                context.startActivity(intent);
                                return;
                            }

                            // The same weak reference is passed on, so the second task also stops
                            // if the screen is gone.
                            openSubscriptionForm(contextRef, prizeId);
                        }
                    }
                } catch (JSONException e) {
                    // Unparsable JSON is only logged, so the user sees no dialog in this case.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        checkPrizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the prize definition for the given id and turns it into a SubscriptionInfoData for
     * SubscriptionActivity. It is reached only from movePrizePage, after the entry check passes.
     */
    private static void openSubscriptionForm(WeakReference<Context> contextRef, String intentPrizeId) {
        final String prize_id = intentPrizeId;
        @SuppressLint("StaticFieldLeak")
        final AsyncTask<String, Void, String> apiTaskSubscription = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String jsonData = null;

                HttpManager httpManager = new HttpManager();
                try {
                    // Here the id is appended straight to PRIZE_GET_PRIZE, while the check request
                    // sends it as an id query parameter.
                    jsonData = httpManager.doGet(SpAppURL.PRIZE_GET_PRIZE + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return jsonData;
            }

            @Override
            protected void onPostExecute(String response) {
                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                // A failed request ends here with no dialog, whereas movePrizePage shows the
                // network error dialog.
                if (response == null) {
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    SubscriptionInfoData sid = new SubscriptionInfoData();
                    // getString throws JSONException for any missing key, so every key read below
                    // must be present or the form is not opened. The id arrives as a string and is
                    // parsed to int.
                    sid.setId(Integer.parseInt(jsonObj.getString("id")));
                    sid.setViewtext(jsonObj.getString("viewtext"));
                    sid.setRequire_address(jsonObj.getString("require_address"));
                    sid.setRequire_name(jsonObj.getString("require_name"));
                    sid.setRequire_pic(jsonObj.getString("require_pic"));
                    sid.setRequire_furigana(jsonObj.getString("require_furigana"));
                    sid.setRequire_nickname(jsonObj.getString("require_nickname"));
                    sid.setRequire_age(jsonObj.getString("require_age"));
                    sid.setRequire_sex(jsonObj.getString("require_sex"));
                    sid.setRequire_mailaddress(jsonObj.getString("require_mailaddress"));
                    sid.setRequire_tel(jsonObj.getString("require_tel"));
                    sid.setRequire_blood(jsonObj.getString("require_blood"));
                    sid.setRequire_keyword(jsonObj.getString("require_keyword"));
                    sid.setRequire_present(jsonObj.getString("require_present"));
                    sid.setRequire_impression(jsonObj.getString("require_impression"));
                    sid.setRequire_survey(jsonObj.getString("require_survey"));
                    sid.setUse_address(jsonObj.getString("use_address"));
                    sid.setUse_name(jsonObj.getString("use_name"));
                    sid.setUse_pic(jsonObj.getString("use_pic"));
                    sid.setUse_furigana(jsonObj.getString("use_furigana"));
                    sid.setUse_nickname(jsonObj.getString("use_nickname"));
                    sid.setUse_age(jsonObj.getString("use_age"));
                    sid.setUse_sex(jsonObj.getString("use_sex"));
                    sid.setUse_mailaddress(jsonObj.getString("use_mailaddress"));
                    sid.setUse_tel(jsonObj.getString("use_tel"));
                    sid.setUse_blood(jsonObj.getString("use_blood"));
                    sid.setUse_keyword(jsonObj.getString("use_keyword"));
                    sid.setUse_present(jsonObj.getString("use_present"));
                    sid.setUse_impression(jsonObj.getString("use_impression"));
                    sid.setUse_survey(jsonObj.getString("use_survey"));
                    sid.setTitle(jsonObj.getString("title"));
                    sid.setSurvey_title(jsonObj.getString("survey_title"));
                    sid.setPresent_name(jsonObj.getString("present_name"));

                    List<SubscriptionPresentData> presentList = new ArrayList<>();
                    // A JSON null comes back from getString as the text "null", so that string
                    // marks a prize without presents and leaves the list empty. Otherwise the
                    // value is reparsed as an array whose objects each need present_no and
                    // present_name.
                    boolean present_null = "null".equals(jsonObj.getString("present"));
                    if (!present_null) {
                        JSONArray jsonArrayPresent = new JSONArray(jsonObj.getString("present"));
                        for (int i = 0; i < jsonArrayPresent.length(); i++) {
                            final JSONObject jsonPresent = jsonArrayPresent.getJSONObject(i);
                            SubscriptionPresentData spd = new SubscriptionPresentData();
                            spd.setPresentNo(jsonPresent.getString("present_no"));
                            spd.setPresentName(jsonPresent.getString("present_name"));
                            presentList.add(spd);
                        }
                    }
                    sid.setImpression_title(jsonObj.getString("impression_title"));
                    sid.setPresent(presentList);

                    List<SubscriptionSurveyData> surveyList = new ArrayList<>();
                    // Surveys use the same "null" check, and each entry needs survey_no,
                    // survey_name and survey_type.
                    if (!"null".equals(jsonObj.getString("survey"))) {
                        JSONArray jsonArraySurvey = new JSONArray(jsonObj.getString("survey"));
                        for (int i = 0; i < jsonArraySurvey.length(); i++) {
                            final JSONObject jsonSurvey = jsonArraySurvey.getJSONObject(i);
                            SubscriptionSurveyData ssd = new SubscriptionSurveyData();
                            ssd.setSurvey_no(jsonSurvey.getString("survey_no"));
                            ssd.setSurvey_name(jsonSurvey.getString("survey_name"));
                            ssd.setSurvey_type(jsonSurvey.getString("survey_type"));
                            surveyList.add(ssd);
                        }
                    }

                    sid.setSurvey(surveyList);
                    sid.setSurvey2(jsonObj.getString("survey2"));
                    sid.setSurvey3(jsonObj.getString("survey3"));
                    sid.setSurvey4(jsonObj.getString("survey4"));
                    sid.setSurvey5(jsonObj.getString("survey5"));
                    sid.setSurvey6(jsonObj.getString("survey6"));
                    sid.setSurvey7(jsonObj.getString("survey7"));
                    sid.setSurvey8(jsonObj.getString("survey8"));
                    sid.setSurvey9(jsonObj.getString("survey9"));
                    sid.setSurvey10(jsonObj.getString("survey10"));
                    sid.setUse_koukoku(jsonObj.getString("use_koukoku"));
                    sid.setKoukoku_timing(jsonObj.getString("koukoku_timing"));
                    sid.setLink_label(jsonObj.getString("link_label"));
                    sid.setLink_url(jsonObj.getString("link_url"));
                    // The top image name is read from the app_img_filename1 key.
                    sid.setTop_img(jsonObj.getString("app_img_filename1"));
                    sid.setUse_free_text(jsonObj.getString("use_free_text"));
                    sid.setFree_text(jsonObj.getString("free_text"));

                    Intent intent = new Intent(context, SubscriptionActivity.class);
                    // The whole bean travels as one extra, so it has to be Serializable or
                    // Parcelable for putExtra to accept it.
                    intent.putExtra("data", sid);
                    context.startActivity(intent);

                } catch (JSONException e) {
                    // As in movePrizePage, a JSON error is only logged and the form is not opened.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        apiTaskSubscription.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns whether the launch succeeded and catches only ActivityNotFoundException. The one
     * caller here ignores the result.
     */
    private static boolean startActivitySafely(Context context, Intent intent) {
        boolean result;
        try {
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            result = false;
        }
        return result;
    }

    /**
     * Message dialog whose OK listener does nothing, so tapping OK only closes it.
     */
    private static void showMessageDialog(Context context, String msg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setMessage(msg);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dlg.create().show();
    }

    /**
     * Builds the dialog with the framework android.app.AlertDialog instead of the AppCompat
     * builder above, using the network error text from resources.
     */
    private static void showServerErrorDialog(Context context) {
        android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(context);
        dlg.setMessage(R.string.alert_message_network_error);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dlg.create().show();
    }

}
