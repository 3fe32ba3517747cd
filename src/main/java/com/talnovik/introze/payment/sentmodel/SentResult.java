/*
 * Gson fills success and thank_you_data; isSuccess returns the parsed flag, which is false when
 * the key is absent.
 */
package com.talnovik.introze.payment.sentmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of thank_you_sent.
 */
public class SentResult {
    @SerializedName("success")
    public boolean success;
    @SerializedName("thank_you_data")
    public List<ThankYouDatum> thankYouData;

    public boolean isSuccess() {
        return success;
    }
}
