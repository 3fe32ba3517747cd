// Stand-in for the QuickBlox SDK class QBSession.
package com.quickblox.auth.session;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    /** The session's user, null for an application session. */
    public Integer getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "QBSession{userId=" + userId + "}";
    }
}
