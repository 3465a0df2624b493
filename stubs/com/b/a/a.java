/* Stand-in for an SDK that base/TApplication initialises as com.b.a.a.a(this): the obfuscated name does
 * not tell which SDK it is, so nothing is set up; see README "Stand-ins". */
package com.b.a;

import android.content.Context;

/** The unidentified SDK's entry point: its initialiser takes the application and does nothing here. */
public class a {

    public static void a(Context context) {
    }
}
