/* Stand-in for Huawei HMS Scan Kit (not served here): a plain stand-in with the members this app
 * calls; see README "Stand-ins". */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.os.Bundle;

/**
 * The scanning screen. There is no scanning engine here: it closes at once, as when the user backs
 * out, with RESULT_CANCELED and no scan.
 */
public class ScanKitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
