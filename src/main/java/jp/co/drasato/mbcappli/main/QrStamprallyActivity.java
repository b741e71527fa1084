/*
 * Scans stamp-rally QR codes through MyCaptureActivity, which opens on creation. Codes not
 * starting with MbcGetStamp restart the scan, and a cancelled scan finishes the activity. One
 * second after a match, the code's spot ID is compared with the SR_SPOT_ID read at creation.
 * WebStamprallyActivity then opens with either the stamp URL for that user and spot or the error
 * URL, and this activity finishes.
 */
package jp.co.drasato.mbcappli.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrStamprallyActivity extends Activity {

    private static final String TAG = "QrStamprallyActivity";
    private final Handler handler = new Handler();
    private String mUserId;
    private String requestSpotId;
    private String qrSpotId;
    private IntentIntegrator integrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);
        SharedPreferences sp = SpAppPref.getPref(this);
        mUserId = sp.getString("USER_ID", "");
        // Read once in onCreate, so a later change to SR_SPOT_ID does not affect this scan
        // session.
        requestSpotId = sp.getString("SR_SPOT_ID", "");
        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                this.finish();
            } else {
                // 取得したバーコード読み取り結果チェックを行う
                String scannedCode = scanResult.getContents();

                if (scannedCode.startsWith("MbcGetStamp")) {
                    // MbcGetStamp is 11 characters, so index 12 also skips one separator:
                    // "MbcGetStamp-7" gives spot "7".
                    qrSpotId = scannedCode.substring(12);
                    this.handler.postDelayed(showCheckPage, 1000);

                } else {
                    this.integrator.setBeepEnabled(false);
                    this.integrator.setOrientationLocked(true);
                    this.integrator.initiateScan();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // 1秒後にスタンプ捺印結果ページを開く
    private final Runnable showCheckPage = new Runnable() {
        @Override
        public void run() {
            String url;

            // Exact, case-sensitive string match; any mismatch sends the user to the error URL
            // instead of stamping.
            if (qrSpotId.equals(requestSpotId)) {
                url = SpAppURL.URL_STAMPRALLEY_STAMP_GET + "?" + "uuid=" + mUserId;
                url += "&spot_id=" + qrSpotId;
            } else {
                url = SpAppURL.URL_STAMPRALLY_ERROR;
            }
            Log.v("move",url);
            Intent intent = new Intent(QrStamprallyActivity.this, WebStamprallyActivity.class);
            // The URL travels under the extra key "url", unlike the key QrActivity uses for
            // WebCouponActivity.
            intent.putExtra("url",url);
            startActivity(intent);
            // Finishing removes the scanner screen from the back stack, so leaving the web page
            // does not return here.
            finish();
        }
    };

}
