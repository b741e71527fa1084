package jp.co.drasato.mbcappli.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * インストールされているアプリのバージョン情報.
 * Read from the PackageManager, i.e. the versionCode / versionName of the manifest.
 */
public class AppVersion {
    static final String TAG = "AppVersion";

    /**
     * バージョンコードを取得する.
     * @return versionCode, 0 if the package info cannot be read
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * バージョン名を取得する.
     * @return versionName, "" if the package info cannot be read
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
