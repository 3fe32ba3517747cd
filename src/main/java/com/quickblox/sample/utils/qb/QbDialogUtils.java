package com.quickblox.sample.utils.qb;

import com.quickblox.chat.model.QBChatDialog;

public class QbDialogUtils {
    /** The name the service gives the dialog for the current user (the other person's, for a one-to-one chat). */
    public static String getDialogName(QBChatDialog dialog) {
        // Returns the dialog's own name; no occupant lookup happens here.
        return dialog.getName();
    }
}
