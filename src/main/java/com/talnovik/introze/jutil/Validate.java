package com.talnovik.introze.jutil;

import android.util.Patterns;

/**
 * Input checks for the login and sign-up forms.
 */
public class Validate {

    /**
     * A null address returns false instead of throwing. Otherwise the whole string must match the
     * platform email pattern, not just a part of it.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
