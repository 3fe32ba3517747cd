/*
 * Gson maps each sent thank-you from the snake_case keys in the annotations; a missing key leaves
 * ints at 0 and strings null.
 */
package com.talnovik.introze.payment.sentmodel;

import com.google.gson.annotations.SerializedName;

/**
 * One thank-you sent, with its recipient.
 */
public class ThankYouDatum {
    /**
     * The to_ keys name the recipient, where the received model uses by_ keys for the sender.
     */
    @SerializedName("to_user_id")
    public int toUserId;
    @SerializedName("to_first_name")
    public String toFirstName;
    @SerializedName("to_last_name")
    public String toLastName;
    @SerializedName("message")
    public String message;
    @SerializedName("amount")
    public int amount;
    @SerializedName("date")
    public String date;
    @SerializedName("thank_you_id")
    public int thankYouId;
}
