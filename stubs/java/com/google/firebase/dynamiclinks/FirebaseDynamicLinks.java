// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Reads the deep link from the intent that opened the app. When the intent's data is a dynamic
 * link (a URL with a "link" query parameter, as {@link DynamicLink.Builder} makes), the deep link
 * is that parameter. A short link under the app's invite prefix, {@code https://<host>/i/<code>},
 * resolves to the invite it stands for, {@code https://<host>/?type=invite&id=<code>}. Otherwise
 * the deep link is the data itself. With no data the result is null.
 */
public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter(DynamicLink.PARAM_LINK) : null;
        List<String> path = data.getPathSegments();
        // Only this invite path is resolved, locally; Firebase resolves short links through its
        // service.
        if (link == null && path.size() == 2 && "i".equals(path.get(0))) {
            link = data.buildUpon().path("/").clearQuery().appendQueryParameter("type", "invite")
                    .appendQueryParameter("id", path.get(1)).build().toString();
        }
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }
}
