// Stand-in for the Facebook SDK's GraphRequest.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A "me" request: answers, on the main thread, the fields named by the "fields" parameter (all
 * fields when none are named) of the account the token was issued to, while that token is the
 * current one; "email" only with the "email" permission.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        JSONObject account = LoginManager.getInstance().getAccount(accessToken);
        if (account == null) {
            return new GraphResponse(null, new FacebookException("The access token is not valid"));
        }
        String fields = parameters.getString("fields");
        try {
            JSONObject object = new JSONObject();
            object.put("id", account.get("id"));
            // With no "fields" this stub copies every account field, while the Graph API gives
            // only default fields (id, name).
            Iterator<String> names = fields != null ? Arrays.asList(fields.split(",")).iterator() : account.keys();
            while (names.hasNext()) {
                String field = names.next().trim();
                // the address is only given to a token granted the "email" permission
                boolean granted = !"email".equals(field) || accessToken.getPermissions().contains("email");
                if (account.has(field) && granted) {
                    object.put(field, account.get(field));
                }
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
