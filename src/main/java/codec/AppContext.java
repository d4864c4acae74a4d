package codec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Process-wide holder of the application and the most recently attached context.
 */
public class AppContext {

    private static Application application;
    private static Context context;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * The context last given to setContext or attach, else the application.
     */
    public static Context getContext() {
        return context != null ? context : application;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public static Context getApplicationContext() {
        return getAppContext();
    }

    public static Context getBaseContext() {
        return application.getBaseContext();
    }

    public static void attach(Activity activity) {
        setContext(activity.getApplicationContext());
    }
}
