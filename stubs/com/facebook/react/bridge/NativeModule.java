/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.bridge;

/** A module registered under its name. */
public interface NativeModule {
    String getName();

    /** Called by the host once the module is registered in its context. */
    default void initialize() {
    }

    /** Called by the host when the context the module lives in is torn down. */
    default void invalidate() {
    }
}
