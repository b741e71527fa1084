/*
 * Callbacks for entering and leaving fullscreen, plus the container to use.
 */
package jp.co.drasato.mbcappli.fragment;

import android.widget.FrameLayout;

public interface FullscreenHost {
    void onEnterFullscreen();
    void onExitFullscreen();
    FrameLayout getFullscreenContainer();
}
