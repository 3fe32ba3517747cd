// Stand-in for Firebase Cloud Messaging's RemoteMessage.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A received message: the sender under "from", every other extra is a data entry. */
public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only "from" is left out; Firebase also leaves out its "google." keys.
            if (!"from".equals(key) && value != null) {
                data.put(key, String.valueOf(value));
            }
        }
        return data;
    }

    public String getFrom() {
        return extras.getString("from");
    }
}
