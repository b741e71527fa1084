/*
 * Shows the top screen's NOA panel: three entries (TV, radio, pick-up) whose title, sub line,
 * thumbnail and link come from one JSON document, plus fixed shortcuts to programme pages,
 * programme tables, YouTube and radiko. onCreateView wires every view and listener and must run
 * before selectedFragment, which uses loadingBg and loadingImage. selectedFragment fetches the
 * JSON on a background thread. Once a fetch has succeeded in this view, it fetches again only
 * after a minute, using hasLoaded and a timestamp in the app preferences. onPostExecute then fills
 * the views and stores the three links in fields that the entry click listeners read. Each entry
 * link opens in WebViewActivity when AppModel.isMbcDomain accepts it, otherwise through an
 * ACTION_VIEW intent.
 */
package jp.co.drasato.mbcappli.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.main.AppModel;
import jp.co.drasato.mbcappli.main.CustomApplication;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.ImageManager;
import jp.co.drasato.mbcappli.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TOP画面のNOA
 */
public class TopNoaFragment extends Fragment {

    private final String TAG = "TopNoa"; /*ログタグ*/
    /**
     * Package name used both to detect radiko on the device and to build its launch intent.
     */
    static final String RADIKO_PACKAGE_NAME = "jp.radiko.Player";

    /**
     * Obtained in onAttach, which runs before onCreateView, so the click listeners and
     * selectedFragment can use it without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    TextView homeNoaTvTitle;
    TextView homeNoaTvDate;
    ImageView homeNoaTvThumb;
    /**
     * Link for the TV entry; it starts empty so a click before the first successful load does
     * nothing, and onPostExecute replaces it with tv_link_url.
     */
    String noaLinkTv = "";
    TextView homeNoaRdTitle;
    TextView homeNoaRdDate;
    ImageView homeNoaRdThumb;
    /**
     * Radio entry link, with the same life cycle as noaLinkTv but filled from radio_link_url.
     */
    String noaLinkRd = "";
    FrameLayout homeNoaPickUp;
    TextView homeNoaPickUpTitle;
    TextView homeNoaPickUpDate;
    ImageView homeNoaPickUpThumb;
    /**
     * Pick-up entry link from pickup_link_url; only homeNoaPickUpBox1 reacts to it, not the
     * homeNoaPickUp frame.
     */
    String noaLinkPickUp = "";
    LinearLayout homeNoaPickUpBox1;

    // ローディングアニメーション
    LinearLayout loadingBg;
    /**
     * Animated loading image, shown by selectedFragment; loadingBg is made opaque when a fetch
     * starts and faded out in onPostExecute.
     */
    ImageView loadingImage;

    /**
     * Becomes true after a response reaches onPostExecute while the activity is still present;
     * until then selectedFragment skips the one-minute check and always fetches.
     */
    private Boolean hasLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    // トップのNOA表示
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view has empty programmes, so the next selection fetches again.
        hasLoaded = false;
        View rootView = inflater.inflate(R.layout.fragment_top_noa, null);

        // クリックイベントをlayoutにセット
        LinearLayout homeNoaTv = rootView.findViewById(R.id.homeNoaTv);
        LinearLayout homeNoaRd = rootView.findViewById(R.id.homeNoaRd);
        homeNoaPickUp = rootView.findViewById(R.id.homeNoaPickUp);
        homeNoaPickUpBox1 = rootView.findViewById(R.id.homeNoaPickUpBox1);

        homeNoaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty means nothing has loaded yet or the key was missing; "null" is what
                // optString yields for a JSON null. In either case the click is ignored before any
                // analytics event is logged.
                if (noaLinkTv.equals("") || noaLinkTv.equals("null")) {
                    return;
                }
                mFirebaseAnalytics.logEvent("mbc_top_noa_tv",new Bundle());
                // Links on the station's own domain stay inside the app in WebViewActivity; any
                // other link goes to whichever app handles ACTION_VIEW for that URI.
                if(AppModel.isMbcDomain(noaLinkTv))
                {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", noaLinkTv);
                    startActivity(intent);

                }
                else{
                    Uri uri = Uri.parse(noaLinkTv);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });

        homeNoaRd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and routing as the TV entry, logged as mbc_top_noa_radio.
                if (noaLinkRd.equals("") || noaLinkRd.equals("null")) {
                    return;
                }
                mFirebaseAnalytics.logEvent("mbc_top_noa_radio",new Bundle());
                if(AppModel.isMbcDomain(noaLinkRd))
                {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", noaLinkRd);
                    startActivity(intent);

                }
                else{
                    Uri uri = Uri.parse(noaLinkRd);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });

        homeNoaPickUpBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and routing again, for the pick-up link.
                if (noaLinkPickUp.equals("") || noaLinkPickUp.equals("null")) {
                    return;
                }
                mFirebaseAnalytics.logEvent("mbc_top_noa_pickup",new Bundle());
                if(AppModel.isMbcDomain(noaLinkPickUp))
                {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", noaLinkPickUp);
                    startActivity(intent);

                }
                else{
                    Uri uri = Uri.parse(noaLinkPickUp);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });


        // イメージ
        homeNoaTvThumb = rootView.findViewById(R.id.homeNoaTvThumb);
        homeNoaRdThumb = rootView.findViewById(R.id.homeNoaRdThumb);
        homeNoaPickUpThumb = rootView.findViewById(R.id.homeNoaPickUpThumb);

        // タイトル
        homeNoaTvTitle = rootView.findViewById(R.id.homeNoaTvTitle);

        // 放送日
        homeNoaTvDate = rootView.findViewById(R.id.homeNoaTvDate);
        homeNoaRdTitle = rootView.findViewById(R.id.homeNoaRdTitle);
        homeNoaRdDate = rootView.findViewById(R.id.homeNoaRdDate);
        homeNoaPickUpTitle = rootView.findViewById(R.id.homeNoaPickUpTitle);
        homeNoaPickUpDate = rootView.findViewById(R.id.homeNoaPickUpDate);

        // イベント設定ここから。

        // TVプログラム
        LinearLayout homeNoaTvIcon = rootView.findViewById(R.id.homeNoaTvIcon);
        // The icon and table buttons below open fixed SpAppURL pages in WebViewActivity, each
        // after logging its own event name; they do not depend on the loaded JSON.
        homeNoaTvIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_tv_program",params);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", SpAppURL.TV);
                startActivity(intent);
            }
        });

        // ラジオプログラム
        LinearLayout homeNoaRdIcon = rootView.findViewById(R.id.homeNoaRdIcon);
        homeNoaRdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_radio_program",params);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", SpAppURL.RADIO);
                startActivity(intent);
            }
        });

        // TVプログラム表
        ImageView homeNoaTvProgram = rootView.findViewById(R.id.homeNoaTvProgram);
        homeNoaTvProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_tv_table",params);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", SpAppURL.TV_TABLE);
                startActivity(intent);
            }
        });

        // ラジオプログラム表
        ImageView homeNoaRdProgram = rootView.findViewById(R.id.homeNoaRdProgram);
        homeNoaRdProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_radio_table",params);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", SpAppURL.RADIO_TABLE);
                startActivity(intent);
            }
        });

        // YouTube
        ImageView homeNoaYouTube = rootView.findViewById(R.id.homeNoaYouTube);
        homeNoaYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_youtube",params);
                // Prefers the YouTube app by pinning its package; if that app is absent,
                // startActivity throws ActivityNotFoundException and the same URL is opened with
                // an unpinned ACTION_VIEW.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Youtubeアプリ指定
                    intent.setPackage("com.google.android.youtube");
                    intent.setData(Uri.parse(SpAppURL.YOUTUBE));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse(SpAppURL.YOUTUBE);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        // ラヂコ
        ImageView homeNoaRadiko = rootView.findViewById(R.id.homeNoaRadiko);
        homeNoaRadiko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // 分析タグ測定箇所
                mFirebaseAnalytics.logEvent("mbc_radiko",params);

                // If radiko is installed its launcher intent is started; otherwise SpAppURL.RADIKO
                // is opened with ACTION_VIEW.
                if (isRadikoAppInstall()) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(RADIKO_PACKAGE_NAME);
                    startActivity(intent);
                } else {
                    Uri uri = Uri.parse(SpAppURL.RADIKO);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        // ローディングアニメーション
        loadingImage = rootView.findViewById(R.id.loading_img);
        // Loads the raw loading resource into loadingImage through a GlideDrawableImageViewTarget,
        // with the request tied to the host activity.
        Glide.with(this.getActivity()).load(R.raw.loading2).into(new GlideDrawableImageViewTarget(loadingImage));
        // ローディングアニメーション背景
        loadingBg = rootView.findViewById(R.id.loading_bg);

        return rootView;
    }
    /**
     * radicoがこの端末にインストールされているかのチェック
     * @return true: インストールされている false:されていない
     */
    private boolean isRadikoAppInstall(){
        // Walks the installed-application list and compares each package name with
        // RADIKO_PACKAGE_NAME, skipping names that StringUtils.isEmptyTrm rejects. It returns on
        // the first match, or false if nothing matches.
        PackageManager p = getActivity().getPackageManager();
        //アプリの一覧取得
        List<ApplicationInfo> installedApplications = p.getInstalledApplications(PackageManager.GET_META_DATA);
        //存在チェック
        for(ApplicationInfo info:installedApplications){
            if(StringUtils.isEmptyTrm(info.packageName)){
                continue;
            }
            if(info.packageName.equals(RADIKO_PACKAGE_NAME)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void setMinimumDisp()
    {
    }


    /**
     * Called when the panel is selected; it refreshes the data unless a fetch succeeded less than
     * a minute ago. It returns at once if the fragment has no activity.
     */
    public  void  selectedFragment(){
        // ロードが済んでいる場合は時間を計測して再度読み込みをするようにする

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }
        SharedPreferences pref = SpAppPref.getPref(parentActivity);

        // The timestamp is consulted only after a successful load in this view, so a freshly
        // created view always fetches.
        if (hasLoaded) {
            // データロード済み
            Long loadTime = pref.getLong("GetNoaDate", 0);
            // Zero is the default when no timestamp was ever stored, and it also forces a fetch.
            if (loadTime != 0) {
                //　日付性型の取り出し
                Date datetime = new Date(loadTime);
                Date currentDate = new Date();
                Calendar cal = Calendar.getInstance();
                //　いまの時間の１分前を取得
                cal.setTime(currentDate);
                // Example: if the data was stored 40 seconds ago, the cutoff is 60 seconds ago,
                // the stored time is after it, and the method returns. If it was stored 90 seconds
                // ago, the stored time is before the cutoff and a new fetch starts.
                cal.add(Calendar.MINUTE, -1);

                if (datetime.after(cal.getTime())) {
                    // 一回取得してから１分以内はなにもしない
                    return;
                }
            }
        }

        // ローディングアニメーション
        loadingBg.setAlpha(1);
        // The overlay is shown before the task starts and faded out in onPostExecute whatever the
        // result.
        loadingImage.setVisibility(View.VISIBLE);

        //非同期ロード開始
        new AsyncTask<Void, Void, String>() {

            // Runs on AsyncTask.THREAD_POOL_EXECUTOR, so it can run alongside other tasks instead
            // of queuing on the serial executor.
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String jsonStr = null;
                try {
                    // An IOException is logged and leaves jsonStr null, which onPostExecute treats
                    // as failure.
                    jsonStr = httpManager.doGet(SpAppURL.TOP_PAGE_NOA_JSON_DATA);
                } catch(IOException e){
                    Log.e(TAG, e.getMessage(), e);
                }
                return jsonStr;
            }

            @Override
            protected void onPostExecute(final String json) {
                // ローディングアニメーション
                Animation loadingAnim = AnimationUtils.loadAnimation(CustomApplication.getInstance(), R.anim.loading_fade_out);
                // The fade-out starts before the null and activity checks, so the overlay is
                // dismissed even when nothing new is shown.
                loadingBg.startAnimation(loadingAnim);

                if(json == null)
                {
                    // 失敗の場合は何もしない
                    return;
                }

                // 非同期処理の後に activity が残っているかを再度確認する
                if (getActivity() == null) {
                    return;
                }

                // 処理済み
                hasLoaded = true;
                // 再取得は一分以上にする
                Date currentDate = new Date();
                // The flag and timestamp are written before parsing, so a response that fails to
                // parse still counts as a load and blocks refetching for a minute. pref is the
                // instance read before the task started.
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("GetNoaDate", currentDate.getTime());
                editor.apply();

                try {
                    JSONObject jsnObj = new JSONObject(json);
                    // Each text falls back to "-" when its key is missing, empty or a JSON null. A
                    // thumbnail request starts only for a non-empty URL other than "null", so a
                    // missing image leaves the previous thumbnail in place.
                    if(jsnObj.optString("tv_title","").equals("") || jsnObj.optString("tv_title").equals("null"))
                    {
                        homeNoaTvTitle.setText("-");
                    }else{
                        homeNoaTvTitle.setText(jsnObj.optString("tv_title"));
                    }
                    if(jsnObj.optString("tv_sub","").equals("") || jsnObj.optString("tv_sub").equals("null"))
                    {
                        homeNoaTvDate.setText("-");
                    }else{
                        homeNoaTvDate.setText(jsnObj.optString("tv_sub"));
                    }
                    // The link is stored as is, including "" or "null"; the click listener does
                    // the filtering.
                    noaLinkTv = jsnObj.optString("tv_link_url","");
                    String imgUrl = jsnObj.optString("tv_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        new ImageManager(homeNoaTvThumb).execute(imgUrl);
                    }


                    // Radio entry, with the same rules as the TV block applied to the radio_ keys.
                    if(jsnObj.optString("radio_title","").equals("") || jsnObj.optString("radio_title").equals("null"))
                    {
                        homeNoaRdTitle.setText("-");
                    }else{
                        homeNoaRdTitle.setText(jsnObj.optString("radio_title"));
                    }
                    if(jsnObj.optString("radio_sub","").equals("") || jsnObj.optString("radio_sub").equals("null"))
                    {
                        homeNoaRdDate.setText("-");
                    }else{
                        homeNoaRdDate.setText(jsnObj.optString("radio_sub"));
                    }
                    noaLinkRd  = jsnObj.optString("radio_link_url","");
                    imgUrl = jsnObj.optString("radio_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        new ImageManager(homeNoaRdThumb).execute(imgUrl);
                    }


                    // Pick-up entry, with the same rules applied to the pickup_ keys.
                    if(jsnObj.optString("pickup_title","").equals("") || jsnObj.optString("pickup_title").equals("null"))
                    {
                        homeNoaPickUpTitle.setText("-");
                    }else{
                        homeNoaPickUpTitle.setText(jsnObj.optString("pickup_title"));
                    }
                    if(jsnObj.optString("pickup_sub","").equals("") || jsnObj.optString("pickup_sub").equals("null"))
                    {
                        homeNoaPickUpDate.setText("-");
                    }else{
                        homeNoaPickUpDate.setText(jsnObj.optString("pickup_sub",""));
                    }
                    noaLinkPickUp  = jsnObj.optString("pickup_link_url","");
                    imgUrl = jsnObj.optString("pickup_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        new ImageManager(homeNoaPickUpThumb).execute(imgUrl);
                    }

                } catch (JSONException e) {
                    // A response that is not a JSON object ends here. Fields set before a failure
                    // keep their new values, and the rest stay as they were.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
