/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react

/** An Application that hosts React Native. */
interface ReactApplication {
    /** The host of the React instance: its context and the modules registered in it. */
    val reactHost: ReactHost
}
