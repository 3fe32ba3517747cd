// Stand-in for the QuickBlox SDK class QBChatDialog.
package com.quickblox.chat.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A dialog as one user sees it: the name and unread count are that user's. */
public class QBChatDialog implements Serializable {
    /**
     * Unlike the SDK's QBChatDialog, this stub has no dialog type field, so a dialog here cannot
     * be told apart as group or private by type.
     */
    @SerializedName("_id")
    private String dialogId;
    @SerializedName("name")
    private String name;
    @SerializedName("occupants_ids")
    private List<Integer> occupantsIds = new ArrayList<>();
    @SerializedName("last_message")
    private String lastMessage;
    @SerializedName("last_message_user_id")
    private Integer lastMessageUserId;
    /** Seconds since the epoch. */
    @SerializedName("last_message_date_sent")
    private long lastMessageDateSent;
    @SerializedName("unread_messages_count")
    private Integer unreadMessageCount;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = new ArrayList<>(occupantsIds);
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
