package com.talnovik.introze.repository.server.rf.model.badge;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of my_money: the count of received thank-yous not yet seen.
 */
public class RFAccountUnreadCount {
    /**
     * Reads as 0 when the key is absent from the reply.
     */
    @SerializedName("unread_rec_count")
    public int unreadRecCount;
}
