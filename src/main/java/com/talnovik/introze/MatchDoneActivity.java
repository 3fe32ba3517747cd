/*
 * Fragment shown after a match, offering two actions: open the thank-you payment screen for the
 * user in the model's by fields, or message the related user. Messaging is a chain: getUserDetail
 * fetches the related user's chat id, markReadMatch marks the match read with it, and callChat
 * opens the chat when chat is initialised. Both requests share the tries counter through retry,
 * and tries is reset to 0 when messaging starts and after each successful request, so each request
 * gets up to 3 attempts. One CustomProgress instance pd is created on first use and reshown by
 * every step.
 */
package com.talnovik.introze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.match.MatchModel;
import com.talnovik.introze.payment.SendThankUActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchDoneActivity extends Fragment implements View.OnClickListener {

    private Button btnSendThankU;
    /**
     * Parsed from the JSON argument in onCreateView; supplies the by-user fields for the thank-you
     * screen and the related user's ids for messaging.
     */
    private ActivityModel model;


    private Button btnSendMessage;
    private SharedPreferences spIntroze;
    private String byFullName, relFullName;
    private int userId2,userId1;
    private final String TAG="MatchDone";
    private CustomProgress pd;
    /**
     * Attempt counter for the current request, shared by getUserDetail and markReadMatch through
     * retry.
     */
    private int tries;
    Typeface tfHeader;
    String fontPathHeader = "itcavantgardestd-bold.ttf";

    /**
     * Puts both names and the model's JSON into the fragment arguments, which survive fragment
     * re-creation; onCreateView reads them back by the same keys.
     */
    public static MatchDoneActivity getInstance(String byFullName, String relFullName, String model) {
        Bundle bundle = new Bundle();
        bundle.putString("by_full_name", byFullName);
        bundle.putString("rel_full_name", relFullName);
        bundle.putString(ActivityModel.class.getName(), model);
        MatchDoneActivity doneActivity = new MatchDoneActivity();
        doneActivity.setArguments(bundle);
        return doneActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_match_done, null);
        Bundle bundle = getArguments();
        byFullName = bundle.getString("by_full_name");
        relFullName = bundle.getString("rel_full_name");
        // Rebuilds the ActivityModel from the JSON string stored by getInstance.
        model = new Gson().fromJson(bundle.getString(ActivityModel.class.getName()), ActivityModel.class);

        TextView btnSendMessage = view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setText("Send Message to "+relFullName);

        btnSendThankU = view.findViewById(R.id.btnThankYou);
        btnSendThankU.setText("Send Thank you $$$ to "+byFullName);
        btnSendThankU.setOnClickListener(this);

        // Messaging is bound to the llSendMessage container, not to the btnSendMessage text view
        // found above.
        view.findViewById(R.id.llSendMessage).setOnClickListener(this);
        spIntroze = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        return view;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnThankYou:
                sendThankU();


                break;
            case R.id.llSendMessage:
                sendMessage();
                break;

        }

    }




    /**
     * Marks the match read, then opens chat. A null result, a non-success state or a parse error
     * calls this method again, up to 3 tries in all; then an error toast shows. It stops early
     * when the device goes offline.
     */
    private void markReadMatch(MatchModel model){
        Log.d("RElId", model.rel_id+" Rel Id");

        if (!JConnectionUtils.isConnectedToInternet(getActivity()))
        {
            return;
        }

        // The first step to run creates and shows pd; later steps only show the same instance
        // again.
        if (pd==null)
        {
            pd=CustomProgress.show(getActivity(),null,false,false,null);
        }
        else
            pd.show();

        Ion.with(this)
                .load("PUT", "https://api.service.example/mark_read")
                .setHeader("Authorization", JUtils.getHeader(spIntroze))
                .setBodyParameter("rel_id",""+model.rel_id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("MarkResult", ""+result);

                        // Dismissed before the result is checked, so a retry shows it again when
                        // the request reruns.
                        pd.dismiss();
                        if (result==null)
                        {  retry(() -> markReadMatch(model));
                            return;
                        }
                        try {
                            JSONObject jb = new JSONObject(result);
                            // Success here is the string "success" in the result field, unlike
                            // getUserDetail, which reads a boolean success field.
                            String state=jb.getString("result");
                            if (TextUtils.equals("success",state))
                            {
                                // Clears the counter after success; the host must be a
                                // HomeActivity, because the cast fails for any other activity, and
                                // its match count is refreshed before chat opens.
                                tries = 0;
                                ((HomeActivity)getActivity()).getMatchCount();
                                callChat(model);

                            }
                            else
                                retry(() -> markReadMatch(model));

                        } catch (JSONException e1) {
                            retry(() -> markReadMatch(model));

                        }
                    }
                });
    }

    /**
     * Passes the by-user's id, "first last" name and picture URL to SendThankUActivity, then runs
     * the host activity's back handling.
     */
    private void sendThankU()
    {
        Intent intent = new Intent(getActivity(), SendThankUActivity.class);
        intent.putExtra("user_id",model.byUserId);
        intent.putExtra("user_name",model.byFirstName+" "+model.byLastName);
        intent.putExtra("url_user_pic",model.urlByUser);
        startActivity(intent);
        getActivity().onBackPressed();
    }

    private void sendMessage()
    {
        // Starts a fresh chain with a full budget of three attempts on each tap.
        tries = 0;
        getUserDetail();
    }

    /** Repeats a failed request while fewer than 3 tries were made, else shows the error. */
    private void retry(Runnable request)
    {
        // Pre-increment: from 0, two failures raise tries to 1 and 2 and rerun the request, and
        // the third raises it to 3 and shows the toast, so three attempts in all.
        if (++tries < 3)
            request.run();
        else
            Toast.makeText(getActivity(), R.string.error_no_response, Toast.LENGTH_SHORT).show();
    }

    private void callChat(MatchModel model)
    {

        // Chat opens only once is_chat_init is true in the user preferences; the static JSession
        // fields are filled with the peer's name, id and picture URL before opening.
        if (spIntroze.getBoolean("is_chat_init", false)) {
            JSession.chatUserName=model.name;
            JSession.introzeId=""+model.rel_user_id;
            JSession.urlRel=model.url;
            openChat(model.chatId);
        } else {
            // When chat is not initialised, nothing is retried; the user sees the toast and must
            // tap again.
            Toast.makeText(getActivity(), "Chat initializing please wait...", Toast.LENGTH_SHORT).show();
        }
    }


    private void getUserDetail()
    {
        if (pd==null)
        {
            pd=CustomProgress.show(getActivity(),null,false,false,null);
        }
        else
            pd.show();


        // Fetches the related user's chat id and then marks the match read. Any error, failure or
        // parse exception repeats the request, up to 3 tries in all.
        Ion.with(this)
                .load("GET", "https://api.service.example/get_user_detail/"+model.relUserId)
                .setHeader("Authorization", JUtils.getHeader(spIntroze))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        pd.dismiss();


                        Log.d(TAG, ""+result);

                        // Only a non-null exception counts as a transport failure here; a missing
                        // or malformed body is handled by the JSON parse below.
                        if (e!=null)
                        {
                            retry(() -> getUserDetail());
                            return;
                        }


                        try {
                            JSONObject jb = new JSONObject(result);
                            boolean isSuccess = jb.getBoolean("success");

                            if (isSuccess) {

                                // Builds a MatchModel with the fetched chat id plus the related
                                // user's name, picture and ids; the remaining constructor slots
                                // get empty, zero or null values.
                                int chatId = jb.getJSONObject("data").getInt("user_chat_id");
                                MatchModel matchModel = new MatchModel(model.getRelFullName(), "",
                                        model.urlProfile,chatId, null, null, 0, 0,
                                        model.relId, model.relUserId,0,null,null,null,"","","",0,0);


                                // Resets the counter so markReadMatch gets its own three attempts.
                                tries = 0;
                                markReadMatch(matchModel);

                            }
                            else
                            {
                                retry(() -> getUserDetail());
                            }
                        } catch (JSONException ex) {
                            retry(() -> getUserDetail());



                        }
                    }
                });
    }

    /**
     * Wraps the chat id in a one-element occupant list and hands it, with the shared progress
     * view, to ChatActivity.startWithUsers.
     */
    public void openChat(int chatId) {
        ArrayList<QBUser> dialogOccupantsList = new ArrayList<>();
        dialogOccupantsList.add(new QBUser(chatId));

        if (pd==null)
        {
            pd=CustomProgress.show(getActivity(),null,false,false,null);
        }
        else
            pd.show();
        ChatActivity.startWithUsers(getActivity(), dialogOccupantsList, pd);
    }
}
