/*
 * Gson maps each received thank-you from the snake_case keys in the annotations; a missing key
 * leaves ints at 0 and strings null.
 */
package com.talnovik.introze.payment.receivemodel;

import com.google.gson.annotations.SerializedName;

/**
 * One thank-you received, with its sender.
 */
public class ThankYouDatum {
    @SerializedName("by_user_id")
    public int byUserId;
    @SerializedName("by_first_name")
    public String byFirstName;
    @SerializedName("by_last_name")
    public String byLastName;
    @SerializedName("message")
    public String message;
    @SerializedName("amount")
    public int amount;
    @SerializedName("date")
    public String date;
    /**
     * Identifies the thank-you itself, separate from the sender's id.
     */
    @SerializedName("thank_you_id")
    public int thankYouId;
}
