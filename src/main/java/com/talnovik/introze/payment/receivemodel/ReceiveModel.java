/*
 * Gson fills success and the thank_you_data list, one item per received thank-you, with sender
 * details.
 */
package com.talnovik.introze.payment.receivemodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of thank_you_received.
 */
public class ReceiveModel {
    @SerializedName("success")
    public boolean success;
    @SerializedName("thank_you_data")
    public List<ThankYouDatum> thankYouData;
}
