/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.bridge;

/** A JavaScript function handed to native code. */
public interface Callback {
    void invoke(Object... args);
}
