/*
 * quickbloxLogin chains two asynchronous QuickBlox calls. It first creates a session with the
 * given login and the stored user_token as password, then logs in to chat with the session's user
 * id. Either failure goes to onLoginError. So is_chat_init ends true only after both steps
 * succeed, and false after either fails. The caller's callback, which may be null, gets the chat
 * login's result or the first error.
 */
package com.talnovik.introze.quickblox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.jutil.Constant;

/**
 * Signs the app user in to QuickBlox chat: a session for the user, then the chat login. The
 * "user" preference is_chat_init records whether the chat can be opened.
 */
public class QuickBloxRequestMethod {

    public void quickbloxLogin(String login, Context context, Activity activity, String type, String extra,
                               final QBEntityCallback<Void> callback) {
        final SharedPreferences spUser = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Password is the saved "user_token"; an empty string is used when none is saved.
        final QBUser qbUser = new QBUser(login, spUser.getString("user_token", ""));
        QBAuth.createSession(qbUser).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                // The chat login needs the numeric user id, which comes from the session, not from
                // the login name.
                qbUser.setId(session.getUserId());
                QBChatService.getInstance().login(qbUser, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void result, Bundle bundle) {
                        // commit writes synchronously before the callback runs, so the caller
                        // already sees the new flag.
                        spUser.edit().putBoolean("is_chat_init", true).commit();
                        if (callback != null) {
                            callback.onSuccess(result, bundle);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        onLoginError(spUser, callback, e);
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                onLoginError(spUser, callback, e);
            }
        });
    }

    private void onLoginError(SharedPreferences spUser, QBEntityCallback<Void> callback, QBResponseException e) {
        // Cleared on either failure, so a true flag left from an earlier login does not survive a
        // failed one.
        spUser.edit().putBoolean("is_chat_init", false).commit();
        if (callback != null) {
            callback.onError(e);
        }
    }
}
