package com.quickblox.sample.utils.qb.callback;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/** A callback that ignores both results; subclasses override what they need. */
public class QbEntityCallbackImpl<T> implements QBEntityCallback<T> {
    /**
     * Both methods are empty, so a caller can pass an instance and override only the outcome it
     * handles.
     */
    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onError(QBResponseException e) {
    }
}
