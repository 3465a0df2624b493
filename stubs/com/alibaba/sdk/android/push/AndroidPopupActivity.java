/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity a tapped vendor-channel notification opens. The notice travels in the intent: extras
 * "title" and "summary", every other string extra is an entry of its extra map. Every tapped notice
 * is handed to onSysNoticeOpened with whatever of these it has.
 */
public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent == null || intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();
        Map<String, String> extraMap = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!"title".equals(key) && !"summary".equals(key) && value instanceof String) {
                extraMap.put(key, (String) value);
            }
        }
        onSysNoticeOpened(extras.getString("title"), extras.getString("summary"), extraMap);
    }

    /** A tapped notice: its title, its text and the extra values sent with it. */
    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
