// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** The deep link an app was opened with. */
public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
