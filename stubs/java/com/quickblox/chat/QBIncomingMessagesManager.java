// Stand-in for the QuickBlox SDK class QBIncomingMessagesManager.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dialog messages other users send to the logged-in chat user, in any dialog. */
public class QBIncomingMessagesManager {
    private final List<QBChatDialogMessageListener> listeners = new CopyOnWriteArrayList<>();

    QBIncomingMessagesManager() {
    }

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDialogMessageListrener(QBChatDialogMessageListener listener) {
        listeners.remove(listener);
    }

    void dispatch(QBChatMessage message) {
        for (QBChatDialogMessageListener listener : listeners) {
            listener.processMessage(message.getDialogId(), new QBChatMessage(message), message.getSenderId());
        }
    }

    void clear() {
        listeners.clear();
    }
}
