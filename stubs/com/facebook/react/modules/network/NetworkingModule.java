/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import okhttp3.OkHttpClient;

/** JavaScript's fetch: its OkHttp client is built once, with the app's custom builder applied. */
public class NetworkingModule extends ReactContextBaseJavaModule {
    /** Lets the app set up the client builder before the client is built. */
    public interface CustomClientBuilder {
        void apply(OkHttpClient.Builder builder);
    }

    private static CustomClientBuilder customClientBuilder;

    private final OkHttpClient client;

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        CustomClientBuilder custom = customClientBuilder;
        if (custom != null) {
            custom.apply(builder);
        }
        client = builder.build();
    }

    public static void setCustomClientBuilder(CustomClientBuilder builder) {
        customClientBuilder = builder;
    }

    @Override
    public String getName() {
        return "Networking";
    }
}
