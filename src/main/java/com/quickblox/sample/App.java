/*
 * Application that keeps itself in a static field once created and registers the shared activity
 * counter, so helpers can reach a Context.
 */
package com.quickblox.sample;

import android.app.Application;

import com.quickblox.sample.utils.ActivityLifecycle;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        registerActivityLifecycleCallbacks(ActivityLifecycle.getInstance());
    }
}
