/*
 * Application subclass that, in onCreate, records itself as the process-wide instance and builds
 * the single AppModel. Until that runs, getInstance and getModel return null.
 */
package jp.co.drasato.mbcappli.main;

import android.app.Application;

public class CustomApplication extends Application {
    static final String TAG = CustomApplication.class.getSimpleName();
    static final boolean DEBUG = BuildConfig.DEBUG;
    private static CustomApplication instance;

    private AppModel mModel;


    public static CustomApplication getInstance() {
        return instance;
    }

    public AppModel getModel() {
        return mModel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        mModel = new AppModel(this);
    }

}
