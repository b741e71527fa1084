/*
 * Starts the barcode scanner as soon as it is created and waits for a code beginning with
 * MbcGetCouponNo. Any other code restarts the scan, and a cancelled scan finishes the activity.
 * For a match it keeps the coupon number that follows the prefix. One second later, on the main
 * thread, it opens WebCouponActivity with a coupon URL carrying that number and the saved user ID.
 */
package jp.co.drasato.mbcappli.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrActivity extends AppCompatActivity {
    private static final String TAG = "QrActivity";
    private final Handler handler = new Handler();

    private String mUserId;
    private String prefcode;
    private String citycode;
    private String sex;
    private String birthday;
    private String mCouponNo;
    private String checkNo;

    private IntentIntegrator integrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);
        SharedPreferences sp = SpAppPref.getPref(this);
        mUserId = sp.getString("USER_ID", "");
        prefcode = sp.getString("PREF_CODE", "");
        citycode = sp.getString("CITY_CODE", "");
        sex = sp.getString("GENDER_KEY", "");
        birthday = sp.getString("YEAR_OF_BIRTH", "");
        Intent intent = this.getIntent();
        checkNo = intent.getStringExtra("checkNo");


        this.integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();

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

                if (scannedCode.startsWith("MbcGetCouponNo")) {
                    // Index 15 skips the 14-character prefix and one separator character, so
                    // "MbcGetCouponNo-A12" yields "A12". A code that is exactly the prefix makes
                    // substring throw StringIndexOutOfBoundsException.
                    mCouponNo = scannedCode.substring(15);
                    this.handler.postDelayed(showGetPage, 1000);
                } else {
                    this.integrator.setBeepEnabled(false);
                    this.integrator.setOrientationLocked(true);
                    this.integrator.initiateScan();
                }
            }
        } else {
            // Results that are not scanner results go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // 1秒後にクーポン取得ページを開く
    private final Runnable showGetPage = new Runnable() {
        @Override
        public void run() {
            // Both values are appended without URL encoding. CLEAR_TOP with SINGLE_TOP reuses a
            // WebCouponActivity already in the task, delivering the intent to it and closing
            // activities above it. This activity is not finished here.
            String url = SpAppURL.COUPON_GET + "?" + "get_no=" + mCouponNo + "&user_id=" + mUserId;
            Intent intent = new Intent(QrActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
    };

}
