/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import android.content.Context;

/** What the Application calls before React Native is used; the host starts only after it. */
public class ReactNativeApplicationEntryPoint {
    private static volatile boolean loaded;

    public static void loadReactNative(Context context) {
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
