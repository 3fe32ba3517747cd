/*
 * A bare FirebaseMessagingService subclass that adds no behaviour to the inherited one.
 */
package com.quickblox.sample.fcmservice;

import com.google.firebase.messaging.FirebaseMessagingService;

public class QBFcmPushListenerService extends FirebaseMessagingService {


    public QBFcmPushListenerService() {
        super();
    }

}
