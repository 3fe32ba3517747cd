// Stand-in for the QuickBlox SDK class SubscribeService.
package com.quickblox.messages.services;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Utils;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class SubscribeService {
    private static final String TAG = "SubscribeService";

    /** Subscribes this device's push token for the session user (the token is kept, so it is never renewed). */
    public static void subscribeToPushes(Context context, boolean requestNewToken) {
        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        // The SDK's subscribeToPushes uses requestNewToken to ask Firebase for a fresh token
        // first; this stub ignores the flag and always sends the current token with a fixed
        // production environment.
        subscription.setEnvironment(QBEnvironment.PRODUCTION);
        subscription.setDeviceUdid(Utils.generateDeviceId(context));
        subscription.setRegistrationID(FirebaseInstanceId.getInstance().getToken());
        QBPushNotifications.createSubscription(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle params) {
                Log.d(TAG, "subscribed to pushes");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, "push subscription failed: " + e.getMessage());
            }
        });
    }
}
