package jp.co.drasato.mbcappli.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 全画面(横向き)動画の表示先 (layout XML から使う).
 * The YouTube fragment adds its fullscreen view here and shows/hides this frame.
 */
public class LandscapeFrameLayout extends FrameLayout {

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
