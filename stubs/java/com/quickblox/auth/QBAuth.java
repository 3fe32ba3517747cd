// Stand-in for the QuickBlox SDK class QBAuth.
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.core.InProcessService;
import com.quickblox.core.Performer;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    /** An application session, with no user. */
    public static Performer<QBSession> createSession() {
        return new Performer<>(() -> new QBSession(InProcessService.startSession(null)));
    }

    /** A session for the user; fails unless the password is the one the user was created with. */
    public static Performer<QBSession> createSession(final QBUser user) {
        return new Performer<>(() -> new QBSession(InProcessService.startSession(user)));
    }
}
