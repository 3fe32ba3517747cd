/*
 * Gson model for a reply carrying a message and a success flag. As a Boolean, success stays null
 * when the key is absent.
 */
package com.talnovik.introze;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SuccessModelResponse {

    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("success")
    public Boolean success;
}
