/*
 * Singleton lifecycle callback, registered by App, that counts activities between
 * onActivityStarted and onActivityStopped; a count of zero means the app is in the background. The
 * other callbacks do nothing.
 */
package com.quickblox.sample.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts started activities, to tell whether the app is in the background. */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private static ActivityLifecycle instance;
    /**
     * Started minus stopped. When one activity opens another, the new one starts before the old
     * one stops (1, 2, then 1), so the count does not reach zero in between.
     */
    private int startedActivities;

    /**
     * Synchronized, so two first callers cannot create two counters.
     */
    public static synchronized ActivityLifecycle getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycle();
        }
        return instance;
    }

    /** True while none of the app's activities is started. */
    public boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
