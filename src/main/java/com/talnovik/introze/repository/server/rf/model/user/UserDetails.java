/*
 * Gson target for the "data" object that User carries. The email list and status start non-null
 * when their keys are absent. getPhone turns a missing mobile into an empty string.
 */
package com.talnovik.introze.repository.server.rf.model.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "data" object of a user reply.
 */
public class UserDetails {
    @SerializedName("id")
    public int id;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("mobile")
    public String phone;
    @SerializedName("multiple_email")
    public List<Email> emails = new ArrayList<>();
    /**
     * Gson fills this from either "facebook_id" or "fb_id" when reading. It writes the field back
     * only as "facebook_id".
     */
    @SerializedName(value = "facebook_id", alternate = {"fb_id"})
    public String facebookId;
    @SerializedName("user_image")
    public String userImage;
    /**
     * Read from "feed" or "status", whichever the reply uses. Serialised as "feed".
     */
    @SerializedName(value = "feed", alternate = {"status"})
    public Status status = new Status();
    @SerializedName("balance")
    public int balance;
    @SerializedName("profile_points")
    public int profilePoints;
    @SerializedName("invite_code")
    public String inviteCode;
    @SerializedName("user_chat_id")
    public int userChatId;

    public String getPhone() {
        return phone == null ? "" : phone;
    }
}
