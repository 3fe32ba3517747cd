// Stand-in for the QuickBlox SDK class QBRestChatService.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.InProcessService;
import com.quickblox.core.Performer;
import com.quickblox.core.request.QBRequestGetBuilder;

import java.util.ArrayList;

/** Dialogs and messages, as the user of the current session (QBAuth.createSession(user)). */
public class QBRestChatService {
    /** The session user's dialogs, latest activity first, each with that user's unread count. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBRequestGetBuilder builder) {
        return new Performer<>(() -> InProcessService.getDialogs(builder));
    }

    public static Performer<QBChatDialog> getChatDialogById(final String dialogId) {
        return new Performer<>(() -> InProcessService.getDialog(dialogId));
    }

    /** A dialog of the dialog's occupant ids plus the session user; a nameless two-person dialog is reused. */
    public static Performer<QBChatDialog> createChatDialog(final QBChatDialog dialog) {
        return new Performer<>(() -> InProcessService.createDialog(dialog));
    }

    /** The dialog's messages, oldest first; they count as read by the session user from then on. */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(final QBChatDialog dialog, final QBRequestGetBuilder builder) {
        return new Performer<>(() -> InProcessService.getMessages(dialog.getDialogId(), builder));
    }

    /**
     * Stores a message from the session user in message.getDialogId(). With sendToChat, an occupant
     * logged in to chat in this app gets it through the incoming messages listeners.
     */
    public static Performer<QBChatMessage> createMessage(final QBChatMessage message, final boolean sendToChat) {
        return new Performer<>(() -> {
            QBChatMessage stored = InProcessService.addMessage(message);
            if (sendToChat) {
                QBChatService.getInstance().deliver(stored);
            }
            return stored;
        });
    }
}
