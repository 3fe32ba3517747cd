/*
 * Plain Gson data holder for one extra email address. Each field is bound to a JSON key, and the
 * constructor sets all three.
 */
package com.talnovik.introze.repository.server.rf.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * One of the user's email addresses.
 */
public class Email {
    @SerializedName("email")
    public String email;
    @SerializedName("id")
    public Integer id;
    @SerializedName("is_verified")
    public boolean isVerified;

    public Email(String email, Integer id, boolean isVerified) {
        this.email = email;
        this.id = id;
        this.isVerified = isVerified;
    }
}
