/*
 * Tracks live activities from framework lifecycle events. Creation adds a weak reference to
 * activityMap and the activity to ActivityStack. Resume records the activity as current, and
 * destruction removes it from both. Activities whose exact class is in ignoredActivities are
 * skipped for the map, for the stack addition and for current-activity updates.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import codec.Logger;
import app.core2.ActivityStack;

public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "AppLifecycleCallbacks";

    /**
     * Static, so it is shared by every instance of this class. It is keyed by hashCode and holds
     * weak references, so an entry does not keep its activity from being collected.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, WeakReference<Activity>> activityMap = new HashMap<>();

    public ArrayList<Class<? extends Activity>> ignoredActivities = new ArrayList<>();

    /**
     * Set on each resume and never cleared on pause or destroy. getCurrentActivity can therefore
     * return an activity that has since paused, and returns null once that activity is collected.
     */
    @Nullable
    public static WeakReference<Activity> currentActivity;

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated:" + activity);
        if (isIgnored(activity)) return;
        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        activityMap.put(activity.hashCode(), activityWeakReference);
        ActivityStack.INSTANCE.addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(TAG, "onActivityStarted:" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(TAG, "onActivityResumed:" + activity);
        if (isIgnored(activity)) return;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(TAG, "onActivityPaused:" + activity);
        if (isIgnored(activity)) return;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(TAG, "onActivityStopped:" + activity);
        if (isIgnored(activity)) return;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(TAG, "onActivityDestroyed:" + activity);
        // Removal runs before the ignore check, so ignored activities are also passed to
        // removeActivity even though they were never added.
        ActivityStack.INSTANCE.removeActivity(activity);
        if (isIgnored(activity)) return;
        activityMap.remove(activity.hashCode());
    }

    /**
     * contains compares Class objects by equality, so only the exact listed classes are ignored,
     * not their subclasses. A null activity counts as not ignored.
     */
    public final boolean isIgnored(Activity activity) {
        if (activity == null) return false;
        return ignoredActivities.contains(activity.getClass());
    }
}
