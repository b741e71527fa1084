/*
 * Version-up screen that only runs RnbBaseActivity's onCreate and sets no layout.
 */
package jp.co.drasato.mbcappli.main;

import android.os.Bundle;

/**
 * バージョンアップ画面。
 *
 */
public class SettingVersionUpActivity extends RnbBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
