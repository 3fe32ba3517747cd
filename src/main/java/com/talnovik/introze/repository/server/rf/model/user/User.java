package com.talnovik.introze.repository.server.rf.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * A whole server reply that carries the signed-in user (login, sign-up, OTP, profile_tab).
 */
public class User {
    @SerializedName("success")
    public boolean success;
    @SerializedName("message")
    public String message;
    /**
     * Null when the reply has no data, which the QR screen shows as no profile.
     */
    @SerializedName("data")
    public UserDetails userDetails;
}
