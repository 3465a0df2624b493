/* Stand-in for Huawei HMS Scan Kit (not served here): a plain stand-in with the members this app
 * calls; see README "Stand-ins". */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/** Opens the scanning screen; its result comes back to the caller's onActivityResult. */
public class ScanUtil {
    public static final int SUCCESS = 0;
    /** Extra under which the result Intent carries the scanned HmsScan. */
    public static final String RESULT = "SCAN_RESULT";

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra("scanTypes", options == null ? 0 : options.scanTypes);
        activity.startActivityForResult(intent, requestCode);
        return SUCCESS;
    }
}
