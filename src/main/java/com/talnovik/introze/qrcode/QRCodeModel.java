/*
 * Gson maps each field to the snake_case key in its annotation. QRCodeActivity writes this card
 * and, when reading one, treats user_id 0 as no card.
 */
package com.talnovik.introze.qrcode;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A person's contact card, passed as JSON between the invitation, QR and scanner screens.
 */
public class QRCodeModel {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("profile_image")
    public String profileImage;
    @SerializedName("mobile")
    public String mobile;
    /**
     * Null unless setMultipleEmails is called; Gson then omits the key when writing.
     */
    @SerializedName("multiple_emails")
    public ArrayList<String> multipleEmails;

    public QRCodeModel(int userId, String firstName, String lastName, String email, String profileImage, String mobile) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.profileImage = profileImage;
        this.mobile = mobile;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in the card.
     */
    public void setMultipleEmails(ArrayList<String> emails) {
        this.multipleEmails = emails;
    }
}
