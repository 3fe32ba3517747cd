// Part of the QuickBlox SDK stand-in (no SDK class of this name): the in-memory chat service that
// the stand-in's users, sessions, dialogs, messages and push subscriptions live in.
package com.quickblox.core;

import android.text.TextUtils;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** One store for the whole JVM. Every method returns copies, never the stored objects. */
public final class InProcessService {

    private static final class Dialog {
        String id;
        String name;
        List<Integer> occupants;
        final List<Message> messages = new ArrayList<>();
        long lastActivity;
    }

    private static final class Message {
        QBChatMessage data;
        final Set<Integer> readBy = new HashSet<>();
    }

    private static final class Subscription {
        int userId;
        QBSubscription data;
    }

    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private static final List<Subscription> subscriptions = new ArrayList<>();
    /** The user of the current REST session; null when there is none or only an application session. */
    private static Integer sessionUserId;
    private static int lastId;
    private static long activityCounter;

    private InProcessService() {
    }

    /** Forgets every user, session, dialog and subscription (a test's own call, like the backend's reset). */
    public static synchronized void reset() {
        users.clear();
        dialogs.clear();
        subscriptions.clear();
        sessionUserId = null;
    }

    // Users and sessions

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user == null || TextUtils.isEmpty(user.getLogin()) || TextUtils.isEmpty(user.getPassword())) {
            throw new QBResponseException("login and password are required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = copy(user, true);
        stored.setId(++lastId);
        users.put(stored.getId(), stored);
        return copy(stored, false);
    }

    /** The stored user (by id, else by login) when the password is the one it was created with. */
    public static synchronized QBUser authenticate(QBUser user) throws QBResponseException {
        QBUser stored = user == null ? null
                : user.getId() != null ? users.get(user.getId()) : findByLogin(user.getLogin());
        if (stored == null || user.getPassword() == null || !user.getPassword().equals(stored.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        return copy(stored, false);
    }

    /** Starts a session: for the given user (password checked), or an application session for null. */
    public static synchronized Integer startSession(QBUser user) throws QBResponseException {
        sessionUserId = user == null ? null : authenticate(user).getId();
        return sessionUserId;
    }

    public static synchronized Integer getSessionUserId() {
        return sessionUserId;
    }

    public static synchronized QBUser getUser(int id) throws QBResponseException {
        QBUser stored = users.get(id);
        if (stored == null) {
            throw new QBResponseException("User not found");
        }
        return copy(stored, false);
    }

    /** Updates the session user's own name and email. */
    public static synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        int me = requireSessionUser();
        if (user == null || user.getId() == null || user.getId() != me) {
            throw new QBResponseException("Forbidden. Need user.");
        }
        QBUser stored = users.get(me);
        if (user.getFullName() != null) {
            stored.setFullName(user.getFullName());
        }
        if (user.getEmail() != null) {
            stored.setEmail(user.getEmail());
        }
        return copy(stored, false);
    }

    // Dialogs and messages (as the session user)

    /** Creates a dialog of the given occupants and the session user; a nameless one-to-one dialog is reused. */
    public static synchronized QBChatDialog createDialog(QBChatDialog request) throws QBResponseException {
        int me = requireSessionUser();
        Set<Integer> occupants = new LinkedHashSet<>(request.getOccupants());
        occupants.add(me);
        for (Integer id : occupants) {
            if (id == null || !users.containsKey(id)) {
                throw new QBResponseException("Occupant " + id + " not found");
            }
        }
        if (occupants.size() < 2) {
            throw new QBResponseException("A dialog needs another occupant");
        }
        String name = request.getName() == null ? "" : request.getName();
        for (Dialog d : dialogs.values()) {
            if (name.isEmpty() && d.name.isEmpty() && occupants.size() == 2 && new HashSet<>(d.occupants).equals(occupants)) {
                return view(d, me);
            }
        }
        Dialog d = new Dialog();
        // The backend gives dialogs 24-hex-digit ObjectId strings; this stub formats the shared
        // counter instead. That counter is also used for user, message and subscription ids, so
        // dialog ids rise in sequence and skip numbers.
        d.id = String.format("%024x", ++lastId);
        d.name = name;
        d.occupants = new ArrayList<>(occupants);
        d.lastActivity = ++activityCounter;
        dialogs.put(d.id, d);
        return view(d, me);
    }

    /** The session user's dialogs, latest activity first, paged by the builder. */
    public static synchronized ArrayList<QBChatDialog> getDialogs(QBRequestGetBuilder builder) throws QBResponseException {
        int me = requireSessionUser();
        List<Dialog> mine = new ArrayList<>();
        for (Dialog d : dialogs.values()) {
            if (d.occupants.contains(me)) {
                mine.add(d);
            }
        }
        mine.sort((a, b) -> Long.compare(b.lastActivity, a.lastActivity));
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (Dialog d : page(mine, builder)) {
            result.add(view(d, me));
        }
        return result;
    }

    public static synchronized QBChatDialog getDialog(String dialogId) throws QBResponseException {
        int me = requireSessionUser();
        return view(requireDialog(dialogId, me), me);
    }

    public static synchronized List<Integer> getOccupants(String dialogId) {
        Dialog d = dialogs.get(dialogId);
        return d == null ? new ArrayList<Integer>() : new ArrayList<>(d.occupants);
    }

    /** The dialog's messages, oldest first; reading them marks them read for the session user. */
    public static synchronized ArrayList<QBChatMessage> getMessages(String dialogId, QBRequestGetBuilder builder) throws QBResponseException {
        int me = requireSessionUser();
        ArrayList<QBChatMessage> result = new ArrayList<>();
        for (Message m : page(requireDialog(dialogId, me).messages, builder)) {
            m.readBy.add(me);
            result.add(new QBChatMessage(m.data));
        }
        return result;
    }

    /** Stores a message from the session user in its dialog (id, sender and send date set here). */
    public static synchronized QBChatMessage addMessage(QBChatMessage message) throws QBResponseException {
        int me = requireSessionUser();
        Dialog d = requireDialog(message.getDialogId(), me);
        Message m = new Message();
        m.data = new QBChatMessage(message);
        m.data.setId(String.format("%024x", ++lastId));
        m.data.setSenderId(me);
        m.data.setDateSent(System.currentTimeMillis() / 1000);
        m.readBy.add(me);
        d.messages.add(m);
        d.lastActivity = ++activityCounter;
        return new QBChatMessage(m.data);
    }

    // Push subscriptions (as the session user)

    /** Stores the subscription, replacing the session user's earlier one for the same device. */
    public static synchronized ArrayList<QBSubscription> createSubscription(QBSubscription subscription) throws QBResponseException {
        int me = requireSessionUser();
        subscriptions.removeIf(s -> s.userId == me && Objects.equals(s.data.getDeviceUdid(), subscription.getDeviceUdid()));
        Subscription s = new Subscription();
        s.userId = me;
        s.data = copy(subscription);
        s.data.setId(++lastId);
        subscriptions.add(s);
        ArrayList<QBSubscription> result = new ArrayList<>();
        result.add(copy(s.data));
        return result;
    }

    public static synchronized ArrayList<QBSubscription> getSubscriptions() throws QBResponseException {
        int me = requireSessionUser();
        ArrayList<QBSubscription> result = new ArrayList<>();
        for (Subscription s : subscriptions) {
            if (s.userId == me) {
                result.add(copy(s.data));
            }
        }
        return result;
    }

    // Helpers

    private static int requireSessionUser() throws QBResponseException {
        if (sessionUserId == null) {
            throw new QBResponseException("Unauthorized: no user session");
        }
        return sessionUserId;
    }

    private static Dialog requireDialog(String dialogId, int userId) throws QBResponseException {
        Dialog d = dialogs.get(dialogId);
        if (d == null || !d.occupants.contains(userId)) {
            throw new QBResponseException("Dialog not found");
        }
        return d;
    }

    private static <T> List<T> page(List<T> items, QBRequestGetBuilder builder) {
        int skip = builder == null ? 0 : Math.min(builder.getSkip(), items.size());
        int limit = builder == null || builder.getLimit() <= 0 ? 100 : builder.getLimit();
        return items.subList(skip, Math.min(items.size(), skip + limit));
    }

    private static QBUser findByLogin(String login) {
        for (QBUser u : users.values()) {
            if (u.getLogin().equals(login)) {
                return u;
            }
        }
        return null;
    }

    private static QBUser copy(QBUser user, boolean withPassword) {
        QBUser c = new QBUser(user.getLogin(), withPassword ? user.getPassword() : null);
        c.setId(user.getId());
        c.setFullName(user.getFullName());
        c.setEmail(user.getEmail());
        c.setTags(user.getTags());
        return c;
    }

    private static QBSubscription copy(QBSubscription s) {
        QBSubscription c = new QBSubscription(s.getNotificationChannel());
        c.setId(s.getId());
        c.setEnvironment(s.getEnvironment());
        c.setDeviceUdid(s.getDeviceUdid());
        c.setRegistrationID(s.getRegistrationID());
        return c;
    }

    /** The dialog as the user sees it: unnamed dialogs take the other occupants' names. */
    private static QBChatDialog view(Dialog d, int userId) {
        QBChatDialog v = new QBChatDialog();
        v.setDialogId(d.id);
        v.setOccupantsIds(d.occupants);
        List<String> others = new ArrayList<>();
        for (Integer id : d.occupants) {
            QBUser u = users.get(id);
            if (id != userId) {
                others.add(TextUtils.isEmpty(u.getFullName()) ? u.getLogin() : u.getFullName());
            }
        }
        v.setName(d.name.isEmpty() ? TextUtils.join(", ", others) : d.name);
        int unread = 0;
        for (Message m : d.messages) {
            if (!m.readBy.contains(userId)) {
                unread++;
            }
        }
        v.setUnreadMessageCount(unread);
        if (!d.messages.isEmpty()) {
            QBChatMessage last = d.messages.get(d.messages.size() - 1).data;
            v.setLastMessage(last.getBody());
            v.setLastMessageUserId(last.getSenderId());
            v.setLastMessageDateSent(last.getDateSent());
        }
        return v;
    }
}
