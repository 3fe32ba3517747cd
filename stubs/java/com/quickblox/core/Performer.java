// Stand-in for the QuickBlox SDK's request performer (what the SDK's request methods return).
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.exception.QBResponseException;

public class Performer<T> {

    public interface Action<T> {
        T run() throws QBResponseException;
    }

    private final Action<T> action;

    public Performer(Action<T> action) {
        this.action = action;
    }

    /** Runs the request on the calling thread. */
    public T perform() throws QBResponseException {
        return action.run();
    }

    /** Runs the request on the main looper and reports the result there. */
    public void performAsync(final QBEntityCallback<T> callback) {
        // Runs the action on the main thread too, unlike the SDK's background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = action.run();
                } catch (QBResponseException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result, new Bundle());
                }
            }
        });
    }
}
