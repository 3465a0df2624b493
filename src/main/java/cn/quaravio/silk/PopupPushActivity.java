/*
 * Receives notification clicks through the push SDK's popup activity and forwards them to
 * MainActivity. onSysNoticeOpened packs the title, the summary and the extra map (as a JSON
 * string) into an intent, starts MainActivity and then finishes. MainActivity reads those extras
 * in onNewIntent or, on a fresh start, in getLaunchOptions. The other lifecycle overrides only
 * log.
 */
package cn.quaravio.silk;

import android.content.Intent;
import android.os.Bundle;

import cn.quaravio.silk.ble.utils.AppLog;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

import org.json.JSONObject;

public class PopupPushActivity extends AndroidPopupActivity {
    final static String TAG = "PopupPushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.LOG_I("PopupPushActivity onCreate ...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        AppLog.LOG_I("PopupPushActivity onRestart ...");
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.LOG_I("PopupPushActivity onResume ...");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.LOG_I("PopupPushActivity onStop ...");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLog.LOG_I("PopupPushActivity onNewIntent ...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.LOG_I("PopupPushActivity onDestroy ...");
    }

    /**
     * 处理通知的点击事件，将通知内容转交给 MainActivity。
     */
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
        AppLog.LOG_I(TAG, "onSysNoticeOpened title: " + title + ", content: " + summary + ", extra: " + extraMap);

        Intent i = new Intent(this, MainActivity.class);
        // The keys "title", "summary" and "extraMap" must match the names MainActivity reads.
        i.putExtra("title", title);
        i.putExtra("summary", summary);
        try {
            // If the conversion throws, "extraMap" is left out and MainActivity skips its JSON
            // handling.
            JSONObject json = new JSONObject(extraMap);
            i.putExtra("extraMap", json.toString());
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        startActivity(i);
        // Finishing removes this popup activity, so only MainActivity remains after the hand-off.
        finish();
    }
}
