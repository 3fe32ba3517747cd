// Stand-in for the QuickBlox SDK class QBUsers.
package com.quickblox.users;

import com.quickblox.core.InProcessService;
import com.quickblox.core.Performer;
import com.quickblox.users.model.QBUser;

public class QBUsers {
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<>(() -> InProcessService.signUp(user));
    }

    /** Starts a session for the user, checking the password. */
    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<>(() -> {
            InProcessService.startSession(user);
            return InProcessService.authenticate(user);
        });
    }

    public static Performer<QBUser> getUser(final int id) {
        return new Performer<>(() -> InProcessService.getUser(id));
    }

    /** Updates the session user's own record. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(() -> InProcessService.updateUser(user));
    }
}
