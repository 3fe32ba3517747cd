package com.talnovik.introze;

import android.content.Context;

/**
 * Sets up the chat SDK's application credentials before a chat call. The chat service used here
 * runs in process and takes no application keys, so there is nothing to set.
 */
public class QuickBloxCredential {

    public QuickBloxCredential() {
    }

    /**
     * Does nothing, so it may be called any number of times, before any chat call.
     */
    public void initCredentials(Context context) {
    }
}
