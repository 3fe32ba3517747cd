// Stand-in for the Facebook SDK's LoginButton.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A button that starts a login with its read permissions and reports it to its callback. */
public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Continue with Facebook");
        }
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    /**
     * The callbackManager is ignored; the Facebook SDK registers the callback with it to receive
     * the login's activity result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Opens no sign-in activity.
        LoginManager.getInstance().logIn(readPermissions, callback);
        return true;
    }
}
