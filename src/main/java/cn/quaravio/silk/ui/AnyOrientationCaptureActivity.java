/*
 * Declares a barcode capture activity that keeps every scanning behaviour of CaptureActivity.
 */
package cn.quaravio.silk.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
