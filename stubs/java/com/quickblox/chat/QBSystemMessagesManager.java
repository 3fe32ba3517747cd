// Stand-in for the QuickBlox SDK class QBSystemMessagesManager.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** System messages between chat users; not stored, so a recipient not logged in to chat misses them. */
public class QBSystemMessagesManager {
    private final List<QBSystemMessageListener> listeners = new CopyOnWriteArrayList<>();

    QBSystemMessagesManager() {
    }

    /** Sends the message, from the logged-in chat user, to its recipient id. */
    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBChatService chatService = QBChatService.getInstance();
        if (!chatService.isLoggedIn()) {
            throw new SmackException.NotConnectedException("Not logged in to chat");
        }
        QBChatMessage sent = new QBChatMessage(message);
        sent.setSenderId(chatService.getUser().getId());
        sent.setDateSent(System.currentTimeMillis() / 1000);
        chatService.deliverSystemMessage(sent);
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSystemMessageListener(QBSystemMessageListener listener) {
        listeners.remove(listener);
    }

    void dispatch(QBChatMessage message) {
        for (QBSystemMessageListener listener : listeners) {
            listener.processMessage(new QBChatMessage(message));
        }
    }

    void clear() {
        listeners.clear();
    }
}
