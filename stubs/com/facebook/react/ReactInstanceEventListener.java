/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Told each time the host has built a context. */
public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
