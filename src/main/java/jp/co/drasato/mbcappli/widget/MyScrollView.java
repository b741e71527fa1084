/*
 * Adds nothing to ScrollView beyond the two-argument constructor that layout inflation uses.
 */
package jp.co.drasato.mbcappli.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * トップ画面のフラグメント用スクロールビュー (layout XML から使う).
 */
public class MyScrollView extends ScrollView {

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
