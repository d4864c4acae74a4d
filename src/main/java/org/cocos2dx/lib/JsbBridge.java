/*
 * Static entry points that forward calls to app handlers. onSeUpiPayEvent logs its arguments and
 * passes the app name and URL to UpiPayLauncher.payWithApp. onScript hands name, param and
 * callback unchanged to JsBridge.dispatchCall.
 */
package org.cocos2dx.lib;

import app.upi.UpiPayLauncher;

import android.util.Log;

import app.jsbridge.JsBridge;

public class JsbBridge {

    public static final String TAG = "JSB_BRIDGE_LOG";

    public static void onSeUpiPayEvent(String appName, String appUrl) {
        Log.d(TAG, "callWithUpiPays: appName=" + appName + "url=" + appUrl);
        UpiPayLauncher.payWithApp(appName, appUrl);
    }

    public static void onScript(String name, String param, String callback) {
        JsBridge.INSTANCE.dispatchCall(name, param, callback);
    }
}
