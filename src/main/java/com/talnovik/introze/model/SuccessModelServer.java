/*
 * Gson model of a plain server reply: a boxed success flag, null when absent, and a message.
 */
package com.talnovik.introze.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SuccessModelServer {
    @Expose
    @SerializedName("success")
    public Boolean success;
    @Expose
    @SerializedName("message")
    public String message;
}
