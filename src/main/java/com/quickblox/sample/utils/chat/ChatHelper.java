package com.quickblox.sample.utils.chat;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.ArrayList;
import java.util.List;

/** The app's entry point to chat: login, dialogs and connection listeners. */
public class ChatHelper {
    private static ChatHelper instance;

    public static synchronized ChatHelper getInstance() {
        if (instance == null) {
            instance = new ChatHelper();
        }
        return instance;
    }

    /** The user logged in to chat, or null. */
    public static QBUser getCurrentUser() {
        // Null before login and after destroy.
        return QBChatService.getInstance().getUser();
    }

    public boolean isLogged() {
        return QBChatService.getInstance().isLoggedIn();
    }

    /** Logs in to chat unless already logged in; callbacks run on the main thread. */
    public void loginToChat(QBUser user, QBEntityCallback<Void> callback) {
        // When already logged in, the callback runs at once on the calling thread, with a null
        // result and a null bundle.
        if (isLogged()) {
            callback.onSuccess(null, null);
            return;
        }
        QBChatService.getInstance().login(user, callback);
    }

    public void destroy() {
        QBChatService.getInstance().destroy();
    }

    public void getDialogs(QBRequestGetBuilder requestBuilder, QBEntityCallback<ArrayList<QBChatDialog>> callback) {
        QBRestChatService.getChatDialogs(requestBuilder).performAsync(callback);
    }

    public void getDialogById(String dialogId, QBEntityCallback<QBChatDialog> callback) {
        QBRestChatService.getChatDialogById(dialogId).performAsync(callback);
    }

    /** A dialog with the given users (the current user joins it); an empty name for a one-to-one chat. */
    public void createDialogWithSelectedUsers(List<QBUser> users, String chatName, QBEntityCallback<QBChatDialog> callback) {
        // Only the given users' ids are listed here; adding the current user is left to the
        // service.
        List<Integer> occupantIds = new ArrayList<>();
        for (QBUser user : users) {
            occupantIds.add(user.getId());
        }
        QBChatDialog dialog = new QBChatDialog();
        dialog.setOccupantsIds(occupantIds);
        // An empty name is how a one-to-one chat is asked for, as in ChatActivity.startWithUsers.
        dialog.setName(chatName);
        QBRestChatService.createChatDialog(dialog).performAsync(callback);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // Listeners are kept by the chat service itself, so each one added must be removed when
        // its screen ends.
        QBChatService.getInstance().addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().removeConnectionListener(listener);
    }
}
