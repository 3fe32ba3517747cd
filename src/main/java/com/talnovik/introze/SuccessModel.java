package com.talnovik.introze;

import com.google.gson.annotations.SerializedName;

/**
 * Generic server reply: result ("success" or not) with a message or an error text.
 */
public class SuccessModel {
    /**
     * Compare result with "success". Gson leaves message or error null when the reply omits them.
     */
    @SerializedName("result")
    public String result;
    @SerializedName("message")
    public String message;
    @SerializedName("error")
    public String error;
}
