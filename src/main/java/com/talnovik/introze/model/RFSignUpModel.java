/*
 * Gson model of a sign-up reply: a result string and a nested user with an id, a token and a chat
 * id.
 */
package com.talnovik.introze.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RFSignUpModel {

    @Expose
    @SerializedName("result")
    public String result;
    @SerializedName("user")
    @Expose
    public User user;

    public User getUser() {
        return user;
    }

    /**
     * Returns the raw result String, not a boolean.
     */
    public String isResult() {
        return result;
    }

    public class User {
        @Expose
        @SerializedName("user_id")
        public Integer userId;
        @Expose
        @SerializedName("user_token")
        public String userToken;
        @Expose
        @SerializedName("chat_id")
        public Object chatId;
    }
}
