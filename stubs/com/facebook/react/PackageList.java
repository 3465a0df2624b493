/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;
import com.galnevan.react.tcpsocket.TcpSocketPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages that autolinking lists (React Native writes this class at build time from the
 * JavaScript dependencies): React Native's own, then react-native-splash-screen's and the TCP socket
 * library's.
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new SplashScreenReactPackage(),
                new TcpSocketPackage()));
    }
}
