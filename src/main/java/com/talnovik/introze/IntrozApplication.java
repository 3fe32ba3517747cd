package com.talnovik.introze;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.activeandroid.ActiveAndroid;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.quickblox.sample.App;
import com.talnovik.introze.jutil.Utils;

public class IntrozApplication extends App {
    @Override
    public void onCreate() {
        // The parent App sets itself up first. Fresco must be initialized before any
        // SimpleDraweeView is inflated, or inflating one fails.
        super.onCreate();
        Utils.init(this);
        Fresco.initialize(this);
        // The host creates DBContentProvider only when something queries it; the tables are used before.
        ActiveAndroid.initialize(this);
        // The screens call the no-argument WorkManager.getInstance(), which needs it set up here. The
        // process name is given, as a host that leaves the application's processName unset is not
        // taken for the app's own process (WorkManager then runs no work).
        WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
    }
}
