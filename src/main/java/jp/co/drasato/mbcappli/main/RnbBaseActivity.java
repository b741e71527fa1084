/*
 * Base activity for screens that need the common setup and a live-stream check. After any layout
 * is set it calls ViewUtils.setEdgePaddingFor35, and in onCreate it passes itself to
 * FcmTokenChecker.checkToken. On every onResume it fetches SpAppURL.TOP_PAGE_YOUTUBE_LIVE_CHECK on
 * a background thread. Back on the main thread it parses the JSON reply and compares its
 * start_date with the one stored in SharedPreferences. When the stream is live and the date is
 * new, it stores the date and asks whether to open MainActivity with the is_youtube_live extra.
 */
package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通アクティビティ
 */
public class RnbBaseActivity extends AppCompatActivity {

    static final String TAG = "RnbBaseActivity";

    /* (非 Javadoc)
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Runs after super.setContentView, so the inflated layout is already attached when
        // ViewUtils adjusts it.
        ViewUtils.setEdgePaddingFor35(this);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FcmTokenChecker.checkToken(this);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The request repeats on every resume, including returns from other screens; the stored
        // date is what stops the same prompt from appearing again.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            /* (非 Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected String doInBackground(Void... params) {
                String stat = null;
                HttpManager http = new HttpManager();
                try {
                    // If doGet throws IOException, stat stays null, and onPostExecute then does
                    // nothing.
                    stat = http.doGet(SpAppURL.TOP_PAGE_YOUTUBE_LIVE_CHECK);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return stat;
            }

            /* (非 Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final String result) {
                if (result == null) {
                    return;
                }
                // The request may finish after the user has left this screen; a finishing activity
                // gets no dialog.
                if (isFinishing()) {
                    return;
                }
                Context context = CustomApplication.getInstance();
                final SharedPreferences pref = SpAppPref.getPref(context);
                // Holds the start date of the last stream the user was prompted about; an empty
                // default means no prompt has been shown yet.
                String liveDate = pref.getString("YouTubeLiveDate", "");
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing is_live key counts as "0" (not live); any other value goes on to
                    // the date check.
                    if ("0".equals(json.optString("is_live", "0"))) {
                        return;
                    }
                    // getString throws JSONException when start_date is absent; the catch below
                    // logs it and no dialog appears.
                    String startDate = json.getString("start_date");
                    if (startDate.equals(liveDate)) {
                        return;
                    }

                    // The date is saved before the dialog is shown, so the prompt appears once per
                    // start date whichever button is pressed.
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("YouTubeLiveDate", startDate);
                    edit.apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(RnbBaseActivity.this);

                    builder.setMessage("ライブ配信が行われています。\n移動しますか？");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        /* (非 Javadoc)
                         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RnbBaseActivity.this, MainActivity.class);
                            intent.putExtra("is_youtube_live", true);
                            // CLEAR_TOP removes the activities above an existing MainActivity in
                            // the task and delivers the intent to it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            if (isFinishing() == false) {
                                finish();
                            }
                        }
                    });
                    // Cancel only dismisses the dialog; the date is already stored, so the same
                    // stream won't prompt again.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        /* (非 Javadoc)
                         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        // Uses the thread-pool executor, so this request runs alongside other AsyncTasks instead
        // of waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
