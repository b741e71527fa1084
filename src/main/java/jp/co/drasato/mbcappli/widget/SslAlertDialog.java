/*
 * Asks the user how to settle a WebView SSL error and passes the answer to the given
 * SslErrorHandler. The constructor only stores the handler and context; nothing is built until
 * show() runs. show() builds an AlertDialog in which 続行 calls proceed(), and キャンセル or cancelling
 * the dialog calls cancel().
 */
package jp.co.drasato.mbcappli.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * SSL証明書エラー時の確認ダイアログ.
 * 「続行」で読み込みを続け (handler.proceed())、「キャンセル」や戻るキーで中止する (handler.cancel()).
 */
public class SslAlertDialog {

    private final SslErrorHandler mHandler;
    private final Context mContext;

    public SslAlertDialog(SslErrorHandler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("SSL証明書エラー");
        builder.setMessage("このページのセキュリティ証明書に問題があります。続行しますか？");
        builder.setPositiveButton("続行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Lets the WebView go on loading the page that raised the error.
                mHandler.proceed();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.cancel();
            }
        });
        // 戻るキー・枠外タップでも中止する
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mHandler.cancel();
            }
        });
        builder.show();
    }
}
