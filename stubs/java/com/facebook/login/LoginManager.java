// Stand-in for the Facebook SDK's LoginManager.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

/**
 * Signs in the account a test has set with {@link #setTestAccount}; with none set a login is
 * cancelled, as when the user backs out of the sign-in.
 */
public class LoginManager {

    private static LoginManager instance;

    private JSONObject account;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * For tests: the account that signs in from now on, as its Graph fields ("id" required,
     * "first_name", "last_name", "email", ...); null for none.
     */
    public synchronized void setTestAccount(JSONObject account) {
        if (account != null && !account.has("id")) {
            throw new IllegalArgumentException("The account needs an id");
        }
        this.account = account;
    }

    /** The fields of the account the token was issued to, while it is the current token. */
    public synchronized JSONObject getAccount(AccessToken accessToken) {
        if (account == null || accessToken == null || accessToken != AccessToken.getCurrentAccessToken()
                || !accessToken.getUserId().equals(account.optString("id"))) {
            return null;
        }
        return account;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Signs in with the given read permissions; the result reaches the callback on the main thread. */
    public void logIn(final Collection<String> permissions, final FacebookCallback<LoginResult> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject signingIn;
            synchronized (LoginManager.this) {
                signingIn = account;
            }
            if (callback == null) {
                return;
            }
            if (signingIn == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                    signingIn.optString("id"), permissions);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(signingIn.optString("id"),
                    signingIn.optString("first_name"), signingIn.optString("last_name")));
            callback.onSuccess(new LoginResult(token));
        });
    }
}
