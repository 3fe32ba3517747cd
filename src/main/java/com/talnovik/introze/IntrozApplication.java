package com.talnovik.introze;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.quickblox.sample.App;
import com.talnovik.introze.jutil.Utils;

public class IntrozApplication extends App {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        Fresco.initialize(this);
    }
}
