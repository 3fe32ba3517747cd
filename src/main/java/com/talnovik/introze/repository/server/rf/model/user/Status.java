/*
 * Gson data holder for four free-text strings, one per introduction kind. Any key missing from the
 * JSON leaves its field null.
 */
package com.talnovik.introze.repository.server.rf.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * The four "introduce me to" texts.
 */
public class Status {
    @SerializedName("business")
    public String business;
    @SerializedName("dating")
    public String dating;
    @SerializedName("friendship")
    public String friendship;
    @SerializedName("mutual_interests")
    public String mutualInterests;
}
