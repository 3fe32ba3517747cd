// Stand-in for the QuickBlox SDK class QBChatService.
package com.quickblox.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.InProcessService;
import com.quickblox.core.Performer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's one chat connection: at most one user is logged in to chat at a time. */
public class QBChatService {
    private static final String TAG = "QBChatService";
    private static QBChatService instance;
    private static boolean debugEnabled;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final QBIncomingMessagesManager incomingMessagesManager = new QBIncomingMessagesManager();
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private QBUser user;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** Logs in as the user (by id, else login) when the password is the one it was created with. */
    public void login(final QBUser user, QBEntityCallback<Void> callback) {
        new Performer<Void>(() -> {
            QBUser stored = InProcessService.authenticate(user);
            QBChatService.this.user = user;
            user.setId(stored.getId());
            debug("logged in as " + stored.getId());
            for (ConnectionListener listener : connectionListeners) {
                // Listeners get a null connection here; Smack passes the live XMPPConnection.
                listener.connected(null);
                listener.authenticated(null, false);
            }
            return null;
        }).performAsync(callback);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /** The logged-in chat user, or null. */
    public QBUser getUser() {
        return user;
    }

    public void logout() throws SmackException.NotConnectedException {
        close();
    }

    public void logout(QBEntityCallback<Void> callback) {
        new Performer<Void>(() -> {
            close();
            return null;
        }).performAsync(callback);
    }

    /** Logs out and drops every listener. */
    public void destroy() {
        close();
        connectionListeners.clear();
        incomingMessagesManager.clear();
        systemMessagesManager.clear();
    }

    /** Null while no user is logged in to chat. */
    public QBIncomingMessagesManager getIncomingMessagesManager() {
        return user == null ? null : incomingMessagesManager;
    }

    /** Null while no user is logged in to chat. */
    public QBSystemMessagesManager getSystemMessagesManager() {
        return user == null ? null : systemMessagesManager;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    private void close() {
        if (user != null) {
            debug("logged out " + user.getId());
            user = null;
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosed();
            }
        }
    }

    /** Hands a stored dialog message to the logged-in user's listeners if that user is another occupant. */
    void deliver(final QBChatMessage message) {
        final QBUser me = user;
        List<Integer> occupants = InProcessService.getOccupants(message.getDialogId());
        if (me != null && !me.getId().equals(message.getSenderId()) && occupants.contains(me.getId())) {
            debug("message for " + me.getId() + " in " + message.getDialogId());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (me == user) {
                    incomingMessagesManager.dispatch(message);
                }
            });
        }
    }

    /** Hands a system message to the logged-in user's listeners if it is addressed to that user. */
    void deliverSystemMessage(final QBChatMessage message) {
        final QBUser me = user;
        if (me != null && me.getId().equals(message.getRecipientId())) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (me == user) {
                    systemMessagesManager.dispatch(message);
                }
            });
        }
    }

    private static void debug(String text) {
        if (debugEnabled) {
            Log.d(TAG, text);
        }
    }
}
