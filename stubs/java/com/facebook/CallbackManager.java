// Stand-in for the Facebook SDK's CallbackManager.
package com.facebook;

import android.content.Intent;

/**
 * Hands activity results on to the login. This stand-in's login opens no activity (its result is
 * posted straight to the button's callback), so no activity result belongs to it.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always reports a result as not handled, unlike the SDK's manager, which hands login
            // results to registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
