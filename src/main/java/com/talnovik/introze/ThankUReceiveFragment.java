/*
 * Shows a received thank-you. The sender's name, amount and message come from a JSON argument
 * parsed with Gson. The sender's profile is then fetched over HTTP with Ion to fill two avatars
 * and the chat id. When the profile reports a match, the chat button appears and, once chat is
 * initialized, opens a one-to-one QuickBlox chat. A thank-you detail request is also sent, but its
 * body is only logged. One progress dialog is created on demand and reused by the profile load and
 * the chat launch.
 */
package com.talnovik.introze;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.moneysettingslist.MyMoneyModel;
import com.talnovik.introze.tables.TableContacts;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThankUReceiveFragment extends Fragment {
    private static final String TAG = "ThankUReceive";
    private TextView tvShortName, tvByShortName;
    private SimpleDraweeView ivProfile, ivByUser;
    private String urlProfile;
    private SharedPreferences spUser;
    private CustomProgress pd;
    private ImageView ibChat;
    private int chatId;
    private String fullName;
    private int id;

    /**
     * Stores the JSON string under the key data. onCreateView reads it back from the arguments,
     * which survive fragment recreation.
     */
    public static ThankUReceiveFragment getInstance(String data) {
        Bundle args = new Bundle();
        args.putString("data", data);
        ThankUReceiveFragment fragment = new ThankUReceiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null root means the root view's layout params are not resolved against
        // the container.
        View v = inflater.inflate(R.layout.fragment_thank_u_received, null);
        TextView tvDollar = v.findViewById(R.id.tvDollar);
        TextView tvName1 = v.findViewById(R.id.tvName1);
        TextView tvName2 = v.findViewById(R.id.tvName2);
        TextView tvName3 = v.findViewById(R.id.tvName3);
        TextView tvMessage = v.findViewById(R.id.tvMessage);
        ivProfile = v.findViewById(R.id.ivProfile);
        tvShortName = v.findViewById(R.id.tvShortName);
        ivByUser = v.findViewById(R.id.ivByUser);
        tvByShortName = v.findViewById(R.id.tvByShortName);
        ibChat = v.findViewById(R.id.ibChat);
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // fullName and id are kept in fields because the chat click handler needs them later.
        MyMoneyModel model = new Gson().fromJson(getArguments().getString("data"), MyMoneyModel.class);
        fullName = model.fullName;
        id = model.id;


        tvDollar.setText(model.money);
        tvName1.setText(JUtils.uppercaseFirstLetters(model.fullName));
        tvName2.setText(JUtils.uppercaseFirstLetters(model.fullName));
        tvName3.setText(JUtils.uppercaseFirstLetters(model.fullName));
        tvMessage.setText(model.feed);

        // Both requests start at once and complete independently, in either order.
        getUserDetail(model.id);
        getThankUDetail(model.thankUId);
        return v;
    }

    /**
     * Fetches the thank-you detail with the stored authorization header and only logs the
     * response; nothing on screen depends on it.
     */
    private void getThankUDetail(int thankUId) {
        Ion.with(this).load("GET", "https://api.appservice.example/thank_you_detail/" + thankUId)
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.d(TAG, "Thank u detail result " + result);
            }
        });

    }

    private void getUserDetail(int id) {
        // Creates the progress dialog on first use and reshows the same instance afterwards.
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        Ion.with(this).load("GET", "https://api.appservice.example/get_user_detail/" + id)
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Dismissed before any check, so a failure or a malformed body still removes the
                // spinner.
                pd.dismiss();
                Log.d(TAG, "Thank U Receive Result " + result);
                // A network error, or a body without success set to true, leaves the views as
                // filled from the argument. A JSON parsing error is caught and ignored.
                if (e == null) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        if (jObj.getBoolean("success")) {
                            JSONObject jDataObj = jObj.getJSONObject("data");
                            // optString yields empty strings for missing user_image or fb_id
                            // before JUtils.getImageUrl combines them.
                            String urlMain = JUtils.getImageUrl(jDataObj.optString("user_image"),
                                    jDataObj.optString("fb_id"));
                            urlProfile = urlMain;
                            // optInt gives 0 for a missing user_chat_id or matched, so without a
                            // matched value of 1 the chat button stays hidden.
                            chatId = jDataObj.optInt("user_chat_id");
                            boolean isMatched = (jDataObj.optInt("matched") == 1);
                            processChatIcon(isMatched);
                            // Both avatars load the same URL and fall back to initials from the
                            // same name.
                            setUserProfile(Uri.parse(urlMain), fullName);
                            setByUserProfile(Uri.parse(urlMain), fullName);
                        }
                    } catch (JSONException ex) {

                    }
                }
            }
        });

    }

    private void processChatIcon(boolean isMatched) {
        // The button is wired and shown only on a match; otherwise it keeps its layout visibility.
        if (isMatched) {
            ibChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the contact at click time from fields set earlier: fullName and id
                    // from the argument, urlProfile and chatId from the profile response. lastName
                    // is empty, so the chat name becomes the full name followed by a space.
                    TableContacts tableContacts = new TableContacts();
                    tableContacts.firstName = fullName;
                    tableContacts.lastName = "";
                    tableContacts.introzeUserId = id;
                    tableContacts.urlPic = urlProfile;
                    tableContacts.chatId = chatId;
                    callChat(tableContacts);
                }
            });
            ibChat.setVisibility(View.VISIBLE);
        }
    }

    private void callChat(TableContacts tableContacts) {
        // Chat opens only once is_chat_init is stored as true; before that, a toast asks the user
        // to wait.
        if (spUser.getBoolean("is_chat_init", false)) {
            // The partner's name, id and picture go into JSession's static fields before the chat
            // starts.
            JSession.chatUserName = tableContacts.firstName + " "
                    + tableContacts.lastName;
            JSession.introzeId = "" + tableContacts.introzeUserId;
            JSession.urlRel = tableContacts.urlPic;
            openChat(tableContacts.chatId);
        } else {
            Toast.makeText(getActivity(), "Chat initializing please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    public void openChat(int chatId) {
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        // The opponent list holds a single user built from the chat id, and the progress dialog is
        // handed on to ChatActivity.startWithUsers.
        List<QBUser> opponents = new ArrayList<>();
        opponents.add(new QBUser(chatId));
        ChatActivity.startWithUsers(getActivity(), opponents, pd);
    }

    /**
     * When the image loads, the initials view is hidden. When loading fails, it shows two
     * uppercase letters taken from the name instead.
     */
    private void setUserProfile(Uri imageUri, final String name) {
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(JUtils.getTwoUpperChar(name));
                tvShortName.setVisibility(View.VISIBLE);
            }

        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setUri(imageUri)
                .build();
        ivProfile.setController(controller);
    }

    /**
     * Same pattern as setUserProfile, applied to the second avatar and its own initials view.
     */
    private void setByUserProfile(Uri imageUri, final String name) {
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvByShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvByShortName.setText(JUtils.getTwoUpperChar(name));
                tvByShortName.setVisibility(View.VISIBLE);
            }

        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setUri(imageUri)
                .build();
        ivByUser.setController(controller);
    }
}
