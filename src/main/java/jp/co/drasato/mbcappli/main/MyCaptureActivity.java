/*
 * Subclass of the library CaptureActivity with no added behavior, passed by QrStamprallyActivity
 * to setCaptureActivity.
 */
package jp.co.drasato.mbcappli.main;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity {

}
