/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Told of activity results and new intents of the host activity. */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
