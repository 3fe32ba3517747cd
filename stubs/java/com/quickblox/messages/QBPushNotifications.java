// Stand-in for the QuickBlox SDK class QBPushNotifications.
package com.quickblox.messages;

import com.quickblox.core.InProcessService;
import com.quickblox.core.Performer;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBPushNotifications {
    /** Stores the session user's subscription for this device (one per device). */
    public static Performer<ArrayList<QBSubscription>> createSubscription(final QBSubscription subscription) {
        return new Performer<>(() -> InProcessService.createSubscription(subscription));
    }

    /** The session user's subscriptions. */
    public static Performer<ArrayList<QBSubscription>> getSubscriptions() {
        return new Performer<>(InProcessService::getSubscriptions);
    }
}
