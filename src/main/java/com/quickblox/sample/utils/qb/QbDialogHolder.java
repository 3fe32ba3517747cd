package com.quickblox.sample.utils.qb;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The dialogs loaded so far, by id, in the order they were added (a dialog with a new message moves first). */
public class QbDialogHolder {
    private static QbDialogHolder instance;
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key again keeps that key's
     * place.
     */
    private final Map<String, QBChatDialog> dialogsMap = new LinkedHashMap<>();

    public static synchronized QbDialogHolder getInstance() {
        if (instance == null) {
            instance = new QbDialogHolder();
        }
        return instance;
    }

    public Map<String, QBChatDialog> getDialogs() {
        // Returns the live map rather than a copy, so callers see later changes and can change it.
        return dialogsMap;
    }

    public void clear() {
        dialogsMap.clear();
    }

    /** Adds the dialog, or replaces the held one with the same id in its place. */
    public void addDialog(QBChatDialog dialog) {
        if (dialog != null) {
            // A null dialog is ignored. A dialog whose id is already held replaces the old one and
            // keeps its position.
            dialogsMap.put(dialog.getDialogId(), dialog);
        }
    }

    public void addDialogs(List<QBChatDialog> dialogs) {
        for (QBChatDialog dialog : dialogs) {
            addDialog(dialog);
        }
    }

    public boolean hasDialogWithId(String dialogId) {
        return dialogsMap.containsKey(dialogId);
    }

    /** Records a new incoming message on the held dialog and moves it first. */
    public void updateDialog(String dialogId, QBChatMessage message) {
        // Removing first takes the dialog out of the order; an id that is not held changes
        // nothing.
        QBChatDialog dialog = dialogsMap.remove(dialogId);
        if (dialog == null) {
            return;
        }
        dialog.setLastMessage(message.getBody());
        dialog.setLastMessageUserId(message.getSenderId());
        dialog.setLastMessageDateSent(message.getDateSent());
        Integer unread = dialog.getUnreadMessageCount();
        // A null unread count is taken as zero, so it becomes 1.
        dialog.setUnreadMessageCount(unread == null ? 1 : unread + 1);
        // LinkedHashMap cannot insert at the front, so the map is rebuilt: with A, B and C held,
        // updating C gives C, A, B.
        Map<String, QBChatDialog> others = new LinkedHashMap<>(dialogsMap);
        dialogsMap.clear();
        dialogsMap.put(dialogId, dialog);
        dialogsMap.putAll(others);
    }
}
