package com.talnovik.introze.accounttab;

import com.google.gson.annotations.SerializedName;

/**
 * One "introduce me to" text in the add_feeds body: type 1 business, 2 friendship, 3 dating,
 * 4 mutual interests.
 */
public class Feeds {
    /**
     * Serialized as feed_type and feed_status. The empty constructor lets a feed be built field by
     * field.
     */
    @SerializedName("feed_type")
    int type;
    @SerializedName("feed_status")
    String status;

    public Feeds() {
    }

    public Feeds(int type, String status) {
        this.type = type;
        this.status = status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
