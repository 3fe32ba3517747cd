// Stand-in for the QuickBlox SDK class QBSessionManager.
package com.quickblox.auth.session;

import com.quickblox.core.InProcessService;

public class QBSessionManager {
    private static final QBSessionManager INSTANCE = new QBSessionManager();

    public static QBSessionManager getInstance() {
        return INSTANCE;
    }

    /** The current user session's parameters, or null when no user has a session. */
    public QBSessionParameters getSessionParameters() {
        Integer userId = InProcessService.getSessionUserId();
        return userId == null ? null : new QBSessionParameters(userId);
    }
}
