// Stand-in for the QuickBlox SDK class QBNotificationChannel.
package com.quickblox.messages.model;

/**
 * The SDK enum has more channels, such as APNS.
 */
public enum QBNotificationChannel {
    GCM
}
