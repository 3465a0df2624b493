/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

/** Owns the React instance: the context with the modules of every package, and its lifecycle. */
public interface ReactHost {
    /** The running context, or null before start. */
    ReactContext getCurrentReactContext();

    /** Builds the context and registers the modules, unless it runs already. */
    void start();

    /** Tears the context down and builds a new one; queued on the main thread. */
    void reload(String reason);

    void onHostResume(Activity activity);

    void onHostDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void addReactInstanceEventListener(ReactInstanceEventListener listener);

    void removeReactInstanceEventListener(ReactInstanceEventListener listener);
}
