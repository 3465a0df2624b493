/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * Starts the push service and hands out its one CloudPushService. The device id is made on the first
 * registration and kept in the app's preferences, so it stays the same across starts.
 */
public class PushServiceFactory {
    private static final String TAG = "CloudPushService";
    private static final String PREFS = "cloud_push_service";
    private static final String KEY_DEVICE_ID = "device_id";

    private static final Service service = new Service();

    public static void init(Context context) {
        service.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class Service implements CloudPushService {
        private Context context;
        private String deviceId;
        private boolean debug;
        private int logLevel;

        @Override
        public void register(Context registerContext, CommonCallback callback) {
            if (context == null) {
                callback.onFailed("10001", "PushServiceFactory.init was not called");
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            deviceId = id;
            if (debug && logLevel >= 0) {
                Log.i(TAG, "registered, device id " + id);
            }
            callback.onSuccess("success");
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        @Override
        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }
    }
}
