package com.talnovik.introze.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.badge.BadgeUnreadCount;
import com.talnovik.introze.repository.server.rf.model.badge.RFAccountUnreadCount;
import com.talnovik.introze.repository.server.rf.model.badge.RFActivityUnreadCount;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BadgeCountAsyncTask extends AsyncTask<String, Void, String> {

    private String TAG = "dBadgeCountAsyncTask";

    private Context context;
    private RFService service = RFClient.getClient().create(RFService.class);

    public static final String BADGE_COUNT = "badge_count";
    public static final String BADGE_COUNT_RECEIVER = "badge_count_receiver";

    public BadgeCountAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {

        String userId = strings[0];
        // only the "for you" count is fetched; the other two counts are sent as 0
        int forUCount = getForUCount(userId);


        BadgeUnreadCount badgeUnreadCount = new BadgeUnreadCount(0, forUCount, 0);

        Gson gson = new Gson();

        String data = gson.toJson(badgeUnreadCount);

        return data;
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute(data);

        Intent intent = new Intent(BADGE_COUNT_RECEIVER);
        intent.putExtra(BADGE_COUNT, data);

        context.sendBroadcast(intent);
    }

    private int getForUCount(String userId) {
        if (!JConnectionUtils.isConnectedToInternet(context))
            return 0;

        Call<ResponseBody> reqCount = service.getForYouResult(userId);

        try {
            Response<ResponseBody> response = reqCount.execute();
            if (response.body() == null)
                return 0;
            String body = response.body().string();

            JSONObject object = new JSONObject(body);
            if (TextUtils.equals("success", object.getString("result"))) {

                if (object.has("invitations")) {

                    JSONArray invitationsArray = object.getJSONArray("invitations");

                    int unreadCount = 0;

                    for (int i = 0; i < invitationsArray.length(); ++i) {
                        JSONObject invitationObj = invitationsArray.getJSONObject(i);
                        if ((invitationObj.getInt("user_2_status") == 0 && invitationObj.getInt("person") == 2) || (invitationObj.getInt("user_1_status") == 0 && invitationObj.getInt("person") == 1)) ++unreadCount;
                    }

                    Log.d(TAG, " unreadCount : " + unreadCount);

                    return unreadCount;
                }
            }
        } catch (IOException | JSONException e) {
        }

        return 0;
    }

    private int getByUCount(String userId) {
        if (!JConnectionUtils.isConnectedToInternet(context))
            return 0;

        Call<RFActivityUnreadCount> activityUnreadCount = service.getByUCount(userId);
        try {
            Response<RFActivityUnreadCount> response = activityUnreadCount.execute();
            if (response.isSuccessful()) {
                return response.body().unreadCount;
            }
        } catch (IOException ignored) {
        }
        return 0;
    }

    private int getAccountCount(String userId) {
        if (!JConnectionUtils.isConnectedToInternet(context))
            return 0;

        Call<RFAccountUnreadCount> accountUnreadCount = service.getAccountCount(userId);
        try {
            Response<RFAccountUnreadCount> response = accountUnreadCount.execute();
            if (response.isSuccessful()) {
                return response.body().unreadRecCount;
            }
        } catch (IOException ignored) {
        }
        return 0;
    }
}
