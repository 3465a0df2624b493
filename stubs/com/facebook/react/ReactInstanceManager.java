/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** The older face of the host that activities still call. */
public class ReactInstanceManager {
    private final ReactHost host;

    public ReactInstanceManager(ReactHost host) {
        this.host = host;
    }

    public ReactContext getCurrentReactContext() {
        return host.getCurrentReactContext();
    }

    /** Builds a new context (modules created again); done later on the main thread. */
    public void recreateReactContextInBackground() {
        host.reload("recreateReactContextInBackground");
    }
}
