// Stand-in for the QuickBlox SDK class QBSessionParameters.
package com.quickblox.auth.session;

public class QBSessionParameters {
    private final Integer userId;

    QBSessionParameters(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
