/*
 * Gson reads unread_count into unreadCount; an absent key leaves it 0.
 */
package com.talnovik.introze.repository.server.rf.model.badge;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of by_you_count.
 */
public class RFActivityUnreadCount {
    @SerializedName("unread_count")
    public int unreadCount;
}
