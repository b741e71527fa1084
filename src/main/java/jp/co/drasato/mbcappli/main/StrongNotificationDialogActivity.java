package jp.co.drasato.mbcappli.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import jp.co.drasato.mbcappli.util.StringUtils;

public class StrongNotificationDialogActivity extends Activity {
    private final String TAG = "StrongNotificationDialo";
    /**
     * True when the sender reports the app still running. When false, every OK path starts
     * SplashActivity and the Close button removes the task.
     */
    private boolean isSurvival;
    private String title;
    private String message;
    /**
     * Not final, because the OK handler may append a city code to it before routing.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            this.isSurvival = intent.getBooleanExtra("isSurvival", false);
            this.title = intent.getStringExtra("title");
            this.message = intent.getStringExtra("message");
            this.url = intent.getStringExtra("url");
        } else {
            this.isSurvival = false;
            this.title = "MBCアプリ";
            this.message = "";
            this.url = "";
        }

        // メッセージなければ何もしない
        if (StringUtils.isEmptyTrm(message)) {
            // Stopping here, before any dialog is built, means a push with no text shows nothing.
            finish();
            return;
        }

        /**
         * アラートダイアログの共通部分。
         */

        // アラートダイアログの生成
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
        // アラートダイアログはキャンセル不可
        alertDlgBuilder.setCancelable(false);
        // アラートダイアログのアイコン
        alertDlgBuilder.setIcon(R.mipmap.ic_launcher);
        // アラートダイアログのタイトル


        alertDlgBuilder.setTitle(title);

        // アラートダイアログのメッセージ
        alertDlgBuilder.setMessage(message);

        // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
        alertDlgBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Tested first, so the endsWith and startsWith calls below only see a url
                        // that isEmptyTrm accepts as non-empty.
                        if (StringUtils.isEmptyTrm(url)) {
                            // urlなし
                            if (isSurvival) {
                                // アプリ終了していない
                                // ダイアログを閉じるだけ
                                dialog.dismiss();
                                finish();
                            } else {
                                // アプリ終了後、TOP画面起動
                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                // SplashActivity is started with no target extra here.
                                startActivity(intent);
                                finish();

                            }
                            return;
                        }
                        if (url.endsWith("area=")) {
                            // 未加入市区町村のデフォ処理
                            String newUrl = url;
                            // Reads the stored push city code and falls back to 46201 when none is
                            // saved; a url ending in area= with a saved code X becomes one ending
                            // in area=X.
                            String cityCode = SpAppPref.getPref(getApplicationContext()).getString("PUSH_CITY_CODE", "46201");

                            newUrl = newUrl + cityCode;
                            // Writing back to the field matters: both routing branches below read
                            // the field, so they see the completed url.
                            url = newUrl;
                        }

                        if (url.startsWith("in-app://web/")) {
                            // アプリ内表示
                            String url = StrongNotificationDialogActivity.this.url.substring("in-app://web/".length());

                            if (isSurvival) {
                                // アプリ終了していない
                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                finish();
                                return;
                            } else {
                                // アプリ終了後、TOP画面起動
                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                intent.putExtra("target", "in-app://web/" + url);
                                startActivity(intent);
                                finish();
                                return;
                            }

                        } else {
                            // 外部表示
                            if (isSurvival) {
                                // アプリ終了していない
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // If no installed app can handle the URI, the failure is logged
                                // instead of crashing, and this screen finishes either way.
                                startActivitySafely(intent);
                                finish();
                                return;
                            } else {
                                // アプリ終了後、TOP画面起動
                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                intent.putExtra("target", url);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }
                    }
                }
        );

        // アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
        alertDlgBuilder.setNegativeButton(R.string.main_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる
                        dialog.dismiss();

                        // finishAndRemoveTask ends this activity and removes its whole task, not
                        // only this screen.
                        if (!isSurvival) {
                            // アプリ終了していた（＝アプリを残さない）場合、アプリを起動したわけではないので、直ちにやめる
                            finishAndRemoveTask();
                        } else {
                            // アプリ終了していない場合、この画面だけ閉じる
                            finish();
                        }
                    }
                }
        );

        // アラートダイアログを表示します
        alertDlgBuilder.create().show();
    }

    /**
     * Catches ActivityNotFoundException from startActivity and logs it together with the Intent;
     * the only caller ignores the boolean result.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start. intent=" + intent, e);
        }
        return false;
    }
}
