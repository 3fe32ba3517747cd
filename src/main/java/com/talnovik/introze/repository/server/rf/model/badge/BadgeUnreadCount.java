/*
 * Without annotations, Gson uses these field names as JSON keys, so renaming a field breaks the
 * receiver. The activity badge sums the two activity counts, so 3 by-you and 2 for-you give 5.
 */
package com.talnovik.introze.repository.server.rf.model.badge;

/**
 * Unread counts sent from BadgeCountAsyncTask to HomeActivity as JSON.
 */
public class BadgeUnreadCount {
    public int activityByUUnreadCount;
    public int activityForUUnreadCount;
    public int accountUnreadCount;

    public BadgeUnreadCount(int activityByUUnreadCount, int activityForUUnreadCount, int accountUnreadCount) {
        this.activityByUUnreadCount = activityByUUnreadCount;
        this.activityForUUnreadCount = activityForUUnreadCount;
        this.accountUnreadCount = accountUnreadCount;
    }

    public int getActivityUnreadCount() {
        return activityForUUnreadCount + activityByUUnreadCount;
    }
}
