/*
 * Extends WebViewActivity with a back control and a header that resets navigation to the first
 * page. onCreate keeps the "url" extra as the reset target and the "is_youtube_live" flag, which
 * onClose forwards to the next screen. The back button and onKeyBackDefault both call onClose. It
 * goes to MainActivity when first setup is done and to SettingsFirstActivity otherwise. Tapping
 * the header reloads the first URL and registers a one-time page-end handler that clears history.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebSpecialActivity extends WebViewActivity {
    private String mFirstUrl;
    Boolean isYouTubeLive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mFirstUrl = intent.getStringExtra("url"); // ヘッダーをクリックしたときに戻るURL
            isYouTubeLive = intent.getBooleanExtra("is_youtube_live", false);
        }
        FrameLayout contentFrame = findViewById(R.id.contents_frame);
        getLayoutInflater().inflate(R.layout.inc_parts_back, contentFrame);
        findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });
        findViewById(R.id.header_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerEvent(getOnClickHeaderEvent());
            }
        });
    }

    @Override
    boolean onKeyBackDefault(KeyEvent event) {
        onClose();
        return true;
    }

    @Override
    void onClose() {
        Intent intent;
        String hasFirstSetting = SpAppPref.getPref(this).getString("HAS_FIRST_SETTING", "");
        // "1" marks finished first setup; a missing key gives "", which sends the user to the
        // setup screen.
        if (hasFirstSetting.equals("1")) {
            intent = new Intent(this, MainActivity.class); // 通常通りホームに戻る
            intent.putExtra("from_specific", true);
        } else {
            intent = new Intent(this, SettingsFirstActivity.class); // 初期設定画面へ戻る
        }
        intent.putExtra("is_youtube_live", isYouTubeLive);
        // NO_ANIMATION suppresses the transition animation of the next screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish(); // このアクティビティを削除
    }

    EventHandler getOnClickHeaderEvent() {
        return new EventHandler() {
            @Override
            public void onTrigger(WebView view) {
                view.loadUrl(getmFirstUrl());
                // History is cleared only after the reload finishes, so the first page becomes the
                // sole entry and back cannot return to earlier pages.
                setmOneTimePageEndHandler(getOnPageEndEvent());
            }
        };
    }

    static EventHandler getOnPageEndEvent() {
        return new EventHandler() {
            @Override
            public void onTrigger(WebView view) {
                view.clearHistory();
            }
        };
    }

    String getmFirstUrl() {
        return mFirstUrl;
    }
}
