/*
 * Logs each activity lifecycle event through AppLog at info level, as the event name followed by
 * the activity's class name. Saving instance state is the one callback that writes nothing.
 */
package cn.quaravio.silk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.quaravio.silk.ble.utils.AppLog;

/**
 * Activity lifecycle callbacks that MainApplication registers: each activity's lifecycle goes to
 * the app log.
 */
public class ApplicationListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getSimpleName drops the package, so two activities with the same simple name in
        // different packages give identical log lines.
        AppLog.LOG_I("onActivityCreated " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppLog.LOG_I("onActivityStarted " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLog.LOG_I("onActivityResumed " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLog.LOG_I("onActivityPaused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppLog.LOG_I("onActivityStopped " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This runs on every destroy, including a configuration change the activity does not
        // handle itself, so one rotation logs a full destroy and create pair.
        AppLog.LOG_I("onActivityDestroyed " + activity.getClass().getSimpleName());
    }
}
