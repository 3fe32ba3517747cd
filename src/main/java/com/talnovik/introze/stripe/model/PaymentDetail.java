/*
 * Gson holder for the get_cc reply. It carries a success flag, a message and a nested Data with
 * the card's month, year and holder name, each read through a plain getter.
 */
package com.talnovik.introze.stripe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of get_cc: the card on file under "data".
 */
public class PaymentDetail {
    @SerializedName("success")
    public boolean success;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("month")
        public Integer month;
        @SerializedName("year")
        public Integer year;
        @SerializedName("name")
        public String name;

        public Integer getMonth() {
            return month;
        }

        public Integer getYear() {
            return year;
        }

        public String getName() {
            return name;
        }
    }
}
