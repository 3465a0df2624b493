/* Stand-in for the JPush Android client (cn.jpush.android.api, not served here): a push service is not
 * rebuilt; this keeps only the state the app's calls set; see README "Stand-ins". */
package cn.jpush.android.api;

import android.content.Context;

/** Push client entry point: no device is registered with a push server, so no message ever arrives. */
public class JPushInterface {

    /** Bundle key under which a custom push message's text is delivered to the app's receiver. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static boolean debugMode;
    private static boolean initialized;
    private static boolean stopped;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    /** The id a push server hands out at registration; none is made here, so it stays empty. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
