/*
 * Base for fragment-hosting screens: it applies the same edge padding after setContentView and the
 * same FcmTokenChecker call in onCreate as RnbBaseActivity, but runs no live-stream check on
 * resume.
 */
package jp.co.drasato.mbcappli.main;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.drasato.mbcappli.util.ViewUtils;

/**
 * 共通アクティビティ（Fragmentあり）
 *
 */
public class RnbBaseFragmentActivity extends FragmentActivity {

    static final String TAG = "RnbBaseFragmentActivity";

    /* (非 Javadoc)
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        ViewUtils.setEdgePaddingFor35(this);
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FcmTokenChecker.checkToken(this);
    }
}
