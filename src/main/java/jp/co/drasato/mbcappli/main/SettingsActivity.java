/*
 * Settings menu screen. In onCreate it inflates the layout and attaches a click listener to each
 * menu item. Most items log a Firebase Analytics event and then open another screen. The pedometer
 * and ticket items first read USER_ID from SharedPreferences and add it to the URL passed to the
 * web view. The header title and the return-top button both call clearEmergencyEventId and go back
 * to MainActivity.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.drasato.mbcappli.util.AppVersion;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;

/**
 * 設定タブ
 *
 */
public class SettingsActivity extends RnbBaseActivity {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the listeners below, because they use it for logging.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Must come before setContentView; Android throws an AndroidRuntimeException if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Goes through RnbBaseActivity.setContentView, so the edge padding is applied here too.
        setContentView(R.layout.activity_settings_top);

        //戻るボタン
        ImageView btnHeaderBack = findViewById(R.id.btnHeaderBack);
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {

            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //通知設定への遷移
        FrameLayout pushBtn = findViewById(R.id.pushBtn);
        pushBtn.setOnClickListener(new View.OnClickListener() {
            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_setting_push", new Bundle());

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        SettingsPushActivity.class);
                startActivity(intent);
            }
        });

        //トップへ遷移する
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {

            @Override
            public void onClick(View v) {
                // clearEmergencyEventId comes from HeaderOnClickListener, which was built with
                // this screen's preferences.
                clearEmergencyEventId();
                Intent intent = new Intent(
                        SettingsActivity.this,
                        MainActivity.class
                );
                // Unlike returnTopBtn, this intent sets no flags, so MainActivity starts according
                // to its declared launch mode.
                startActivity(intent);
                finish();
            }
        });

        //利用者設定に遷移
        FrameLayout privateBtn = findViewById(R.id.privateBtn);
        privateBtn.setOnClickListener(new View.OnClickListener() {
            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_setting_user", new Bundle());

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        SettingsPrivateActivity.class);
                startActivity(intent);
            }
        });

        //健康データ設定に遷移
        FrameLayout hosuukeiBtn = findViewById(R.id.hosuukeiBtn);
        hosuukeiBtn.setOnClickListener(new View.OnClickListener() {
            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_setting_pedometer", new Bundle());

                SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
                // An empty user ID still produces a URL ending in "?uuid=".
                String userId = pref.getString("USER_ID", "");

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        WebHosuuActivity.class);
                intent.putExtra("url", SpAppURL.URL_STEP_PAGE + "?uuid=" + userId);
                startActivity(intent);
            }
        });

        //通知履歴に遷移
        FrameLayout historyBtn = findViewById(R.id.historyBtn);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_setting_history", new Bundle());

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        NotificationHistoryActivity.class);
                startActivity(intent);
            }
        });

        //チケットに遷移
        FrameLayout ticketBtn = findViewById(R.id.ticketBtn);
        ticketBtn.setOnClickListener(new View.OnClickListener() {
            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_ticket", new Bundle());

                SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
                String userId = pref.getString("USER_ID", "");

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        WebViewActivity.class);
                // The user ID is appended directly to PRIZE_LOTTERY_LIST with no separator, so
                // that constant has to end where an ID can follow.
                intent.putExtra("url", SpAppURL.PRIZE_LOTTERY_LIST + userId);
                startActivity(intent);
            }
        });

        //利用規約
        FrameLayout policyBtn = findViewById(R.id.policyBtn);
        policyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("mbc_setting_terms", new Bundle());

                Intent intent =  new Intent(
                        SettingsActivity.this,
                        WebViewActivity.class);
                intent.putExtra("url", SpAppURL.TERMS_OF_USE);
                startActivity(intent);
            }
        });

        //バージョン情報
        TextView version_no = findViewById(R.id.version_no);
        // Shows the app's version name as given by AppVersion for this application.
        version_no.setText(AppVersion.getVersionName(getApplication()));

        //トップへ戻るボタン
        FrameLayout returnTopBtnBtn = findViewById(R.id.returnTopBtn);
        returnTopBtnBtn.setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {

            @Override
            public void onClick(View v) {
                clearEmergencyEventId();
                Intent intent = new Intent(
                        SettingsActivity.this,
                        MainActivity.class);
                // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity in the task is kept: the
                // activities above it are removed and it receives the intent through onNewIntent
                // instead of being recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
