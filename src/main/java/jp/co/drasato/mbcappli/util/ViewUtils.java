/*
 * Applies edge-to-edge adjustments on Android 15 and later. setEdgePaddingFor35 finds the activity
 * view with id main and turns off enforced navigation-bar contrast. It then paints that view with
 * a vertical gradient chosen by night mode and pads it by the system bar and keyboard insets so
 * content stays clear of them. On older versions, or when the layout has no main view, nothing
 * changes.
 */
package jp.co.drasato.mbcappli.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import jp.co.drasato.mbcappli.R;

public class ViewUtils {

    /**
     * Android15以降のEdge2Edge対応
     * @param activity 対象のアクティビティ
     */
    public static void setEdgePaddingFor35(Activity activity){
        // Edge-to-Edge対応
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            // 以下のIDのViewを特定（activityで使用している上位ViewのIDと合わせる）
            final View mainView = activity.findViewById(R.id.main);

            if(mainView!=null) {
                // ナビゲーションバーのコントラスト強制を無効化
                activity.getWindow().setNavigationBarContrastEnforced(false);
                // Navigationbarの背景を変える（全方向なってしまうので、ActionbarとNavbarの背景のみ対応）
                int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // uiMode also carries UI type bits, so it is masked first. Only UI_MODE_NIGHT_YES
                // counts as dark; an undefined night mode gets the light colors.
                boolean isDarkMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
                setGradationMain(mainView, isDarkMode);

                // アクティビティ上位のViewに安全領域のpadding指定
                ViewCompat.setOnApplyWindowInsetsListener(mainView, new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                        // システムバーの領域を取得
                        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                        // パディングを設定
                        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                        // The insets are returned unconsumed, so child views still receive them.
                        return windowInsets;
                    }
                });
            }
        }
    }

    /**
     * Android15以上の場合はNavigation BarとActionBarにグラデーション設定する
     * @param view 背景を設定するView
     * @param isDarkMode ダークモードの場合true
     */
    private static void setGradationMain(View view, boolean isDarkMode) {
        int[] colors;
        if(isDarkMode){
            // dark
            colors = new int[]{Color.parseColor("#000000"), Color.parseColor("#000000"), Color.parseColor("#000000"), Color.parseColor("#000000")};
        }else{
            // light
			colors = new int[]{Color.parseColor("#000000"), Color.parseColor("#000000"), Color.parseColor("#F2F2F2"), Color.parseColor("#F2F2F2")};
        }

        GradientDrawable gradationDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradationDrawable.setGradientCenter(0.5f, 0.5f);
        gradationDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // These positions fix the color stops. In light mode, the top 30% is solid #000000, it
        // blends to #F2F2F2 between 30% and 70%, and the bottom 30% is solid #F2F2F2.
        gradationDrawable.setColors(colors, new float[]{0f, 0.3f, 0.7f, 1f});

        view.setBackground(gradationDrawable);
    }
}
