package jp.co.drasato.mbcappli.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.drasato.mbcappli.adapter.TopPageAdapter;
import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.bean.TelopData;
import jp.co.drasato.mbcappli.fragment.FullscreenHost;
import jp.co.drasato.mbcappli.fragment.TopMainFragment;
import jp.co.drasato.mbcappli.fragment.TopNewsFragment;
import jp.co.drasato.mbcappli.fragment.TopNoaFragment;
import jp.co.drasato.mbcappli.fragment.TopWeatherFragment;
import jp.co.drasato.mbcappli.fragment.TopWebFragment;
import jp.co.drasato.mbcappli.fragment.TopYouTubeFlagment;
import jp.co.drasato.mbcappli.util.AppVersion;
import jp.co.drasato.mbcappli.util.EmergencyEventSwitch;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.HttpTaskSendDailyStep;
import jp.co.drasato.mbcappli.util.ImageManager;
import jp.co.drasato.mbcappli.util.MySplashUtils;
import jp.co.drasato.mbcappli.util.StringUtils;
import jp.co.drasato.mbcappli.util.TopViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the FullscreenHost for its tab fragments by lending them the video_parent_frame
 * container. Most fields are declared near the end of the class, after the methods.
 */
public class MainActivity extends RnbBaseFragmentActivity implements FullscreenHost {

    /**
     * Created once in onCreate; every menu button, ticker tap and ad tap logs an event through it
     * before navigating, so it must be set before any listener can fire.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Converts a dp value to pixels with the given context's display metrics and truncates the
     * result toward zero, e.g. 10 dp at density 2.75 gives 27.5 and returns 27. setSelectFragment
     * uses it for the tab top margins.
     */
    public int dp2px(float dp, Context context) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * The order here matters: the window feature comes before setContentView, every findViewById
     * follows setContentView, and the gesture detector and animation listener are built before
     * flipperView is assigned near the end, which is safe because neither can fire until the
     * flipper gets touch input or a swipe animation.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences preferences = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = preferences.edit();

        // The platform only accepts window feature requests before the content view is installed,
        // so this call must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Notification channels exist only from API 26, so older devices skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // One-time migration guard: once the flag is stored as true, the channels are never
            // deleted or recreated again for this app's stored data.
            boolean HAS_REMAKED_CHANNEL = preferences.getBoolean("HAS_REMAKED_CHANNEL", false);

            if (!HAS_REMAKED_CHANNEL) {
                String channelId = getString(R.string.strong_channel_id);
                String channelId2 = getString(R.string.strong_channel_id2);
                // An app can't change a channel's importance after creating it, so the channel
                // under the old id is deleted and an equivalent one is created under the second id
                // with the wanted settings.
                if (notificationManager.getNotificationChannel(channelId) != null) {
                    notificationManager.deleteNotificationChannel(channelId);
                }
                // The first replacement channel uses default importance and shows a launcher
                // badge.
                NotificationChannel channel = new NotificationChannel(channelId2, getString(R.string.strong_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);

                channelId = getString(R.string.channel_id);
                channelId2 = getString(R.string.channel_id2);
                if (notificationManager.getNotificationChannel(channelId) != null) {
                    notificationManager.deleteNotificationChannel(channelId);
                }
                // The second replacement channel uses low importance but still shows a badge.
                channel = new NotificationChannel(channelId2, getString(R.string.channel_name),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);

                // Written only after both channels are recreated, so a crash partway through leads
                // to the whole migration being repeated on the next launch.
                editor.putBoolean("HAS_REMAKED_CHANNEL", true);
                editor.apply();
            }
        }

        Intent intent = getIntent();

