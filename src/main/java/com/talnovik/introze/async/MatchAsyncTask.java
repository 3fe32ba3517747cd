package com.talnovik.introze.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.match.MatchModel;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.quickblox.chat.model.QBChatDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MatchAsyncTask extends AsyncTask<String, Void, List<ArrayList<MatchModel>>> {

    private static final String TAG = "dMatchAsyncTask";

    private Context context;
    private int attempts;

    public static final String MATCH_RECEIVER = "match_receiver";
    public static final String MATCH_DATA = "data";

    public MatchAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<ArrayList<MatchModel>> doInBackground(String... strings) {

        List<ArrayList<MatchModel>> dataList = new ArrayList<>();

        ArrayList<MatchModel> matchList = getMatchList(strings[0]);

        dataList.add(matchList);

        // no chat dialogs are loaded here, so the unread list stays empty
        ArrayList<QBChatDialog> recentList = new ArrayList<>();

        ArrayList<MatchModel> unreadMatchList = new ArrayList<>();

        for (QBChatDialog dialog : recentList) {
            MatchModel model = containChatId(matchList, dialog);
            if (model != null) {
                unreadMatchList.add(model);
            }
        }

        dataList.add(unreadMatchList);

        return dataList;
    }

    private MatchModel containChatId(ArrayList<MatchModel> matchList, QBChatDialog dialog) {

        ArrayList<Integer> occupants = new ArrayList<>();
        occupants.add(dialog.getOccupants().get(0));
        occupants.add(dialog.getOccupants().get(1));

        for (MatchModel model : matchList) {
            if (occupants.contains(model.user1ChatId) && occupants.contains(model.user2ChatId)) {
                model.count = dialog.getUnreadMessageCount();
                return model;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<ArrayList<MatchModel>> dataList) {
        super.onPostExecute(dataList);

        Intent intent = new Intent(MATCH_RECEIVER);
        intent.putExtra(MATCH_DATA, new Gson().toJson(new MatchData(dataList)));
        context.sendBroadcast(intent);
    }

    // on failure the request is retried, up to 3 tries in all; null when every try failed, which
    // the receiver takes as no new list
    private ArrayList<MatchModel> getMatchList(String userId) {
        if (!JConnectionUtils.isConnectedToInternet(context))
            return new ArrayList<>();

        ArrayList<MatchModel> matchModels = new ArrayList<>();

        try {
            RFService service = RFClient.getClient().create(RFService.class);

            Call<ResponseBody> matchListCall = service.getMatchList(userId);
            Response<ResponseBody> response = matchListCall.execute();
            if (!response.isSuccessful())
                return ++attempts < 3 ? getMatchList(userId) : null;
            else {
                String body = response.body().string();
                Log.d(TAG, "Match List "+body);

                JSONObject object = new JSONObject(body);
                if (TextUtils.equals("success", object.getString("result"))) {
                    if (object.has("new_match")) {
                        JSONArray newMatch = object.getJSONArray("new_match");
                        for (int i = 0; i < newMatch.length(); ++i) {
                            JSONObject innerObj = newMatch.getJSONObject(i);
                            String matchedUserFirstName = innerObj.getString("rel_first_name");
                            String matchedUserLastName = innerObj.getString("rel_last_name");
                            String byUserName = innerObj.getString("by_first_name") + " " +innerObj.getString("by_last_name");
                            String createdOn = JUtils.getDateInDotFormat(innerObj.getString("created_on"));
                            Log.d("MyCreateOn",createdOn+"hhkkkjj");
                            matchModels.add(new MatchModel(matchedUserFirstName + " " + matchedUserLastName,
                                    matchedUserFirstName,
                                    innerObj.getString("rel_user_image"),
                                    innerObj.getInt("rel_chat_id"),
                                    byUserName,
                                    createdOn,
                                    innerObj.getInt("relation_type"),
                                    innerObj.getInt("read_flag"),
                                    innerObj.getInt("rel_id"),
                                    innerObj.getInt("rel_user_id"),
                                    innerObj.getInt("by_user_id"),
                                    innerObj.getString("reason"),
                                    innerObj.optString("by_user_image"),
                                    innerObj.optString("by_fb_id"),
                                    innerObj.optString("rel_identifier"),
                                    innerObj.optString("by_identifier"),
                                    innerObj.optString("rel_fb_id"),
                                    innerObj.optInt("user1_chat_id"),
                                    innerObj.optInt("user2_chat_id")));
                        }
                    }
                } else
                    return ++attempts < 3 ? getMatchList(userId) : null;

            }
        } catch (IOException | JSONException e) {
            return ++attempts < 3 ? getMatchList(userId) : null;
        }

        return matchModels;
    }

    public class MatchData {
        public List<ArrayList<MatchModel>> data = new ArrayList<>();

        public MatchData(List<ArrayList<MatchModel>> dataList) {
            this.data = dataList;
        }
    }

}
