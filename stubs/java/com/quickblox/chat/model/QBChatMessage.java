// Stand-in for the QuickBlox SDK class QBChatMessage.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {
    private String id;
    private String dialogId;
    private String body;
    private Integer senderId;
    private Integer recipientId;
    /** Seconds since the epoch. */
    private long dateSent;
    private Map<String, String> properties = new LinkedHashMap<>();

    public QBChatMessage() {
    }

    /** A copy of the message (its properties map too). */
    public QBChatMessage(QBChatMessage other) {
        id = other.id;
        dialogId = other.dialogId;
        body = other.body;
        senderId = other.senderId;
        recipientId = other.recipientId;
        dateSent = other.dateSent;
        properties = new LinkedHashMap<>(other.properties);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * The value comes back as a String here, whereas the SDK's getProperty returns Object and its
     * callers cast the result.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