        // Read once and then removed from the launch intent, so later reads of this same intent
        // object in this activity don't see the request again. onWindowFocusChanged or tryOpen
        // then consumes the flag.
        isYouTubeLive = intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE, false);
        intent.removeExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE);

        // A snapshot taken at creation time, empty when no user id is stored yet. startCoupon
        // builds its URL from this copy, while the other start methods read USER_ID from
        // preferences each time.
        mUserId = preferences.getString("USER_ID", "");

        // Reads the launch flag and at once stores it back as false, so a true value is seen by
        // only one creation of this activity.
        isLaunchedApp = preferences.getBoolean("LAUNCHED_APP", false);

        editor.putBoolean("LAUNCHED_APP", false);
        editor.apply();

        isTelopSliding = false;

        // density converts ad frame widths from pixels to dp in the ad task. metrics supplies
        // scaledDensity for the placeholder padding when there are no notices.
        density = getResources().getDisplayMetrics().density;
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Attached only to the outgoing animation of a manual swipe. While it runs, further swipes
        // are ignored, and when it ends the flipper is put back on the default right-in/left-out
        // pair used by automatic flipping.
        telopListener = new Animation.AnimationListener() {

            // Resetting here matters after a backward swipe, which installed left-in/right-out
            // animations that would otherwise make later automatic flips run in reverse.
            public void onAnimationEnd(Animation animation) {
                isTelopSliding = false;
                flipperView.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                isTelopSliding = true;
            }
        };

        // Turns horizontal drags on the ticker into manual next/previous flips. The flipper's
        // touch listener forwards every event here.
        telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            // Returning false leaves the down event to the flipper's own handling, so its click
            // listener can still receive taps.
            public boolean onDown(MotionEvent e) {
                return false;
            }

            // Flings are consumed but do nothing; the flip itself is triggered in onScroll.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }

            public void onLongPress(MotionEvent e) {
            }

            // distanceX is the horizontal movement since the previous scroll callback, with a
            // positive value when the finger moves left. The event is always reported as consumed.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a swipe animation is still running, new drag steps are dropped, so one
                // drag produces at most one flip per animation.
                if (!isTelopSliding) {
                    // A single scroll step has to move more than 20 px. A step of 25 px flips,
                    // while a slow drag made of 5 px steps never does.
                    if (Math.abs(distanceX) > 20) {
                        flipperView.stopFlipping();
                        // A leftward drag shows the next notice entering from the right; a
                        // rightward drag shows the previous one entering from the left.
                        if (distanceX > 0) {
                            Animation animationIn = AnimationUtils.loadAnimation(
                                    MainActivity.this, R.anim.telop_right_in);
                            animationIn.setFillBefore(true);
                            flipperView.setInAnimation(animationIn);
                            Animation animationOut = AnimationUtils.loadAnimation(
                                    MainActivity.this, R.anim.telop_left_out);
                            animationOut.setFillBefore(true);
                            // Only the outgoing animation gets the listener, so isTelopSliding is
                            // set when the flip starts and cleared when it finishes.
                            animationOut.setAnimationListener(telopListener);
                            flipperView.setOutAnimation(animationOut);
                            flipperView.showNext();
                        } else {
                            Animation animationIn = AnimationUtils.loadAnimation(
                                    MainActivity.this, R.anim.telop_left_in);
                            animationIn.setFillBefore(true);
                            flipperView.setInAnimation(animationIn);
                            Animation animationOut = AnimationUtils.loadAnimation(
                                    MainActivity.this, R.anim.telop_right_out);
                            animationOut.setFillBefore(true);
                            animationOut.setAnimationListener(telopListener);
                            flipperView.setOutAnimation(animationOut);
                            flipperView.showPrevious();
                        }
                        // Flipping is stopped before the manual flip and restarted afterwards, so
                        // automatic flipping resumes after a swipe.
                        flipperView.startFlipping();
                    }
                }
                return true;
            }

            public void onShowPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });

        // Stores the display size in pixels. doMoveDistanceY is 15 % of the height, e.g. 1920 px
        // gives 288.
        Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        dispSizeX = point.x;
        dispSizeY = point.y;
        doMoveDistanceY = (int) (dispSizeY * 0.15);

        topPager = findViewById(R.id.mainPager);

        AppModel model = ((CustomApplication) getApplicationContext()).getModel();

        // The class list runs parallel to the tab list: the entry at index i tells
        // setSelectFragment and onWindowFocusChanged which fragment type page i holds, such as
        // "top", "youtube" or "url1".
        List<String> tabClassList = model.getTabClassList();
        topPageAdapter = new TopPageAdapter(getSupportFragmentManager(),
                model.getTabList(), tabClassList);
        topPager.setAdapter(topPageAdapter);

        // With a limit of 8 pages on each side of the current one, all nine tab pages stay alive,
        // which lets setSelectFragment and onWindowFocusChanged find any page's fragment by tag.
        topPager.setOffscreenPageLimit(8);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(topPager);
        // The custom tab views are set for indices 0 to 8, so the model must supply at least nine
        // tabs; setSelectFragment then reads and changes these views' layout params.
        tabLayout.getTabAt(0).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(1).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(2).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(3).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(4).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(5).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(6).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(7).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(8).setCustomView(R.layout.top_tab);

        // When a swipe or tab change settles, the page now shown is selected, but only after
        // onWindowFocusChanged has finished the first layout and cleared isFirstLayout.
        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPosition = topPager.getCurrentItem();
                    if (!isFirstLayout) {
                        setSelectFragment(currentPosition);
                    }
                }
            }
        });

        fullScreenContainer = findViewById(R.id.video_parent_frame);
        leftMenuLayout = findViewById(R.id.leftLayout);
        rightMenuLayout = findViewById(R.id.rightLayout);
        bottomMenuLayout = findViewById(R.id.bottomLayout);
        // This listener consumes every touch. It is set on the three menu bodies so touches on
        // them never pass through to whatever lies beneath.
        @SuppressLint("ClickableViewAccessibility") View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        findViewById(R.id.leftMain).setOnTouchListener(onTouchListener);
        findViewById(R.id.rightMain).setOnTouchListener(onTouchListener);
        findViewById(R.id.bottomMain).setOnTouchListener(onTouchListener);

        grayView = findViewById(R.id.grayView);
        // The grey overlay closes the open menu when touched and always consumes the touch.
        grayView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only one menu is expected to be open; if more than one flag were true, left
                // takes priority over right, and right over bottom.
                if (isLeftVisible || isRightVisible || isBottomVisible) {
                    if (isLeftVisible)
                        closeLeftMenu(true);
                    else if (isRightVisible)
                        closeRightMenu(true);
                    else
                        closeBottomMenu(true);
                }

                return true;
            }
        });

        ImageView bottomSlideBtn = findViewById(R.id.home_btn_play);
        // Opens the bottom menu: it slides up from one own height below its final place while the
        // overlay fades in, both over 300 ms.
        bottomSlideBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The arguments are fromX, toX, fromY and toY, each relative to the view's own
                // size; fromY 1.0 to toY 0.0 means starting one full height lower.
                TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                slideAnim.setDuration(300);
                slideAnim.setRepeatCount(0);
                // fillAfter is false because the final state comes from the visibility changes
                // below, not from the animation's end frame.
                slideAnim.setFillAfter(false);
                bottomMenuLayout.startAnimation(slideAnim);

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(300);
                alphaAnim.setFillAfter(false);
                grayView.startAnimation(alphaAnim);

                grayView.setVisibility(View.VISIBLE);
                bottomMenuLayout.setVisibility(View.VISIBLE);

                // closeBottomMenu and the overlay's touch handler rely on this flag to know which
                // menu to close.
                isBottomVisible = true;
            }

        });

        ImageView bottomSlideBackBtn = findViewById(R.id.slideBackBottomBtn);
        bottomSlideBackBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeBottomMenu(true);
            }

        });

        ImageView leftSlideBtn = findViewById(R.id.home_btn_send);
        leftSlideBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the left menu by sliding it in from one own width to the left (fromX
                // -1.0), with the same 300 ms overlay fade.
                TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                slideAnim.setDuration(300);
                slideAnim.setRepeatCount(0);
                slideAnim.setFillAfter(false);
                leftMenuLayout.startAnimation(slideAnim);

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(300);
                alphaAnim.setFillAfter(false);
                grayView.startAnimation(alphaAnim);

                grayView.setVisibility(View.VISIBLE);
                leftMenuLayout.setVisibility(View.VISIBLE);

                isLeftVisible = true;
            }

        });

        ImageView leftSlideBackBtn = findViewById(R.id.slideBackLeftBtn);
        leftSlideBackBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeLeftMenu(true);
            }

        });

        ImageView slideNotice = findViewById(R.id.home_btn_know);
        slideNotice.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the right menu by sliding it in from one own width to the right (fromX
                // 1.0).
                TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                slideAnim.setDuration(300);
                slideAnim.setRepeatCount(0);
                slideAnim.setFillAfter(false);
                rightMenuLayout.startAnimation(slideAnim);

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(300);
                alphaAnim.setFillAfter(false);
                grayView.startAnimation(alphaAnim);

                grayView.setVisibility(View.VISIBLE);
                rightMenuLayout.setVisibility(View.VISIBLE);

                isRightVisible = true;
            }

        });

        ImageView rightSlideBackBtn = findViewById(R.id.slideBackRightBtn);
        rightSlideBackBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeRightMenu(true);
            }

        });

        ImageView leftBtn1 = findViewById(R.id.leftBtn1);
        leftBtn1.setOnClickListener(new View.OnClickListener() {

            // Every left menu button follows the same order: log the analytics event, start the
            // target screen, then close the menu without animation, which hides it one second
            // later.
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_scoop", new Bundle());
                startMovie();
                closeLeftMenu(false);
            }

        });

        ImageView leftBtn2 = findViewById(R.id.leftBtn2);
        leftBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_photo", new Bundle());
                startPhoto();
                closeLeftMenu(false);
            }
        });

        ImageView leftBtn3 = findViewById(R.id.leftBtn3);
        leftBtn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_message", new Bundle());
                startMessage();
                closeLeftMenu(false);
            }

        });

        ImageView leftBtn4 = findViewById(R.id.leftBtn4);
        leftBtn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_prize", new Bundle());
                startPrize();
                closeLeftMenu(false);
            }
        });

        ImageView leftBtn5 = findViewById(R.id.leftBtn5);
        leftBtn5.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_pedometer", new Bundle());
                startStep();
                closeLeftMenu(false);
            }

        });

        ImageView leftBtn6 = findViewById(R.id.leftBtn6);
        leftBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("mbc_stamprally", new Bundle());
                startStamprally();
                closeLeftMenu(false);
            }
        });

        // Each right menu button logs its event, opens its screen through the matching start
        // method and then closes the right menu after the one-second delay.
        ImageView rightBtn1 = findViewById(R.id.rightBtn1);
        rightBtn1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_news", new Bundle());
                startNews();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn2 = findViewById(R.id.rightBtn2);
        rightBtn2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_weather", new Bundle());
                startWeatherInfo();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn3 = findViewById(R.id.rightBtn3);
        rightBtn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_municipality", new Bundle());
                startCityInfo();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn4 = findViewById(R.id.rightBtn4);
        rightBtn4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_traffic", new Bundle());
                startTraffic();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn5 = findViewById(R.id.rightBtn5);
        rightBtn5.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_anshin_mail", new Bundle());
                startAnshinMail();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn6 = findViewById(R.id.rightBtn6);
        rightBtn6.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_bousai", new Bundle());
                startBousai();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn7 = findViewById(R.id.rightBtn7);
        rightBtn7.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_live_camera", new Bundle());
                startLiveCamera();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn8 = findViewById(R.id.rightBtn8);
        rightBtn8.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_sports", new Bundle());
                startSports();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn9 = findViewById(R.id.rightBtn9);
        rightBtn9.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_event", new Bundle());
                startEvent();
                closeRightMenu(false);
            }

        });

        ImageView rightBtn10 = findViewById(R.id.rightBtn10);
        rightBtn10.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_shop", new Bundle());
                startShop();
                closeRightMenu(false);
            }

        });

        findViewById(R.id.rightBtn12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("mbc_yamakataya", new Bundle());
                startYamakataya();
                closeRightMenu(false);
            }
        });

        ImageView rightBtn11 = findViewById(R.id.rightBtn11);
        rightBtn11.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_jyutakuten", new Bundle());
                startJyutaku();
                closeRightMenu(false);
            }

        });

        // The bottom menu buttons start their screen before logging the event, then close the
        // bottom menu after the same delay.
        ImageView bottomBtn1 = findViewById(R.id.bottomBtn1);
        bottomBtn1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startPerson();
                mFirebaseAnalytics.logEvent("mbc_person", new Bundle());
                closeBottomMenu(false);
            }

        });

        ImageView bottomBtn2 = findViewById(R.id.bottomBtn2);
        bottomBtn2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startCoupon();
                mFirebaseAnalytics.logEvent("mbc_coupon", new Bundle());
                closeBottomMenu(false);
            }

        });

        ImageView bottomBtn3 = findViewById(R.id.bottomBtn3);
        bottomBtn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startSNS();
                mFirebaseAnalytics.logEvent("mbc_sns", new Bundle());
                closeBottomMenu(false);
            }

        });

        ImageView bottomBtn4 = findViewById(R.id.bottomBtn4);
        bottomBtn4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startHomePage();
                mFirebaseAnalytics.logEvent("mbc_homepage", new Bundle());
                closeBottomMenu(false);
            }

        });

        // The settings button only logs an event with an empty bundle and opens the settings
        // screen; no menu is involved.
        ImageView btnHamberger = findViewById(R.id.mainSettings);
        btnHamberger.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Bundle bundle = new Bundle();

                mFirebaseAnalytics.logEvent("mbc_setting", bundle);
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        ImageView btnOshirase = findViewById(R.id.mainOshirase);
        btnOshirase.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The badge is hidden as soon as the notices screen is opened from here;
                // getOshiraseCount recomputes it on the next onResume.
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Bundle bundle = new Bundle();

                mFirebaseAnalytics.logEvent("mbc_badge", bundle);

                startOshirase();
            }
        });

        // flipperView is first assigned here. The ticker contents are only filled when
        // getTelopData's download completes, which begins in onResume.
        flipperView = findViewById(R.id.flipper);

        // A push target is handled only on a fresh creation, not when the activity is recreated
        // from saved state, so a restored activity doesn't open the same target again.
        if (savedInstanceState == null) {
            Intent pushIntent = getIntent();
            if (pushIntent != null && pushIntent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
                checkPushNotification(intent);
            }
        }

        // When the launch came from the special page, the flag makes the next onResume skip the
        // emergency event check once.
        if (getIntent().getBooleanExtra(INTENT_EXTRA_FROM_SPECIFIC, false)) {
            setSpecificOpened();
        }

        View titleView = findViewById(R.id.header_title);
        // Tapping the header title clears the stored emergency event id, runs the emergency check
        // again on a new thread and reselects the current tab so its fragment refreshes.
        titleView.setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View view) {
                clearEmergencyEventId();
                // A new Thread is built on each call because a Java Thread can only be started
                // once.
                MainActivity.this.getEmergencyEventThread().start();
                int currentTab = MainActivity.this.topPager.getCurrentItem();
                MainActivity.this.setSelectFragment(currentTab);
            }
        });
    }

    /**
     * Runs when the activity is already alive and receives a new intent. Unlike onCreate, there is
     * no saved-state check here, so every new intent carrying a target is routed.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
            checkPushNotification(intent);
        }
    }

    /**
     * Passes the intent's target string to tryOpen; callers check first that the extra is present.
     */
    private void checkPushNotification(Intent intent) {
        tryOpen(intent.getStringExtra(INTENT_EXTRA_KEY_TARGET));
    }

    public void tryOpen(String target) {
        if (target != null && !target.isEmpty()) {
            if (target.startsWith("in-app://")) {
                if (target.startsWith("in-app://web/")) {
                    target = target.substring(13);
                    // A page address ending in "area=" gets the stored city code appended, e.g.
                    // with code "12345" stored, "...area=" becomes "...area=12345".
                    if (target.endsWith("area=")) {
                        SharedPreferences preferences = SpAppPref.getPref(this);
                        String code = preferences.getString("PUSH_CITY_CODE", "46201");
                        // These two stored values are treated like the absence of a city and
                        // replaced by the same default code used when nothing is stored.
                        if ("00000".equals(code) || "00001".equals(code)) {
                            code = "46201";
                        }
                        target += code;
                    }

                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", target);
                    startActivity(intent);
                    return;
                }

                if (target.startsWith("in-app://homepage/")) {
                    startHomePage();
                    return;
                }

                if (target.startsWith("in-app://weather/")) {
                    startWeather();
                    return;
                }

                if (target.startsWith("in-app://movie/")) {
                    startMovie();
                    return;
                }

                if (target.startsWith("in-app://photo/")) {
                    startPhoto();
                    return;
                }

                if (target.startsWith("in-app://message/")) {
                    startMessage();
                    return;
                }

                if (target.startsWith("in-app://prize/")) {
                    String id = target.substring(15);

                    if (id.isEmpty()) {
                        startPrize();
                    } else {
                        openSubscriptionFromTelop(id);
                    }

                    return;
                }

                if (target.startsWith("in-app://news/")) {
                    startNews();
                    return;
                }

                if (target.startsWith("in-app://weather_info/")) {
                    startWeatherInfo();
                    return;
                }

                if (target.startsWith("in-app://coupon/")) {
                    startCoupon();
                    return;
                }

                if (target.startsWith("in-app://ticket/")) {
                    startPrizeLottery();
                    return;
                }

                if (target.startsWith("in-app://history/")) {
                    Intent intent = new Intent(this, NotificationHistoryActivity.class);
                    startActivity(intent);
                    return;
                }

                // If the tab pager is ready, the "youtube" tab is selected at once and the flag
                // cleared again. Otherwise the flag stays true, and onWindowFocusChanged opens
                // that tab when it finishes the first layout.
                if (target.startsWith("in-app://home_youtube/")) {
                    isYouTubeLive = true;

                    if (youtubeFragment != null) {
                        isYouTubeLive = false;
                        topPager.setCurrentItem(youtubeTabNo, true);
                        youtubeFragment.selectedFragment();
                    }

                    return;
                }

                if (target.startsWith("in-app://satsumaiyo/")) {
                    Intent intent = new Intent(MainActivity.this, WebSatsumaIyoActivity.class);
                    startActivity(intent);
                    return;
                }
                if (target.startsWith("in-app://tv/")) {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", SpAppURL.TV);
                    startActivity(intent);
                    return;
                }
                if (target.startsWith("in-app://tv_table/")) {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", SpAppURL.TV_TABLE);
                    startActivity(intent);
                    return;
                }
                if (target.startsWith("in-app://rd/")) {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", SpAppURL.RADIO);
                    startActivity(intent);
                    return;
                }
                if (target.startsWith("in-app://rd_table/")) {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", SpAppURL.RADIO_TABLE);
                    startActivity(intent);
                    return;
                }
                if (target.startsWith("in-app://municipality/")) {
                    startCityInfo();
                    return;
                }
                if (target.startsWith("in-app://traffic/")) {
                    startTraffic();
                    return;
                }
                if (target.startsWith("in-app://bouhan/")) {
                    startAnshinMail();
                    return;
                }
                if (target.startsWith("in-app://bousai/")) {
                    startBousai();
                    return;
                }
                if (target.startsWith("in-app://livecamera/")) {
                    startLiveCamera();
                    return;
                }
                if (target.startsWith("in-app://sports/")) {
                    startSports();
                    return;
                }
                if (target.startsWith("in-app://event/")) {
                    startEvent();
                    return;
                }
                if (target.startsWith("in-app://shop/")) {
                    startShop();
                    return;
                }
                if (target.startsWith("in-app://jyutaku/")) {
                    startJyutaku();
                    return;
                }
                if (target.startsWith("in-app://person/")) {
                    startPerson();
                    return;
                }
                if (target.startsWith("in-app://coupon/")) {
                    startCoupon();
                    return;
                }
                if (target.startsWith("in-app://sns/")) {
                    startSNS();
                    return;
                }
                if (target.startsWith("in-app://information")) {
                    String id = target.substring(21);

                    startOshirase(id);
                    return;
                }
                if (target.startsWith("in-app://pedometer/")) {
                    startStep();
                    return;
                }
                if (target.startsWith("in-app://pedometer_campaign/")) {
                    startPedometerCampaign(target.substring(28));
                    return;
                }
                if (target.startsWith("in-app://stamprally/")) {
                    startStamprally();
                }
            } else {
                Uri uri = Uri.parse(target);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
            }
        }
    }

    /**
     * Closes the left menu. With animation, it slides out left over 300 ms while the overlay fades
     * over 500 ms, and the visibility and flag change at once. Without animation, the menu and
     * overlay stay shown for one second and are then hidden, with the flag still true during that
     * second.
     */
    private void closeLeftMenu(Boolean bAnimation) {
        if (bAnimation) {
            TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            slideAnim.setDuration(300);
            slideAnim.setRepeatCount(0);
            slideAnim.setFillAfter(false);
            leftMenuLayout.startAnimation(slideAnim);

            // The overlay fade is longer than the 300 ms slide, so the grey fades out only after
            // the menu has left.
            AlphaAnimation aniAlpha = new AlphaAnimation(1.0f, 0.0f);
            aniAlpha.setDuration(500);
            aniAlpha.setFillAfter(false);
            grayView.startAnimation(aniAlpha);

            // The views are marked GONE right after the animations start, so isLeftVisible is
            // already false while the slide is still playing.
            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);

            isLeftVisible = false;
        } else {
            // The Handler is created on the main thread, so the posted runnable runs there after
            // 1000 ms; it is used when a menu button has just started another screen.
            Handler iHander = new Handler();

            iHander.postDelayed(new Runnable() {
                public void run() {
                    grayView.setVisibility(View.GONE);
                    leftMenuLayout.setVisibility(View.GONE);

                    isLeftVisible = false;
                }

            }, 1000);
        }
    }

    /**
     * Mirror of closeLeftMenu for the right menu: the menu slides out to the right (toX 1.0) and
     * the same immediate or delayed rules apply to isRightVisible.
     */
    private void closeRightMenu(Boolean bAnimation) {
        if (bAnimation) {
            TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            slideAnim.setDuration(300);
            slideAnim.setRepeatCount(0);
            slideAnim.setFillAfter(false);
            rightMenuLayout.startAnimation(slideAnim);

            AlphaAnimation aniAlpha = new AlphaAnimation(1.0f, 0.0f);
            aniAlpha.setDuration(500);
            aniAlpha.setFillAfter(false);
            grayView.startAnimation(aniAlpha);

            grayView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);

            isRightVisible = false;
        } else {
            Handler iHander = new Handler();

            iHander.postDelayed(new Runnable() {
                public void run() {
                    grayView.setVisibility(View.GONE);
                    rightMenuLayout.setVisibility(View.GONE);

                    isRightVisible = false;
                }

            }, 1000);
        }
    }

    /**
     * Mirror of closeLeftMenu for the bottom menu: the menu slides down by its own height (toY
     * 1.0) and isBottomVisible follows the same immediate or delayed rules.
     */
    private void closeBottomMenu(Boolean bAnimation) {
        if (bAnimation) {
            TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            slideAnim.setDuration(300);
            slideAnim.setRepeatCount(0);
            slideAnim.setFillAfter(false);
            bottomMenuLayout.startAnimation(slideAnim);

            AlphaAnimation aniAlpha = new AlphaAnimation(1.0f, 0.0f);
            aniAlpha.setDuration(500);
            aniAlpha.setFillAfter(false);
            grayView.startAnimation(aniAlpha);

            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);

            isBottomVisible = false;
        } else {
            Handler iHander = new Handler();

            iHander.postDelayed(new Runnable() {
                public void run() {
                    grayView.setVisibility(View.GONE);
                    bottomMenuLayout.setVisibility(View.GONE);

                    isBottomVisible = false;
                }

            }, 1000);
        }
    }

    /**
     * Starts the intent but swallows ActivityNotFoundException when no app can handle it. The
     * result is false in both cases, and the callers in this class ignore it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * Each time the screen becomes visible, the daily step upload starts on the thread pool, but
     * only when the step sensor is marked available (default true) and the user has turned it on
     * (default false).
     */
    protected void onStart() {
        super.onStart();

        SharedPreferences pref = SpAppPref.getPref(this);

        boolean isSA = pref.getBoolean("sp.stepsensor.available", true);
        boolean isSUA = pref.getBoolean("sp.stepsensor.user.available", false);

        if (isSA && isSUA) {
            new HttpTaskSendDailyStep(getApplicationContext(), MainActivity.this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Refreshes everything that can change while the user is away: the splash data once per day,
     * the ticker and ads (throttled to ten minutes), the badge count, the required app version,
     * the emergency event check and the current tab's fragment.
     */
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = preferences.edit();

        // The day key uses the device's local date, so the splash server check runs on the first
        // resume of each calendar day and is then skipped until the date changes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = formatter.format(new Date());

        String checkSplashDate = preferences.getString("checkSplashDate", "");
        if (!(nowDate).equals(checkSplashDate)) {
            MySplashUtils.setContext(getApplicationContext());
            MySplashUtils.checkServerData();
            editor.putString("checkSplashDate", nowDate);
            editor.apply();
        }

        getTelopData();
        getOshiraseCount();

        Bundle bundle = new Bundle();
        checkAppVersionUp();
        mFirebaseAnalytics.logEvent("mbc_screen_top", bundle);

        // After a resume that follows opening the special page, the emergency check is skipped
        // once and the flag is cleared, so returning from that page does not open it again right
        // away.
        if (mOpenedSpecific) {
            mOpenedSpecific = false;
        } else {
            getEmergencyEventThread().start();
        }

        // Before onWindowFocusChanged completes the first layout, the fragments may not exist yet,
        // so reselection waits until then.
        if (!isFirstLayout) {
            setSelectFragment(topPager.getCurrentItem());
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes the analytics layout listener that getTelopData attached to the flipper; it is only
     * non-null once a non-empty ticker has been built.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (telopChangeListener != null) {
            flipperView.removeOnLayoutChangeListener(telopChangeListener);
        }
    }

    /**
     * Fetches the version info JSON on the thread pool. A failed fetch, unparsable JSON or a
     * missing or negative required_version shows the network error dialog; otherwise the update
     * dialog appears only when this build's version code is lower than required_version.
     */
    private void checkAppVersionUp() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    result = http.doGet(SpAppURL.VERSION_INFO);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                String stackTrace = "";
                if (s == null) {
                    Log.e(TAG, "App Version Failed");
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(s);
                    // optInt returns -1 when the key is absent or not a number, and that value is
                    // handled as a server error below.
                    int require = obj.optInt("required_version", -1);
                    if (require < 0) {
                        showServerErrorDialog();
                        return;
                    }

                    int current = AppVersion.getVersionCode(getApplication());

                    // A strict comparison: with required 42, a build at version code 41 must
                    // update while 42 or higher continues, e.g. 41 < 42 shows the dialog.
                    if (current < require) {
                        String updateUrl = obj.optString("update_url", "");
                        String title = obj.optString("title", null);
                        String message = obj.optString("message", null);
                        String buttonText = obj.optString("btn_text", null);
                        showUpdateAnnounce(updateUrl, title, message, buttonText);
                    }
                } catch (JSONException e) {
                    stackTrace = e.getStackTrace().toString();
                    Log.e(TAG, stackTrace, e);
                    showServerErrorDialog();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a dialog that can't be cancelled and has a single button. The button opens update_url,
     * when one is given, in an external app and then always finishes this activity, so an outdated
     * build can't stay on the home screen.
     */
    private void showUpdateAnnounce(final String update_url, String title, String message, String btn_text) {
        // optString turns a JSON null into the text "null" rather than the fallback, so both null
        // and "null" fall back to the built-in title, message and button text.
        if (title == null || title.equals("null"))
            title = "アップデートのお知らせ";

        if (message == null || message.equals("null"))
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";

        if (btn_text == null || btn_text.equals("null"))
            btn_text = "OK";

        // No dialog is shown when the activity is already finishing, since it would be attached to
        // a closing window.
        if (isFinishing())
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(btn_text, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (!update_url.equals("")) {
                    Uri uri = Uri.parse(update_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                // finish runs even when the URL is empty or no app can open it, so the only way
                // past the dialog is leaving the screen.
                finish();
            }
        });
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Asks the server how many notices arrived since the user last opened the notices screen and
     * shows the count on the badge. When no tap time is stored (0), the base URL without a date is
     * used.
     */
    private void getOshiraseCount() {
        String url = "";
        long date;
        SharedPreferences sharedPref = SpAppPref.getPref(this);
        date = sharedPref.getLong("TapOshiraseDate", 0);

        if (date == 0)
            url = SpAppURL.OSHIRASE_COUNT;
        else {
            Date tmpDate = new Date(date);
            // The literal "%20" in the pattern puts an encoded space between the date and time
            // parts, so the URL ends in the date, "%20", then the time in HH:mm:ss form.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            String strDate = format.format(tmpDate);
            url = SpAppURL.OSHIRASE_COUNT + strDate;
        }

        final String linkUrl = url;

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    result = http.doGet(linkUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // On a failed request or bad JSON the badge keeps its current state.
                if (result == null) return;

                try {
                    JSONObject j = new JSONObject(result);
                    int count = j.getInt("count");
                    TextView batchView = findViewById(R.id.oshirase_badge);
                    // 0 hides the badge, 1 to 99 show the number, and anything above is capped as
                    // text, e.g. 7 shows "7" and 150 shows "99+".
                    if (count == 0)
                        batchView.setVisibility(View.GONE);
                    else if (count > 99) {
                        batchView.setVisibility(View.VISIBLE);
                        batchView.setText("99+");
                    } else {
                        batchView.setVisibility(View.VISIBLE);
                        batchView.setText(String.valueOf(count));
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the notice ticker and then the three ad slots, each from its own server request. It
     * is throttled: once a ticker has loaded in this activity, a fetch less than ten minutes after
     * the last successful one returns early, which also skips the ad refresh below.
     */
    private void getTelopData() {
        final SharedPreferences telopPref = SpAppPref.getPref(this);
        // Example: last fetch 4 minutes ago means the stored time is after now minus 10 minutes,
        // so the method returns; at 12 minutes ago it refetches. A stored time of 0 always
        // refetches.
        if (hasLoadTelop) {
            long getTelopDate = telopPref.getLong("GetTelopDate", 0);
            if (getTelopDate != 0) {
                Date tmpDate = new Date(getTelopDate);
                Date tmpDateNow = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(tmpDateNow);
                calendar.add(Calendar.MINUTE, -10);
                Date thresholdDate = calendar.getTime();

                if (tmpDate.after(thresholdDate))
                    return;
            }

        }

        // Resets the thumbnail bookkeeping shared with loadThumbImage before a new list arrives;
        // thumbMap is a concurrent map because loadThumbImage writes to it from background
        // threads.
        thumbCount = 0;
        hashCount = 0;
        thumbMap = new ConcurrentHashMap<String, String>();

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    result = http.doGet(SpAppURL.INFO_MESSAGE);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A failed request leaves hasLoadTelop and the stored time unchanged, so the next
                // resume tries again without waiting ten minutes.
                if (result == null) return;

                // The fetch time is recorded before parsing, so even a response that fails to
                // parse holds off refetching for ten minutes.
                hasLoadTelop = true;
                Date gotDate = new Date();
                SharedPreferences.Editor prefEditor = telopPref.edit();
                prefEditor.putLong("GetTelopDate", gotDate.getTime());
                prefEditor.apply();

                try {
                    JSONArray array = new JSONArray(result);

                    telopList = new ArrayList<TelopData>();

                    // Thumbnails are cached as Base64 PNG text in one JSON object keyed by file
                    // name, stored in a separate preferences file; the default text is a parseable
                    // JSON object, so the first run reads no cached images.
                    SharedPreferences thumbPref = getSharedPreferences("ThumbData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor thumbEditor = thumbPref.edit();
                    JSONObject thumbJson = new JSONObject(thumbPref.getString("ThumbJSON", "{\"\":\"\"}"));

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject single = array.getJSONObject(i);
                        TelopData telop = new TelopData();
                        telop.setId(single.getString("info_id"));
                        telop.setMessage(single.getString("message"));
                        telop.setLinkUrl(single.optString("link_url"));
                        telop.setThumbFile(single.optString("thumb_file"));

                        // thumbCount is the number of notices with a non-blank thumbnail, the
                        // target that hashCount must reach before the cache is saved.
                        if (!StringUtils.isEmptyTrm(single.optString("thumb_file")))
                            thumbCount++;

                        telopList.add(telop);
                    }

                    // Old notice views are removed before the new ones are added, so a refetch
                    // replaces the ticker and never appends to it.
                    flipperView.removeAllViews();

                    if (telopList.size() > 0) {
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        for (int i = 0; i < telopList.size(); i++) {
                            LinearLayout homeTelop = (LinearLayout) inflater.inflate(R.layout.home_telop, flipperView, false);
                            ((TextView) homeTelop.findViewById(R.id.homeTelopText)).setText(telopList.get(i).getMessage());

                            String thumbFile = telopList.get(i).getThumbFile();
                            ImageView iv = homeTelop.findViewById(R.id.homeTelopThumb);
                            if (thumbFile != null && !thumbFile.isEmpty()) {
                                // A cache hit is decoded and shown at once without a download, and
                                // it is counted toward hashCount like a finished download.
                                String cachedThumbLoad = thumbJson.optString(thumbFile);

                                if (!cachedThumbLoad.isEmpty()) {
                                    byte[] decodeBytes = Base64.decode(cachedThumbLoad, Base64.DEFAULT);
                                    Bitmap bm = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
                                    iv.setImageBitmap(bm);
                                    thumbMap.put(thumbFile, cachedThumbLoad);
                                    hashCount++;
                                    // The cache is rewritten only when every thumbnail of this
                                    // list is resolved. It is rebuilt from thumbMap, so it then
                                    // holds only the current notices' images, and entries for
                                    // notices no longer listed are dropped.
                                    if (hashCount == thumbCount) {
                                        String jsonStr = new Gson().toJson(thumbMap);
                                        thumbEditor.putString("ThumbJSON", jsonStr);
                                        thumbEditor.apply();
                                    }
                                } else
                                    loadThumbImage(iv, thumbFile);
                            }

                            flipperView.addView(homeTelop);
                            // The tag holds the notice's list index, which the layout listener
                            // below uses to find the notice shown.
                            homeTelop.setTag(i);
                        }


                        // One notice or fewer is shown without flipping; two or more flip
                        // automatically.
                        if (telopList.size() <= 1) {
                            flipperView.setAutoStart(false);
                            flipperView.stopFlipping();
                        } else {
                            flipperView.setAutoStart(true);
                            flipperView.startFlipping();
                        }

                        // The displayed child's index equals its list index because the views were
                        // added in list order; notices without a link ignore taps, and the others
                        // log the tap and go through tryOpen.
                        flipperView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int position = flipperView.getDisplayedChild();
                                String informId = telopList.get(position).getId();
                                String url = telopList.get(position).getLinkUrl();
                                position %= telopList.size();

                                if (url == null || "".equals(url)) return;

                                Bundle bundle = new Bundle();
                                bundle.putString("id", informId);
                                bundle.putString("url", url);
                                mFirebaseAnalytics.logEvent("mbc_telop", bundle);

                                tryOpen(url);
                            }
                        });

                        if (telopChangeListener != null) {
                            flipperView.removeOnLayoutChangeListener(telopChangeListener);
                        }

                        // Each time the flipper re-lays out, for example when it shows another
                        // notice, an analytics select-content event is logged whose content type
                        // is "oshirase_" followed by that notice's id.
                        telopChangeListener = new View.OnLayoutChangeListener() {
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // The placeholder view used for an empty list has no tag, so it
                                // never logs an event.
                                Object tag = flipperView.getCurrentView().getTag();
                                if (tag == null) return;

                                int position = (int) tag;
                                if (telopList.size() > position) {
                                    String informId = telopList.get(position).getId();
                                    String url = telopList.get(position).getLinkUrl();
                                    Bundle bundle = new Bundle();
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "oshirase_"+informId);
                                    bundle.putString("url", url);
                                    bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                                }
                            }
                        };

                        flipperView.addOnLayoutChangeListener(telopChangeListener);
                    } else {
                        // When no notices come back, a three-line blank text keeps the ticker at
                        // its usual height; the padding is in scaled pixels, e.g. at scaledDensity
                        // 3 it is 30 px on the left and 15 px on the right.
                        TextView tv = new TextView(MainActivity.this);
                        tv.setPadding(
                                (int) (10 * metrics.scaledDensity),
                                0,
                                (int) (5 * metrics.scaledDensity),
                                0
                        );
                        tv.setText("\n\n\n");
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        tv.setLines(3);
                        flipperView.addView(tv);
                    }

                    // The flipper's touch input always goes through the gesture detector, so drags
                    // flip notices as handled in onScroll.
                    flipperView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return telopGesture.onTouchEvent(event);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        // The ad request starts right after the ticker request, without waiting for it; the two
        // results are applied independently on the main thread.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Fills the left, right and bottom menu ad slots. For each slot, a house ad with a
        // thumbnail shows that image and hides the banner container; otherwise the image is hidden
        // and a banner is shown, built only the first time for that slot in this activity.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> AdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    result = http.doGet(SpAppURL.AD);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) return;

                try {
                    JSONObject adJSON = new JSONObject(result);
                    // A slot missing from the response gives null here and falls back to the
                    // banner.
                    JSONObject left = adJSON.optJSONObject("left");
                    JSONObject right = adJSON.optJSONObject("right");
                    JSONObject bottom = adJSON.optJSONObject("bottom");

                    ImageView leftView = findViewById(R.id.leftAdImage);
                    ImageView rightView = findViewById(R.id.rightAdImage);
                    ImageView bottomView = findViewById(R.id.bottomAdImage);
                    LinearLayout leftAdmobParent = findViewById(R.id.leftAdmobParent);
                    LinearLayout bottomAdmobParent = findViewById(R.id.bottomAdmobParent);
                    LinearLayout rightAdmobParent = findViewById(R.id.rightAdmobParent);

                    if (left != null) {
                        // getString throws when a key is missing; the exception ends the whole
                        // handler, so later slots in the same response are left as they were.
                        String thumbFile = left.getString("thumb_file");

                        // An empty thumbnail name counts as no house ad for this slot.
                        if ("".equals(thumbFile))
                            leftView.setVisibility(View.GONE);
                        else {
                            // The image download runs on ImageManager's own task; the slot is made
                            // visible before the image arrives.
                            ImageManager imageManager = new ImageManager(leftView);
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbFile);

                            final String adId = left.getString("id");
                            final String linkUrl = left.getString("link_url");

                            // Without a link the click listener is cleared, so an earlier ad's
                            // link can't stay attached to a new image.
                            if (!"".equals(linkUrl)) {
                                leftView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", adId);
                                        bundle.putString("url", linkUrl);
                                        mFirebaseAnalytics.logEvent("mbc_ad_touch", bundle);

                                        tryOpen(linkUrl);
                                        closeLeftMenu(true);
                                    }
                                });
                            } else {
                                leftView.setOnClickListener(null);
                            }

                            leftView.setVisibility(View.VISIBLE);
                            leftAdmobParent.setVisibility(View.GONE);
                        }
                    } else
                        leftView.setVisibility(View.GONE);

                    // The visibility check covers both cases above: no slot data and an empty
                    // thumbnail.
                    if (leftView.getVisibility() == View.GONE) {
                        // A banner already built for this slot is only shown again, not recreated,
                        // so each slot gets at most one banner view per activity.
                        if (hasLeftAdmobLoaded) {
                            leftAdmobParent.setVisibility(View.VISIBLE);
                        } else {
                            leftAdmobParent.setVisibility(View.VISIBLE);

                            // The banner width is the menu frame's current width converted from px
                            // to dp, e.g. 1080 px at density 3.0 gives 360 dp, and the adaptive
                            // banner height follows from it.
                            float frameWidth = findViewById(R.id.leftMain).getWidth();
                            float adWidth = frameWidth / density;

                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) adWidth);

                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit));
                            adView.setAdSize(adSize);

                            leftAdmobParent.addView(adView);

                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            adView.loadAd(adRequest);


                            hasLeftAdmobLoaded = true;
                        }
                    }

                    // Same rules as the left slot, using the right frame's width and the
                    // hasRightAdmobLoaded flag.
                    if (right != null) {
                        String thumbFile = right.getString("thumb_file");

                        if ("".equals(thumbFile))
                            rightView.setVisibility(View.GONE);
                        else {
                            ImageManager imageManager = new ImageManager(rightView);
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbFile);

                            final String adId = right.getString("id");
                            final String linkUrl = right.getString("link_url");

                            if (!"".equals(linkUrl)) {
                                rightView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", adId);
                                        bundle.putString("url", linkUrl);
                                        mFirebaseAnalytics.logEvent("mbc_ad_touch", bundle);

                                        tryOpen(linkUrl);
                                        closeRightMenu(true);
                                    }
                                });
                            } else {
                                rightView.setOnClickListener(null);
                            }

                            rightView.setVisibility(View.VISIBLE);
                            rightAdmobParent.setVisibility(View.GONE);
                        }
                    } else
                        rightView.setVisibility(View.GONE);

                    if (rightView.getVisibility() == View.GONE) {
                        if (hasRightAdmobLoaded) {
                            rightAdmobParent.setVisibility(View.VISIBLE);
                        } else {
                            rightAdmobParent.setVisibility(View.VISIBLE);

                            float frameWidth = findViewById(R.id.rightMain).getWidth();
                            double adwidth = frameWidth / density;

                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) adwidth);

                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit));
                            adView.setAdSize(adSize);

                            rightAdmobParent.addView(adView);

                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            adView.loadAd(adRequest);

                            hasRightAdmobLoaded = true;
                        }
                    }

                    // Same rules as the left slot, using the bottom frame's width and the
                    // hasBottomAdmobLoaded flag.
                    if (bottom != null) {
                        String thumbFile = bottom.getString("thumb_file");

                        if ("".equals(thumbFile))
                            bottomView.setVisibility(View.GONE);
                        else {
                            ImageManager imageManager = new ImageManager(bottomView);
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbFile);

                            final String adId = bottom.getString("id");
                            final String linkUrl = bottom.getString("link_url");

                            if (!"".equals(linkUrl)) {
                                bottomView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", adId);
                                        bundle.putString("url", linkUrl);
                                        mFirebaseAnalytics.logEvent("mbc_ad_touch", bundle);

                                        tryOpen(linkUrl);
                                        closeBottomMenu(true);
                                    }
                                });

                            } else {
                                bottomView.setOnClickListener(null);
                            }

                            bottomView.setVisibility(View.VISIBLE);
                            bottomAdmobParent.setVisibility(View.GONE);
                        }
                    } else
                        bottomView.setVisibility(View.GONE);

                    if (bottomView.getVisibility() == View.GONE) {
                        if (hasBottomAdmobLoaded) {
                            bottomAdmobParent.setVisibility(View.VISIBLE);
                        } else {
                            bottomAdmobParent.setVisibility(View.VISIBLE);

                            float frameWidth = (findViewById(R.id.bottomMain)).getWidth();
                            double adWidth = frameWidth / density;

                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) adWidth);

                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit));
                            adView.setAdSize(adSize);

                            bottomAdmobParent.addView(adView);

                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            adView.loadAd(adRequest);

                            hasBottomAdmobLoaded = true;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        AdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads one ticker thumbnail, shows it in the given view and adds its Base64 PNG to
     * thumbMap. Every finished task, even a failed one, adds one to hashCount, and the task that
     * makes it equal to thumbCount writes the cache; failed images are left out of the map and are
     * downloaded again on the next refresh.
     */
    private void loadThumbImage(final ImageView iv, final String fileName) {
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap image = null;
                try {
                    // The thumbnail URL is the picture base URL followed by the file name from the
                    // notice.
                    URL url = new URL(SpAppURL.INFO_PICTURE + fileName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    InputStream in = (InputStream) url.getContent();
                    image = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // Content that could not be decoded as an image
                if (image == null) {
                    return null;
                }

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The bitmap is re-encoded as PNG, which is lossless, so the quality argument of
                // 100 has no effect; the bytes are then stored as Base64 text.
                image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] iconBytes = byteArrayOutputStream.toByteArray();
                String iconValue = Base64.encodeToString(iconBytes, Base64.DEFAULT);

                // This put runs on the background thread, which is why thumbMap is a
                // ConcurrentHashMap.
                thumbMap.put(fileName, iconValue);
                return image;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // The count rises before the finishing check, so counting stays consistent even
                // when the view is no longer updated.
                hashCount++;

                // When the activity is finishing, neither the image nor the cache is written.
                if (!isFinishing()) {
                    if (result != null)
                        iv.setImageBitmap(result);
                    if (thumbCount == hashCount) {
                        String jsonStr = new Gson().toJson(thumbMap);
                        SharedPreferences thumbPref = getSharedPreferences("ThumbData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor thumbEditor = thumbPref.edit();
                        thumbEditor.putString("ThumbJSON", jsonStr);
                        thumbEditor.apply();
                    }
                }

            }
        };

        // Unlike the other tasks here, this one runs on the default serial executor, so thumbnails
        // download one after another.
        task.execute();

    }

    /**
     * Loads a prize's full definition and opens the application form with it. Every listed key is
     * read with getString, so a single missing key raises JSONException, which is logged, and no
     * screen opens.
     */
    private void openSubscriptionForm(final String prize_id) {
        @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpManager httpManager = new HttpManager();
                String subscriptionStr = null;
                try {
                    subscriptionStr = httpManager.doGet(SpAppURL.PRIZE_GET_PRIZE + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return subscriptionStr;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) return;

                try {
                    JSONObject prize = new JSONObject(result);

                    SubscriptionInfoData subInfo = new SubscriptionInfoData();
                    // The id arrives as a string and is converted to an int for the form data.
                    subInfo.setId(Integer.parseInt(prize.getString("id")));
                    subInfo.setViewtext(prize.getString("viewtext"));
                    subInfo.setLink_label(prize.getString("link_label"));
                    subInfo.setLink_url(prize.getString("link_url"));
                    subInfo.setTitle(prize.getString("title"));
                    subInfo.setUse_address(prize.getString("use_address"));
                    subInfo.setUse_name(prize.getString("use_name"));
                    subInfo.setUse_pic(prize.getString("use_pic"));
                    subInfo.setUse_furigana(prize.getString("use_furigana"));
                    subInfo.setUse_nickname(prize.getString("use_nickname"));
                    subInfo.setUse_age(prize.getString("use_age"));
                    subInfo.setUse_sex(prize.getString("use_sex"));
                    subInfo.setUse_mailaddress(prize.getString("use_mailaddress"));
                    subInfo.setUse_tel(prize.getString("use_tel"));
                    subInfo.setUse_blood(prize.getString("use_blood"));
                    subInfo.setUse_keyword(prize.getString("use_keyword"));
                    subInfo.setUse_present(prize.getString("use_present"));
                    subInfo.setUse_impression(prize.getString("use_impression"));
                    subInfo.setUse_survey(prize.getString("use_survey"));
                    subInfo.setSurvey_title(prize.getString("survey_title"));

                    subInfo.setRequire_address(prize.getString("require_address"));
                    subInfo.setRequire_name(prize.getString("require_name"));
                    subInfo.setRequire_pic(prize.getString("require_pic"));
                    subInfo.setRequire_furigana(prize.getString("require_furigana"));
                    subInfo.setRequire_nickname(prize.getString("require_nickname"));
                    subInfo.setRequire_age(prize.getString("require_age"));
                    subInfo.setRequire_sex(prize.getString("require_sex"));
                    subInfo.setRequire_mailaddress(prize.getString("require_mailaddress"));
                    subInfo.setRequire_tel(prize.getString("require_tel"));
                    subInfo.setRequire_blood(prize.getString("require_blood"));
                    subInfo.setRequire_keyword(prize.getString("require_keyword"));
                    subInfo.setRequire_present(prize.getString("require_present"));
                    subInfo.setRequire_impression(prize.getString("require_impression"));
                    subInfo.setRequire_survey(prize.getString("require_survey"));

                    subInfo.setPresent_name(prize.getString("present_name"));

                    List<SubscriptionPresentData> lstSubscriptionPresentData = new ArrayList<SubscriptionPresentData>();
                    // The present list is sent as a string holding a JSON array, or as the text
                    // "null" when there is none, in which case the list stays empty.
                    if (!"null".equals(prize.getString("present")))
                        {
                            JSONArray present = new JSONArray(prize.getString("present"));
                            for (int i = 0; i < present.length(); i++) {
                                JSONObject single = present.getJSONObject(i);
                                SubscriptionPresentData subPre = new SubscriptionPresentData();
                                subPre.setPresentNo(single.getString("present_no"));
                                subPre.setPresentName(single.getString("present_name"));
                                lstSubscriptionPresentData.add(subPre);
                            }
                        }

                    subInfo.setImpression_title(prize.getString("impression_title"));
                    subInfo.setPresent(lstSubscriptionPresentData);
                    List<SubscriptionSurveyData> lstSubscriptionSurveyData = new ArrayList<SubscriptionSurveyData>();
                    // The survey list uses the same convention: a JSON array inside a string, or
                    // "null" for an empty list.
                    if (!"null".equals(prize.getString("survey"))) {
                        JSONArray survey = new JSONArray(prize.getString("survey"));
                        for (int i = 0; i < survey.length(); i++) {
                            JSONObject single = survey.getJSONObject(i);
                            SubscriptionSurveyData subSur = new SubscriptionSurveyData();
                            subSur.setSurvey_no(single.getString("survey_no"));
                            subSur.setSurvey_name(single.getString("survey_name"));
                            subSur.setSurvey_type(single.getString("survey_type"));
                            lstSubscriptionSurveyData.add(subSur);
                        }
                    }

                    subInfo.setSurvey(lstSubscriptionSurveyData);

                    subInfo.setSurvey2(prize.getString("survey2"));
                    subInfo.setSurvey3(prize.getString("survey3"));
                    subInfo.setSurvey4(prize.getString("survey4"));
                    subInfo.setSurvey5(prize.getString("survey5"));
                    subInfo.setSurvey6(prize.getString("survey6"));
                    subInfo.setSurvey7(prize.getString("survey7"));
                    subInfo.setSurvey8(prize.getString("survey8"));
                    subInfo.setSurvey9(prize.getString("survey9"));
                    subInfo.setSurvey10(prize.getString("survey10"));

                    subInfo.setUse_koukoku(prize.getString("use_koukoku"));
                    subInfo.setKoukoku_timing(prize.getString("koukoku_timing"));
                    subInfo.setLink_label(prize.getString("link_label"));
                    subInfo.setLink_url(prize.getString("link_url"));
                    subInfo.setTop_img(prize.getString("app_img_filename1"));
                    subInfo.setUse_free_text(prize.getString("use_free_text"));
                    subInfo.setFree_text(prize.getString("free_text"));

                    Intent intent = new Intent(MainActivity.this, SubscriptionActivity.class);
                    intent.putExtra("data", subInfo);
                    startActivity(intent);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pre-checks a prize for this user before showing anything, and reports a failed request with
     * the network error dialog. The checks run in order, has_sent, status, hook_url, then the
     * ad-page setting, and the first one that applies decides where the user goes; only when none
     * applies does openSubscriptionForm load the form.
     */
    public void openSubscriptionFromTelop(final String prize_id) {
        SharedPreferences preferences = SpAppPref.getPref(this);
        final String uuid = preferences.getString("USER_ID", "");

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    // The prize id and the stored user id go into the query string as they are; an
                    // empty user id still sends "uuid=" with no value.
                    result = http.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prize_id + "&uuid=" + uuid);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject prize = new JSONObject(result);

                    // The already-applied check comes before the status check, so a user who has
                    // applied sees that message even when the status is "0".
                    if ("1".equals(prize.optString("has_sent", "0"))) {
                        showMessageDialog("既に応募済みです");
                        return;
                    }

                    // A missing status counts as "0" and shows the retrieval-failure message.
                    if ("0".equals(prize.optString("status", "0"))) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    String hookUrl = prize.optString("hook_url", "");
                    int pageFlg = prize.optInt("page_flg", 0);

                    // A hook URL overrides the form: page_flg 2 opens it in an in-app web view,
                    // and any other value sends it to an external app.
                    if (!hookUrl.equals("")) {
                        if (pageFlg == 2) {
                            Intent intent = new Intent(MainActivity.this, WebAllAllowActivity.class);
                            intent.putExtra("url", hookUrl);
                            startActivity(intent);
                        } else {
                            Uri uri = Uri.parse(hookUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);
                        }

                        return;
                    }

                    String useKoukoku = prize.optString("use_koukoku", "");
                    String koukokuTiming = prize.optString("koukoku_timing", "");

                    // Only when both values are "1" does the user see the prize's ad page in the
                    // list screen instead of the form.
                    if ("1".equals(useKoukoku) && "1".equals(koukokuTiming)) {
                        Intent intent = new Intent(MainActivity.this, SubscriptionListActivity.class);
                        intent.putExtra("url", SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=" + prize_id);
                        startActivity(intent);
                        return;
                    }

                    openSubscriptionForm(prize_id);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a plain message with an OK button that only closes the dialog.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Pressing the hardware menu key is reported as handled and goes no further; every other key
     * event keeps its normal dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_MENU))
            return true;
        else
            return super.dispatchKeyEvent(event);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the generic network error with an OK button; nothing is shown when the activity is
     * finishing.
     */
    private void showServerErrorDialog() {
        if (isFinishing()) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage(R.string.alert_message_network_error);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Opens the notification history screen in its "info" tab mode.
     */
    void startOshirase() {
        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        intent.putExtra("tab_mode", "info");
        startActivity(intent);
    }

    /**
     * An empty id falls back to the plain notices tab; otherwise the screen opens in detail mode
     * for that notice id.
     */
    void startOshirase(String id) {
        if (id.isEmpty()) {
            startOshirase();
            return;
        }

        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        intent.putExtra("tab_mode", "info_detail");
        intent.putExtra("oshirase_id", id);
        startActivity(intent);
    }

    /**
     * The movie and photo entries share one screen; photo_flag false selects movies and true
     * selects photos.
     */
    void startMovie() {
        Intent intent = new Intent(MainActivity.this, MovieActivity.class);
        intent.putExtra("photo_flag", false);
        startActivity(intent);
    }

    void startPhoto() {
        Intent intent = new Intent(MainActivity.this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        startActivity(intent);
    }

    void startMessage() {
        Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        startActivity(intent);
    }

    void startPrize() {
        Intent intent = new Intent(MainActivity.this, SubscriptionListActivity.class);
        startActivity(intent);
    }

    void startNews() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.NEWS);
        startActivity(intent);
    }

    /**
     * Builds the weather detail URL from the stored city code with a trailing slash, e.g. code
     * "12345" gives the detail base URL followed by "12345/"; the two placeholder codes are
     * replaced by the default code, as in tryOpen.
     */
    void startWeatherInfo() {
        SharedPreferences preferences = SpAppPref.getPref(this);
        String code = preferences.getString("PUSH_CITY_CODE", "46201");
        if ("00000".equals(code) || "00001".equals(code)) {
            code = "46201";
        }
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + code + "/");
        startActivity(intent);
    }

    /**
     * Uses the same city code rules as startWeatherInfo but appends the code to the info URL
     * without a trailing slash.
     */
    void startCityInfo() {
        SharedPreferences preferences = SpAppPref.getPref(this);
        String code = preferences.getString("PUSH_CITY_CODE", "46201");
        if ("00000".equals(code) || "00001".equals(code)) {
            code = "46201";
        }
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.INFO + code);
        startActivity(intent);
    }

    void startTraffic() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.TRAFFIC);
        startActivity(intent);
    }

    void startAnshinMail() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.ANSHIN_MAIL);
        startActivity(intent);
    }

    void startBousai() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.BOUSAI);
        startActivity(intent);
    }

    void startLiveCamera() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.CAMERA);
        startActivity(intent);
    }

    void startSports() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.SPORTS);
        startActivity(intent);
    }

    void startEvent() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.EVENT);
        startActivity(intent);
    }

    void startShop() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.SHOP);
        startActivity(intent);
    }

    void startJyutaku() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.JYUTAKU);
        startActivity(intent);
    }

    /**
     * Unlike most start methods, this one opens its URL in an external app via ACTION_VIEW rather
     * than in an in-app web view.
     */
    void startYamakataya() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(SpAppURL.YAMAKATAYA);
        intent.setData(content_url);
        startActivity(intent);
    }

    void startWeather() {
        SharedPreferences preferences = SpAppPref.getPref(this);
        String code = preferences.getString("PUSH_CITY_CODE", "46201");
        if ("00000".equals(code) || "00001".equals(code)) {
            code = "46201";
        }
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.WEATHER_TOP + code);
        startActivity(intent);
    }

    /**
     * The lottery list URL ends with the stored user id, read from preferences on each call.
     */
    void startPrizeLottery() {
        SharedPreferences preferences = SpAppPref.getPref(this);
        String uuid = preferences.getString("USER_ID", "");
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.PRIZE_LOTTERY_LIST + uuid);
        startActivity(intent);
    }

    void startPerson() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.PERSON);
        startActivity(intent);
    }

    /**
     * Uses the user id snapshot taken in onCreate, so a USER_ID stored later is only picked up
     * after this activity is recreated.
     */
    void startCoupon() {
        Intent intent = new Intent(MainActivity.this, WebCouponActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_NEW_PAGE1 + mUserId);
        startActivity(intent);
    }

    void startSNS() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.SNS);
        startActivity(intent);
    }

    void startHomePage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.HOMEPAGE);
        startActivity(intent);
    }

    /**
     * Opens the step page with the current user id as the uuid query value, read fresh from
     * preferences.
     */
    void startStep() {
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        Intent intent = new Intent(MainActivity.this, WebHosuuActivity.class);
        intent.putExtra("url", SpAppURL.URL_STEP_PAGE + "?uuid=" + uuid);
        startActivity(intent);
    }

    /**
     * An empty id opens the campaign list; otherwise the detail page opens for that id, and both
     * URLs carry the user's uuid.
     */
    void startPedometerCampaign(String tagUrl) {
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String url;
        if (tagUrl.isEmpty()) {
            url = SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE + "?uuid=" + uuid;
        } else {
            url = SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE + "?id=" + tagUrl + "&uuid=" + uuid;
        }

        Intent intent = new Intent(MainActivity.this, WebHosuuActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startStamprally() {
        Intent intent = new Intent(MainActivity.this, WebStamprallyActivity.class);
        intent.putExtra("url", SpAppURL.URL_STAMPRALLY_TOP);
        startActivity(intent);
    }

    /**
     * Builds a new unstarted thread around EmergencyEventSwitch, whose callbacks are posted
     * through a Handler created on the calling thread. Callers must call start() on the result.
     * onOpen opens the special page and sets mOpenedSpecific so the next onResume does not run the
     * check again; onThrough does nothing here.
     */
    private Thread getEmergencyEventThread() {
        return new Thread(new EmergencyEventSwitch(new Handler()) {
            @Override
            protected void onOpen(String url) {
                Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                intent.putExtra("url", url);
                MainActivity.this.setSpecificOpened();
                MainActivity.this.startActivity(intent);
            }

            @Override
            protected void onThrough(Integer id, String url) {
                // Not Impl.
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(MainActivity.this);
            }
        });
    }

    /**
     * Consumed and cleared by the next onResume, which then skips exactly one emergency check.
     */
    void setSpecificOpened() {
        mOpenedSpecific = true;
    }

    /**
     * As a static nested class, it holds no reference to the activity; it reports through its
     * listener whether the coupon behavior check returned true.
     */
    static class CouponBehaviorTask extends AsyncTask<Void, Void, String> {

        private CouponBehaviorTask.Listener listener;

        CouponBehaviorTask(CouponBehaviorTask.Listener l) {
            listener = l;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpManager http = new HttpManager();
            String result = null;
            try {
                result = http.doGet(SpAppURL.COUPON_CHECK_EXIST);
            } catch (IOException e) {
                // A failed request cancels the task, which makes the framework call onCancelled
                // instead of onPostExecute, so the listener hears of the error only once.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s == null) {
                listener.onServerError();
                return;
            }

            try {
                JSONObject obj = new JSONObject(s);
                // A missing or non-boolean result counts as false.
                boolean result = obj.optBoolean("result", false);
                listener.onDone(result);
            } catch (JSONException e) {
                listener.onServerError();
            }
        }

        /**
         * Reached after the IOException above or any other cancel; it reports a server error.
         */
        @Override
        protected void onCancelled() {
            listener.onServerError();
            super.onCancelled();
        }

        interface Listener {
            void onDone(boolean hasBehavior);

            void onServerError();
        }
    }

    /**
     * The fullscreen container is the video_parent_frame view found in onCreate; the same view is
     * also handed to the "youtube" fragment.
     */
    @Override
    public FrameLayout getFullscreenContainer() {
        return fullScreenContainer;
    }

    /**
     * Entering or leaving fullscreen only toggles the container's visibility; the fragment places
     * its content in the container itself.
     */
    @Override
    public void onEnterFullscreen() {
        fullScreenContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExitFullscreen() {
        fullScreenContainer.setVisibility(View.GONE);
    }

    // グローバル変数
    // ログ出力用
    private final boolean DEBUG = false;
    /**
     * Log tag used by every error log in this class.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    private FrameLayout fullScreenContainer;
    /**
     * Set by setSpecificOpened and cleared by the next onResume.
     */
    private boolean mOpenedSpecific;

    /**
     * Intent extra keys read in onCreate and onNewIntent: the special-page marker, the push target
     * string and the request to open the "youtube" tab.
     */
    static final String INTENT_EXTRA_FROM_SPECIFIC = "from_specific";
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE = "is_youtube_live";

    // 再読み込みダイアログ表示フラグ
    private boolean isRetryDialogDisp = false;

    // アプリ起動後がどうか
    private boolean isLaunchedApp = false;

    /**
     * Set from the launch intent or by tryOpen, and consumed and reset to false once the "youtube"
     * tab has been opened.
     */
    Boolean isYouTubeLive = false;
    Boolean isLeftVisible = false;
    Boolean isRightVisible = false;
    Boolean isBottomVisible = false;
    /**
     * Stays true until onWindowFocusChanged has mapped the tabs and made the first selection;
     * while true, page-change and onResume reselection are skipped.
     */
    Boolean isFirstLayout = true;
    /**
     * Becomes true after the first successful ticker fetch; only then does the ten-minute throttle
     * in getTelopData apply.
     */
    Boolean hasLoadTelop = false;

    // タブ
    TopViewPager topPager;
    TopPageAdapter topPageAdapter;
    TabLayout tabLayout;

    // WEBビューのタブ番号
    int webViewTabNo1;
    /**
     * The four web tab indices are filled in onWindowFocusChanged from the "url1" to "url4" tab
     * classes and are used by setWeFragmentTabName; an index for a class that isn't present stays
     * 0.
     */
    int webViewTabNo2;
    int webViewTabNo3;
    int webViewTabNo4;

    // Youtubeのタブ番号
    int youtubeTabNo;
    /**
     * The tab index and fragment of the "youtube" tab; setSelectFragment calls stopMovie on this
     * fragment whenever another tab is selected.
     */
    TopYouTubeFlagment youtubeFragment;

    // 画面の横幅と縦幅、移動距離を保持する
    int dispSizeX;
    int dispSizeY;
    /**
     * 15 % of the display height in pixels, computed in onCreate.
     */
    int doMoveDistanceY;

    // インスタンス変数
    ViewFlipper flipperView;
    LinearLayout leftMenuLayout;
    LinearLayout rightMenuLayout;
    LinearLayout bottomMenuLayout;
    View grayView;
    /**
     * The tab last raised by setSelectFragment, whose top margin is restored when another tab is
     * selected.
     */
    TabLayout.Tab selectedTab;

    // ユーザID
    String mUserId;

    float density;
    DisplayMetrics metrics;

    Animation.AnimationListener telopListener;

    GestureDetector telopGesture;
    /**
     * True from the start of a swipe's outgoing animation until its end; onScroll ignores drags
     * while it is set.
     */
    private boolean isTelopSliding;

    View.OnLayoutChangeListener telopChangeListener;

    String radikoPackageName;

    /**
     * thumbCount counts the thumbnails expected for the current ticker list and hashCount those
     * resolved from the cache or a download; getTelopData resets both, and the cache is saved when
     * they match.
     */
    private int thumbCount;
    private int hashCount;
    /**
     * Maps each thumbnail file name to its Base64 PNG; it becomes the new ThumbJSON once every
     * thumbnail is resolved.
     */
    private Map<String, String> thumbMap;

    private boolean isDispTelopFirst = true;

    /**
     * One flag per ad slot, so a banner view is added to that slot at most once for the activity's
     * lifetime.
     */
    private boolean hasLeftAdmobLoaded = false;
    private boolean hasBottomAdmobLoaded = false;
    private boolean hasRightAdmobLoaded = false;

    // テロップ配列
    List<TelopData> telopList;

    /**
     * Makes the given tab current, raises its custom tab view by shrinking its top margin, stops
     * the movie in the "youtube" fragment when another tab is chosen, and calls selectedFragment
     * on the page's fragment if it exists. It expects onWindowFocusChanged to have already found
     * the "youtube" fragment.
     */
    private void setSelectFragment(int position) {

        AppModel model = ((CustomApplication)this.getApplicationContext()).getModel();

        List<String> tabClassList = model.getTabClassList();
        String tabClass = tabClassList.get(position);

        topPager.setCurrentItem(position, true);
        // Only the new tab's view is marked selected here; the visual lift comes from the margin
        // change below.
        tabLayout.getTabAt(position).getCustomView().setSelected(true);

        // The previously raised tab gets its 10 dp top margin back and the new one drops to 2 dp,
        // e.g. at density 3 that is 30 px against 6 px, so the chosen tab sits 8 dp higher.
        if (selectedTab != null){
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams)selectedTab.getCustomView().getLayoutParams();
            params.setMargins(0, dp2px(10.0f,this), 0, 0);
            selectedTab.getCustomView().setLayoutParams(params);
        }

        // The tag is built for the chosen position before the fragment lookup, so the
        // type-specific branches below find that page's fragment.
        String fragmentTag = makeFragmentName(topPageAdapter, topPager.getId(), position);
        selectedTab = tabLayout.getTabAt(position);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)selectedTab.getCustomView().getLayoutParams();
        params.setMargins(0, dp2px(2.0f,this), 0, 0);
        tabLayout.getTabAt(position).getCustomView().setLayoutParams(params);

        // Any tab other than "youtube" stops the movie, including reselection of a non-video tab.
        if ("youtube".equals(tabClass)) {

        } else {
            youtubeFragment.stopMovie();
        }
        if ("top".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopMainFragment childFragment
                    = (TopMainFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        } else if ("weather".equals(tabClass) ) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopWeatherFragment childFragment
                    = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("news".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopNewsFragment childFragment
                    = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("noa".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopNoaFragment childFragment
                    = (TopNoaFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("youtube".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopYouTubeFlagment childFragment
                    = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            // Selecting the "youtube" tab also refreshes the stored fragment and gives it the
            // fullscreen frame again, in case the pager replaced the fragment instance.
            if (childFragment != null) {
                childFragment.selectedFragment();
                youtubeFragment = childFragment;
                youtubeFragment.mFrameLayout = findViewById(R.id.video_parent_frame);
            }
        } else if ("url1".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopWebFragment childFragment
                    = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("url2".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopWebFragment childFragment
                    = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("url3".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopWebFragment childFragment
                    = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }  else if ("url4".equals(tabClass)) {
            // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
            TopWebFragment childFragment
                    = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) childFragment.selectedFragment();
        }
    }

    /**
     * Builds the tag under which the pager's fragments are looked up: "android:switcher:", the
     * pager's view id, a colon and the adapter's item id, e.g. item id 3 gives
     * "android:switcher:<pager id>:3".
     */
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        long id = adapter.getItemId(index);
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Renames one of the four web tabs: no 1 to 4 picks webViewTabNo1 to webViewTabNo4, and any
     * other number is ignored.
     */
    public void setWeFragmentTabName(int no, String tabNaame) {

        if (no == 1) {
            tabLayout.getTabAt(webViewTabNo1).setText(tabNaame);
        } else if (no == 2) {
            tabLayout.getTabAt(webViewTabNo2).setText(tabNaame);
        } else if (no == 3) {
            tabLayout.getTabAt(webViewTabNo3).setText(tabNaame);
        } else if (no == 4) {
            tabLayout.getTabAt(webViewTabNo4).setText(tabNaame);
        }
    }

    /**
     * Does the first tab setup once, on the first focus change after creation, when the pager's
     * fragments exist. It records the tab indices, binds the "youtube" fragment, then selects
     * either the "youtube" tab (when asked by the launch intent or tryOpen) or tab 0, and finally
     * clears isFirstLayout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFirstLayout) {

            AppModel model = ((CustomApplication)this.getApplicationContext()).getModel();

            // タブクラスのリストを取得
            List<String> tabClassList = model.getTabClassList();

            // Walks every tab class once; only "youtube" and "url1" to "url4" are recorded, and
            // other classes need no index.
            int count = tabClassList.size();
            for (int i = 0; i < count; i++) {

                String tabClass =tabClassList.get(i);
                if ("youtube".equals(tabClass)) {

                    youtubeTabNo = i;

                    try {
                        // STEP: 1.フラグメントを取得して、FragmentManager経由でメソッドを呼び出す
                        String fragmentTag = makeFragmentName(topPageAdapter, topPager.getId(), i);
                        youtubeFragment
                                = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (youtubeFragment == null) {
                            // A missing fragment is turned into the same exception as a wrong
                            // fragment type, so both end in the single reload path below.
                            throw new ClassCastException("findFragmentByTag is null");
                        }
                        youtubeFragment.mFrameLayout = findViewById(R.id.video_parent_frame);
                    } catch (ClassCastException e) {
                        // The reload dialog appears at most once; later focus changes just return,
                        // still with isFirstLayout true.
                        if (isRetryDialogDisp) {
                            return;
                        }
                        isRetryDialogDisp = true;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle("");
                        alertDialog.setMessage("画面を再読み込みします");
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts a new MainActivity and finishes this one, so the tab
                                // setup is retried from scratch.
                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }
                        });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();
                        return;
                    }
                } else if ("url1".equals(tabClass)) {
                    webViewTabNo1 = i;
                } else if ("url2".equals(tabClass)) {
                    webViewTabNo2 = i;
                } else if ("url3".equals(tabClass)) {
                    webViewTabNo3 = i;
                } else if ("url4".equals(tabClass)) {
                    webViewTabNo4 = i;
                }
            }

            // A pending "youtube" request takes precedence over the default first tab and is
            // consumed here.
            if (isYouTubeLive) {
                isYouTubeLive = false;
                setSelectFragment(youtubeTabNo);
                tabLayout.getTabAt(youtubeTabNo).getCustomView().setSelected(true);
            } else {
                topPager.setCurrentItem(0, true);
                tabLayout.getTabAt(0).getCustomView().setSelected(true);
                setSelectFragment(0);
            }

            // Cleared only after a full successful pass, so the early returns above leave
            // page-change and onResume reselection disabled.
            isFirstLayout = false;
        }
    }

}
