/*
 * Shows ten news rows, each with text, thumbnail and date, and fills them from a JSON array
 * fetched in the background when selectedFragment is called. newsLinks is shared between the
 * fetch's completion, which writes it, and the row click listeners, which read it to open
 * WebViewActivity. A non-null response that reaches a live view sets hasLoaded and stores its time
 * under "GetNewsDate" in the app preferences; while both hold and that time is under a minute old,
 * selectedFragment returns without fetching. onAttach must run before any click, since clicks log
 * to the analytics instance it creates.
 */
package jp.co.drasato.mbcappli.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.main.CustomApplication;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.ImageManager;
import jp.co.drasato.mbcappli.widget.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsFragment extends Fragment {

    private final String TAG = "TopNews";

    public MyScrollView fragmentScrollView;
    private Boolean hasLoaded = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    ImageView loadingImage;
    LinearLayout loadingBg;

    /**
     * Ten slots, one per row, indexed by the row's tag; empty strings mean no link yet, so taps
     * before the first load do nothing.
     */
    ArrayList<String> newsLinks = new ArrayList<String>(Arrays.asList("","","","","","","","","",""));

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here, before onCreateView, so the click listeners set up there can log without a
        // null check.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // A new view has empty rows, so the next selection fetches again.
        hasLoaded = false;

        View view = inflater.inflate(R.layout.fragment_top_news, null);

        this.fragmentScrollView = view.findViewById(R.id.fragmentScrollView);

        // Rows are found by the names homeNews1 to homeNews10; the layout must define all ten, or
        // findViewById returns null and setOnClickListener throws.
        for (int i = 0; i < 10; i++) {
            LinearLayout news = view.findViewById(getResources().getIdentifier(
                    "homeNews" + (i+1),
                    "id",
                    getActivity().getPackageName()));
            // The tag carries the row index, so one listener body serves every row and picks the
            // matching newsLinks slot.
            news.setTag(i);
            news.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    int index = (int) view.getTag();
                    String newsLink = newsLinks.get(index);
                    // optString turns a JSON null into the text "null", so that literal is treated
                    // as no link as well.
                    if (newsLink == null || newsLink.equals("") || newsLink.equals("null")) {
                        return;
                    }
                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("mbc_news_slide"  , params);

                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", newsLink);
                    startActivity(intent);
                }
            });
        }

        TextView newsBottomLink = view.findViewById(R.id.homeNewsBottomLinkText);
        newsBottomLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("mbc_news_slide_buttom"  , params);

                // The bottom link always opens the fixed news URL, whatever data has loaded.
                intent.putExtra("url", SpAppURL.NEWS);
                startActivity(intent);
            }
        });

        loadingImage = view.findViewById(R.id.loading_img);
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(loadingImage);
        Glide.with(this.getActivity()).
                load(R.raw.loading2).
                into(target);
        loadingBg = view.findViewById(R.id.loading_bg);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setMinimumDisp() {
    }

    public void selectedFragment() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        SharedPreferences sp = SpAppPref.getPref(context);

        // Throttle: with rows already filled, skip the fetch if the stored time is newer than one
        // minute ago. For example, a time saved 40 s ago is after the cutoff 60 s ago, so the
        // method returns; one saved 90 s ago is before it, so it fetches. A stored 0 always
        // fetches.
        if (hasLoaded) {
            Long savedDateLong = sp.getLong("GetNewsDate", 0);
            if (savedDateLong != 0)  {
                Date savedDateDate = new Date(savedDateLong);
                Date nowDate = new Date();

                Calendar date = Calendar.getInstance();
                date.setTime(nowDate);
                date.add(Calendar.MINUTE, -1);

                if (savedDateDate.after(date.getTime())) {
                    return;
                }
            }
        }

        // The overlay is made opaque and the spinner shown before the request; the fade-out below
        // runs on every completion, failed or not.
        loadingBg.setAlpha(1);
        loadingImage.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, String> getTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String strUrl = SpAppURL.TOP_PAGE_NEWS_JSON_DATA;

                HttpManager httpManager = new HttpManager();
                String responseText = null;

                try {
                    // On IOException the response stays null, so onPostExecute leaves hasLoaded
                    // and the stored time untouched and the next call fetches again.
                    responseText = httpManager.doGet(strUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseText;
            }

            @Override
            protected void onPostExecute(String responseText) {
                // Loaded through the application instance rather than getActivity(), which may
                // already be null when the response arrives.
                Animation anim = AnimationUtils.loadAnimation(CustomApplication.getInstance(), R.anim.loading_fade_out);
                loadingBg.startAnimation(anim);

                if (responseText == null) {
                    return;
                }
                // The fragment may have been detached or its view destroyed during the request; in
                // that case nothing is written.
                if(getActivity() == null) {
                    return;
                }
                Context context = getActivity();
                View rootView = getView();
                if(rootView == null) {
                    return;
                }
                // The time is stored before parsing, so even a response that fails to parse blocks
                // refetching for a minute while this view lives.
                hasLoaded = true;

                Date nowDate = new Date();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetNewsDate", nowDate.getTime());
                editor.apply();

                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    // Exactly ten entries are read. With fewer, getJSONObject throws, leaving the
                    // earlier rows filled and the rest as they were; extra entries are ignored.
                    for(int i = 0; i < 10; i++) {
                        JSONObject news = jsonArray.getJSONObject(i);
                        // The layout must define homeNewsTextN, homeNewsThumbnailN and
                        // homeNewsDateN for N from 1 to 10; a missing one resolves to no view and
                        // the setText or load call fails.
                        int textId = getResources().getIdentifier(
                            "homeNewsText" + (i+1),
                            "id",
                            context.getPackageName());
                        int imageId = getResources().getIdentifier(
                            "homeNewsThumbnail" + (i+1),
                            "id",
                            context.getPackageName());
                        int dateId = getResources().getIdentifier(
                            "homeNewsDate" + (i+1),
                            "id",
                            context.getPackageName());

                        TextView newsText = rootView.findViewById(textId);
                        ImageView newsImage = rootView.findViewById(imageId);
                        TextView newsDate = rootView.findViewById(dateId);

                        // Empty or "null" titles blank the row, so text from an earlier load does
                        // not stay.
                        if(news.optString("title", "").equals("") || news.optString("title", "").equals("null")) {
                            newsText.setText("");
                        } else {
                            newsText.setText(news.optString("title"));
                        }

                        // Stored even when empty or "null"; the click handler checks for those and
                        // ignores the tap.
                        newsLinks.set(i, news.optString("link_url", ""));

                        String imageUrl = news.optString("img_url", "");
                        // A missing, empty or "null" img_url starts no image load, so the previous
                        // thumbnail stays.
                        if (!imageUrl.equals("") && !imageUrl.equals("null")) {
                            new ImageManager(newsImage).execute(imageUrl);
                        }

                        if(news.optString("datetime", "").equals("") || news.optString("datetime", "").equals("null")) {
                            newsDate.setText("");
                        } else {
                            newsDate.setText(news.optString("datetime"));
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        // ニュースの非同期取得処理を開始する
        getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
