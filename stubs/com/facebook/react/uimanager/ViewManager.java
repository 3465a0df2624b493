/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.uimanager;

/** A native view type offered to JavaScript; this app's packages offer none. */
public abstract class ViewManager {
    public abstract String getName();
}
