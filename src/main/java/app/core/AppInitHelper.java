/*
 * Runs the application start-up steps. init stores the Application in AppContext, turns logging on
 * and writes the default channel into AppConfig. Only when resetCacheConfig is true does it also
 * register routes through initSdks. getChannel reads the stored channel and falls back to the same
 * default, so after init it yields "in_base" unless something else changes it.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import codec.AppContext;
import codec.Logger;
import route.MainRouter;
import config.AppConfig;

public class AppInitHelper {

    public static String getChannel() {
        String appInnerChannel = AppConfig.getInstance().getChannel();
        if (TextUtils.isEmpty(appInnerChannel)) {
            appInnerChannel = getDefaultChannel();
        }
        return appInnerChannel;
    }

    public static void init(Application app, boolean resetCacheConfig) {
        AppContext.setApplication(app);
        enableDebugLog();
        saveChannel();
        // When resetCacheConfig is false, routes are not registered by this call.
        if (resetCacheConfig) {
            initSdks(app);
        }
    }

    public static void enableDebugLog() {
        Logger.setEnabled(true);
    }

    public static String getDefaultChannel() {
        return "in_base";
    }

    public static void saveChannel() {
        AppConfig.getInstance().setChannel(getDefaultChannel());
    }

    /**
     * The application argument is not used; only route registration happens here.
     */
    public static void initSdks(Application application) {
        MainRouter.INSTANCE.registerRoutes();
    }

    /**
     * Only turns logging on; AppContext is set later, in init.
     */
    public static void onAttach(Context context) {
        enableDebugLog();
    }

}
