/*
 * Empty implementation of the dialog message listener, so subclasses override only the callbacks
 * they need.
 */
package com.quickblox.sample.utils.qb;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatMessage;

/** A dialog message listener that ignores everything; subclasses override what they need. */
public class QbChatDialogMessageListenerImp implements QBChatDialogMessageListener {
    public QbChatDialogMessageListenerImp() {
    }

    @Override
    public void processMessage(String dialogId, QBChatMessage message, Integer senderId) {
    }

    /**
     * Errors are dropped unless a subclass overrides this.
     */
    @Override
    public void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
    }
}
