/*
 * Retrofit generates an implementation of these declarations against the base URL set in RFClient.
 * Each method returns an unexecuted Call that the caller runs with execute or enqueue. Methods
 * returning ResponseBody leave the reply raw for the caller to parse; typed returns are mapped by
 * Gson.
 */
package com.talnovik.introze.repository.server.rf;

import com.talnovik.introze.SuccessModel;
import com.talnovik.introze.accounttab.FeedJson;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.repository.server.rf.model.badge.RFAccountUnreadCount;
import com.talnovik.introze.repository.server.rf.model.badge.RFActivityUnreadCount;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend calls made through Retrofit; the first argument is the Basic authorization header.
 */
public interface RFService {

    @FormUrlEncoded
    @POST("verify_otp")
    Call<ResponseBody> verifyOtp(@Header("Authorization") String authorization, @Field("mobile") String mobile, @Field("otp") String otp);

    @FormUrlEncoded
    @POST("manual_sync")
    Call<SuccessModelServer> manualSync(@Header("Authorization") String authorization, @Field("contact_s3_key") String contactS3Key);

    @GET("get_introze_user")
    Call<ResponseBody> getIntrozeUser(@Header("Authorization") String authorization);

    /**
     * rel_id travels as a form field in the PUT body.
     */
    @FormUrlEncoded
    @PUT("mark_read")
    Call<ResponseBody> matchMarkRead(@Header("Authorization") String authorization, @Field("rel_id") int relId);

    @GET("for_you")
    Call<ResponseBody> getForYouResult(@Header("Authorization") String authorization);

    @GET("by_you")
    Call<ResponseBody> getByYouResult(@Header("Authorization") String authorization);

    @GET("by_you_count")
    Call<RFActivityUnreadCount> getByUCount(@Header("Authorization") String authorization);

    /**
     * The my_money reply is read only for its unread received count.
     */
    @GET("my_money")
    Call<RFAccountUnreadCount> getAccountCount(@Header("Authorization") String authorization);

    @GET("new_match")
    Call<ResponseBody> getMatchList(@Header("Authorization") String authorization);

    /**
     * The id fills the path, so 42 becomes get_user_detail/42.
     */
    @GET("get_user_detail/{id}")
    Call<ResponseBody> getUserDetail(@Header("Authorization") String authorization, @Path("id") int userId);

    /**
     * Example: search "ann" and page 2 give feeds?search=ann&page=2; a null search is left out of
     * the URL.
     */
    @GET("feeds")
    Call<ResponseBody> getFeedData(@Header("Authorization") String authorization, @Query("search") String search, @Query("page") int page);

    /**
     * FeedJson is serialized to a JSON request body by the Gson converter.
     */
    @POST("add_feeds")
    Call<ResponseBody> addFeeds(@Header("Authorization") String authorization, @Body FeedJson feedJson);

    /**
     * The email id fills the path, and the reply is parsed into SuccessModel.
     */
    @DELETE("email/{id}")
    Call<SuccessModel> onDeleteEmail(@Header("Authorization") String authorization, @Path("id") int emailId);
}
