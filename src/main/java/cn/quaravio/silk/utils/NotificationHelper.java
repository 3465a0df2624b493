package cn.quaravio.silk.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications.
 */
public class NotificationHelper {

    /**
     * Removes every notification the app has posted (the push notices shown in the status bar).
     */
    public static void clearNotify(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
