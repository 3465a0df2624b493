/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nullable;

/**
 * Does the React part of a ReactActivity: on create it starts the Application's host and shows the
 * main component in a root view; it hands the activity's lifecycle, new intents and results on.
 */
public class ReactActivityDelegate {
    private final Activity activity;
    private final @Nullable String mainComponentName;
    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;

    public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    /** The initial properties of the main component. */
    protected @Nullable Bundle getLaunchOptions() {
        return null;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    public @Nullable String getMainComponentName() {
        return mainComponentName;
    }

    public ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(getReactHost());
        }
        return reactInstanceManager;
    }

    public ReactRootView getReactRootView() {
        return reactRootView;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (mainComponentName != null) {
            loadApp(mainComponentName);
        }
    }

    protected void loadApp(String appKey) {
        getReactHost().start();
        reactRootView = createRootView();
        reactRootView.startReactApplication(getReactInstanceManager(), appKey, getLaunchOptions());
        activity.setContentView(reactRootView);
    }

    protected void onResume() {
        getReactHost().onHostResume(activity);
    }

    protected void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(activity, requestCode, resultCode, data);
    }

    public boolean onNewIntent(Intent intent) {
        getReactHost().onNewIntent(intent);
        return false;
    }

    protected Context getContext() {
        return activity;
    }

    protected Activity getPlainActivity() {
        return activity;
    }
}
