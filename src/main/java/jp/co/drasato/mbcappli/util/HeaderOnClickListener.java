package jp.co.drasato.mbcappli.util;

import android.content.SharedPreferences;
import android.view.View;

import jp.co.drasato.mbcappli.main.SpAppPref;

/**
 * ヘッダー(タイトル)タップ用のリスナー.
 * Subclasses implement onClick and call clearEmergencyEventId() before returning to the top
 * screen, so that the emergency page is shown again there.
 */
public abstract class HeaderOnClickListener implements View.OnClickListener {

    private final SharedPreferences mPref;

    public HeaderOnClickListener(SharedPreferences pref) {
        mPref = pref;
    }

    /**
     * 記憶している緊急イベントを消す.
     */
    protected void clearEmergencyEventId() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID);
        editor.remove(SpAppPref.SP_KEY_NEXT_EMERGENCY_EVENT_DATE);
        editor.apply();
    }
}
