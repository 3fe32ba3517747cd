// Stand-in for the Facebook SDK's AccessTokenTracker.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Told of every change of the current access token while tracking; tracking starts when made. */
public abstract class AccessTokenTracker {

    static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }
}
