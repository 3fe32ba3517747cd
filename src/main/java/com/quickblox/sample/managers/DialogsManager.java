/*
 * Keeps the shared QbDialogHolder in step with chat events and passes each change on to registered
 * listeners. Creating a dialog sends a system message to its other occupants. On their side,
 * onSystemMessageReceived fetches that dialog by id. An ordinary incoming message either updates a
 * dialog already held or fetches the dialog first. Fetched dialogs are added to the holder before
 * any listener is told.
 */
package com.quickblox.sample.managers;

import android.os.Bundle;
import android.util.Log;

import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.sample.utils.qb.QbDialogHolder;
import com.quickblox.sample.utils.qb.callback.QbEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps QbDialogHolder up to date from chat events and tells its listeners. */
public class DialogsManager {
    private static final String TAG = DialogsManager.class.getSimpleName();
    private static final String PROPERTY_NOTIFICATION_TYPE = "notification_type";
    private static final String PROPERTY_DIALOG_ID = "dialog_id";
    /**
     * Both the sender and the receiver below compare against this value, so it has to match on
     * both sides.
     */
    private static final String CREATING_DIALOG = "1";

    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    private final List<ManagingDialogsCallbacks> callbackListeners = new CopyOnWriteArrayList<>();

    /** Tells the dialog's other occupants that it was created, so their lists pick it up. */
    public void sendSystemMessageAboutCreatingDialog(QBSystemMessagesManager systemMessagesManager, QBChatDialog dialog) {
        // A null manager is treated as not logged in: nothing is sent and no exception is raised.
        if (systemMessagesManager == null) {
            Log.d(TAG, "Not logged in to chat; no system message sent");
            return;
        }
        QBUser currentUser = ChatHelper.getCurrentUser();
        // One message object serves every recipient; only the recipient id changes on each pass.
        QBChatMessage message = new QBChatMessage();
        message.setProperty(PROPERTY_NOTIFICATION_TYPE, CREATING_DIALOG);
        message.setProperty(PROPERTY_DIALOG_ID, dialog.getDialogId());
        for (Integer occupantId : dialog.getOccupants()) {
            // Skips the sender, e.g. occupants [5, 9] with current user 5 send to 9 only; with no
            // current user every occupant, the sender included, gets it.
            if (currentUser != null && occupantId.equals(currentUser.getId())) {
                continue;
            }
            message.setRecipientId(occupantId);
            // A failed send to one occupant is logged and the loop goes on to the rest.
            try {
                systemMessagesManager.sendSystemMessage(message);
            } catch (SmackException.NotConnectedException e) {
                Log.d(TAG, "System message not sent: " + e.getMessage());
            }
        }
    }

    /** An incoming message: updates the held dialog, or loads a dialog not held yet. */
    public void onGlobalMessageReceived(String dialogId, QBChatMessage chatMessage) {
        // A held dialog is moved first with its unread count raised, and listeners get only its
        // id.
        if (QbDialogHolder.getInstance().hasDialogWithId(dialogId)) {
            QbDialogHolder.getInstance().updateDialog(dialogId, chatMessage);
            for (ManagingDialogsCallbacks listener : callbackListeners) {
                listener.onDialogUpdated(dialogId);
            }
        } else {
            // A dialog not held yet is fetched asynchronously; the holder and listeners change
            // only in onSuccess.
            ChatHelper.getInstance().getDialogById(dialogId, new QbEntityCallbackImpl<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog dialog, Bundle params) {
                    QbDialogHolder.getInstance().addDialog(dialog);
                    for (ManagingDialogsCallbacks listener : callbackListeners) {
                        listener.onNewDialogLoaded(dialog);
                    }
                }
            });
        }
    }

    /** A system message about a created dialog loads that dialog. */
    public void onSystemMessageReceived(QBChatMessage systemMessage) {
        // Calling equals on the constant also handles a message with no type property; anything
        // but a creation notice is ignored.
        if (!CREATING_DIALOG.equals(systemMessage.getProperty(PROPERTY_NOTIFICATION_TYPE))) {
            return;
        }
        ChatHelper.getInstance().getDialogById(systemMessage.getProperty(PROPERTY_DIALOG_ID), new QbEntityCallbackImpl<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle params) {
                // addDialog replaces a dialog with the same id, so a repeated notice does not
                // duplicate it.
                QbDialogHolder.getInstance().addDialog(dialog);
                for (ManagingDialogsCallbacks listener : callbackListeners) {
                    listener.onDialogCreated(dialog);
                }
            }
        });
    }

    public void addManagingDialogsCallbackListener(ManagingDialogsCallbacks listener) {
        // Null and already registered listeners are ignored, so each listener is called once per
        // event.
        if (listener != null && !callbackListeners.contains(listener)) {
            callbackListeners.add(listener);
        }
    }

    public void removeManagingDialogsCallbackListener(ManagingDialogsCallbacks listener) {
        // Removing a listener that is not registered changes nothing.
        callbackListeners.remove(listener);
    }

    public interface ManagingDialogsCallbacks {
        void onDialogCreated(QBChatDialog chatDialog);

        void onDialogUpdated(String dialogId);

        void onNewDialogLoaded(QBChatDialog chatDialog);
    }
}
