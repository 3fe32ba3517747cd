/*
 * Shows another member's profile from a feed entry passed in as JSON, and lets the viewer chat,
 * call, text, add, block or mute that member. onCreate builds the header, then initView parses the
 * FeedModel, picks which actions appear, loads the picture with Fresco and fetches the member's
 * details from the server to fill in name, phone, introduction preferences and star rating. Block
 * and mute share one yes/no dialog: the isMuted flag, set just before it opens, tells the Yes
 * button which PUT request to send. A successful request marks matching local contact rows and
 * opens a one-button notice, whose button reads isFromSendMoney to decide between just closing and
 * finishing with a result for the caller.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JSimpleBuilderYesNo;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Utils;
import com.talnovik.introze.tables.TableContacts;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedProfileActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView tvName, tvBusiness, tvDating, tvFriendship, tvMutualFriend, tvIntroducedText, tvBlock, tvMute;
    private String TAG = "dFeedProfileActivity";
    private ImageView ivStarFirst, ivStarSecond, ivStarThird, ivStarFourth, ivStarFifth, ivAdd;
    private TextView tvPoints, tvShortName;
    private LinearLayout llPoints, llAdd, llMainBusiness, llMainDating, llMainFriendship, llMainMutualInterests;
    private LinearLayout llSendThankYou, llCall, llMessage;
    /**
     * Preferences file "user", read for user_id and user_token (auth header and own-profile check)
     * and for is_chat_init (chat gating); assigned in initView, which runs before any click can
     * need it.
     */
    private SharedPreferences spUser;
    private SimpleDraweeView ivProfile;
    private FeedModel model;
    /**
     * builderErrorOk with adErrorOk is the yes/no confirmation for block and mute;
     * builderErrorOkNew with adErrorOkNew is the one-button notice used for the thank-you message
     * and for block or mute success.
     */
    private JSimpleBuilderYesNo builderErrorOk;
    private AlertDialog adErrorOk;
    private JSimpleBuilderNew builderErrorOkNew;
    private AlertDialog adErrorOkNew;

    /**
     * Written by each block or mute trigger right before the confirmation opens; the Yes handler
     * in initDialog sends the mute request when true and the block request when false.
     */
    private boolean isMuted;
    /**
     * isFrom comes from the "feed_coming_from" extra and picks the result built in initDialogNew;
     * identifier is copied from the model and returned by the add action.
     */
    private String isFrom, identifier;
    /**
     * Created on the first openChat call and only reshown on later calls; it is handed to the chat
     * screen along with the user list.
     */
    private CustomProgress pd;
    /**
     * True after the thank-you tap, so the notice button only closes; block and mute success set
     * it false, so the same button finishes the activity with a result.
     */
    boolean isFromSendMoney;
    /**
     * Empty until getUserDetail receives a non-null phone number; the call and message actions
     * build their intents from it.
     */
    String mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initHeader must run before initView, because it looks up tvBlock and tvMute and initView
        // then hides both when the profile is the viewer's own.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_profile);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_profile));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvBlock = findViewById(R.id.tvBlock);
        tvMute = findViewById(R.id.tvMute);
        // Both are shown here by default; initView's own-profile check may hide them again.
        tvBlock.setVisibility(View.VISIBLE);
        tvMute.setVisibility(View.VISIBLE);

        tvBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isMuted to false before the dialog opens makes the Yes button send the
                // block request.
                isMuted = false;
                builderErrorOk.setErrorMessage("Warning", "Are you sure you want to block this user? Blocked users will not be able to send you introductions or chat with you.");
                adErrorOk.show();

            }
        });
        tvMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isMuted to true makes the Yes button in initDialog send the mute request
                // instead.
                isMuted = true;
                builderErrorOk.setErrorMessage("Warning", "Are you sure you want to mute this user? Muted users will not display in your feed but they can send you new introze invitations and chat with you.");
                adErrorOk.show();

            }
        });
    }

    private void initView() {

        // Both dialogs are built first, since every listener set up below and in initHeader shows
        // one of them and would fail on a null dialog.
        initDialog();
        initDialogNew();

        // The edit icons of the four preference sections are hidden on this screen.
        findViewById(R.id.ivEditB).setVisibility(View.GONE);
        findViewById(R.id.ivEditD).setVisibility(View.GONE);
        findViewById(R.id.ivEditF).setVisibility(View.GONE);
        findViewById(R.id.ivEditMI).setVisibility(View.GONE);


        llPoints = findViewById(R.id.llPoints);
        ivStarFirst = findViewById(R.id.ivStarFirst);
        ivStarSecond = findViewById(R.id.ivStarSecond);
        ivStarThird = findViewById(R.id.ivStarThird);
        ivStarFourth = findViewById(R.id.ivStarFourth);
        ivStarFifth = findViewById(R.id.ivStarFifth);
        tvPoints = findViewById(R.id.tvPoints);

        llMainBusiness = findViewById(R.id.llMainBusiness);
        llMainDating = findViewById(R.id.llMainDating);
        llMainFriendship = findViewById(R.id.llMainFriendship);
        llMainMutualInterests = findViewById(R.id.llMainMutualInterests);

        // All four sections start hidden and are shown only once getUserDetail parses the server's
        // feed block.
        llMainBusiness.setVisibility(View.GONE);
        llMainDating.setVisibility(View.GONE);
        llMainFriendship.setVisibility(View.GONE);
        llMainMutualInterests.setVisibility(View.GONE);

        tvName = findViewById(R.id.tvName);
        tvBusiness = findViewById(R.id.tvBusiness);
        tvDating = findViewById(R.id.tvDating);
        tvFriendship = findViewById(R.id.tvFriendship);
        tvMutualFriend = findViewById(R.id.tvMutualFriend);
        tvIntroducedText = findViewById(R.id.tvIntroducedText);
        spUser = getSharedPreferences("user", MODE_PRIVATE);

        ivProfile = findViewById(R.id.ivProfile);
        tvShortName = findViewById(R.id.tvShortName);

        llSendThankYou = findViewById(R.id.llSendThankYou);
        llSendThankYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking this as the thank-you path keeps the notice's button from finishing the
                // activity.
                isFromSendMoney = true;
                builderErrorOkNew.setErrorMessage("Message", "This feature is coming soon...", true);
                adErrorOkNew.show();
            }
        });
        ivAdd = findViewById(R.id.ivAdd);


        llAdd = findViewById(R.id.llAdd);
        llMessage = findViewById(R.id.llMessage);
        llCall = findViewById(R.id.llCall);
        llCall.setOnClickListener(this);
        llMessage.setOnClickListener(this);


        // The momentDetailsView extra must be present, because Gson returns null for a null string
        // and the next lines dereference the model.
        isFrom = getIntent().getStringExtra("feed_coming_from");
        String momentDetailsView = getIntent().getStringExtra("momentDetailsView");
        Gson gson = new Gson();
        model = gson.fromJson(momentDetailsView, FeedModel.class);
        identifier = model.identifier;
        // An entry that is the viewer's own hides call and message at first; getUserDetail later
        // sets both according to whether a phone number comes back.
        if (model.isUser) {
            llCall.setVisibility(View.GONE);
            llMessage.setVisibility(View.GONE);
        }
        // The add action is offered only for another member's entry that has an identifier;
        // otherwise the icon is cleared and its container removed.
        if (model.isUser || TextUtils.isEmpty(model.identifier)) {
            ivAdd.setImageResource(android.R.color.transparent);
            llAdd.setVisibility(View.GONE);
        } else {
            ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_plus_icon));
        }
        ivAdd.setOnClickListener(this);


        // The numeric userid is turned into text to match the stored string, e.g. 42 becomes "42";
        // a match means the viewer is looking at their own profile, so block and mute are hidden.
        if (TextUtils.equals("" + model.userid, spUser.getString("user_id", ""))) {
            tvBlock.setVisibility(View.GONE);
            tvMute.setVisibility(View.GONE);
        } else {
            tvBlock.setVisibility(View.VISIBLE);
            tvMute.setVisibility(View.VISIBLE);
        }
        // Spaces inside each name part are dropped before joining, e.g. "Mary Ann" and "Lee" give
        // "MaryAnn Lee", so the fallback initials come out as "ML".
        setUserProfile(model.urlProfile, model.firstName.replace(" ", "") + " " + model.lastName.replace(" ", ""));


        // The chat button is wired and shown only for matched entries; for others it keeps its
        // layout state.
        if (model.isMatched) {
            ImageButton ibChat = findViewById(R.id.ibChat);
            ibChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("FeeddfdslksAct", "Identifier " + model.identifier);
                    Log.d("FeedProfileChat", "Identifier " + model.chatId);
                    // With a usable identifier (not empty and not the text "null"), chat opens
                    // only if a local contact row has that identifier; if none is found, the tap
                    // does nothing.
                    if (!TextUtils.isEmpty(model.identifier) && !TextUtils.equals("null", model.identifier)) {
                        List<TableContacts> listCheck = new Select().from(TableContacts.class)
                                .where("Identifier =?", model.identifier).execute();
                        if (listCheck.size() > 0) {
                            TableContacts tableContacts = listCheck.get(0);
                            callChat(tableContacts);
                        }
                    } else {
                        // Without an identifier, an unsaved contact is built from the feed entry
                        // just to carry name, user id, picture and chat id into callChat.
                        TableContacts contacts = new TableContacts();
                        contacts.firstName = model.firstName;
                        contacts.lastName = model.lastName;
                        contacts.introzeUserId = model.userid;
                        contacts.urlPic = model.urlProfile;
                        contacts.chatId = model.chatId;
                        callChat(contacts);
                    }
                }
            });
            ibChat.setVisibility(View.VISIBLE);
        }
        getUserDetail();
    }

    /**
     * Opens chat only once the is_chat_init preference is true; it first copies the contact's
     * name, user id and picture into the static JSession fields, and otherwise shows a wait toast
     * and opens nothing.
     */
    private void callChat(TableContacts tableContacts) {
        if (spUser.getBoolean("is_chat_init", false)) {
            JSession.chatUserName = tableContacts.firstName + " " + tableContacts.lastName;
            JSession.introzeId = tableContacts.introzeUserId + "";
            JSession.urlRel = tableContacts.urlPic;
            openChat(tableContacts.chatId);
        } else {
            Toast.makeText(FeedProfileActivity.this, "Chat initializing please wait...", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the progress dialog, then starts the chat screen with a one-user list built from
     * chatId, passing the dialog along with it.
     */
    public void openChat(int chatId) {
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, false, null);
        } else {
            pd.show();
        }
        List<QBUser> users = new ArrayList<>();
        users.add(new QBUser(chatId));
        ChatActivity.startWithUsers(this, users, pd);
    }

    /**
     * Loads urlProfile into ivProfile with a Fresco controller; on success the initials text is
     * hidden, and on failure the text shows two initials from name and the placeholder becomes a
     * letter image for the first letter of the model's first name.
     */
    private void setUserProfile(String urlProfile, final String name) {

        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @javax.annotation.Nullable Object imageInfo,
                                        @javax.annotation.Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(getTwoUpperChar(name));
                tvShortName.setVisibility(View.VISIBLE);
                GenericDraweeHierarchy hierarchy = ivProfile.getHierarchy();
                hierarchy.setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.firstName.replace(" ", ""))));

            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(urlProfile).build();
        ivProfile.setController(controller);

    }

    /**
     * Returns the first letter of the first two space-separated words, e.g. "Ann Lee" gives "AL",
     * or one letter when there is a single word. Extra spaces are skipped, and an empty name gives
     * "".
     */
    public String getTwoUpperChar(String name) {
        String[] arr = name.trim().split(" +");
        if (arr.length >= 2) {
            return arr[0].substring(0, 1) + arr[1].substring(0, 1);
        } else {
            // An empty or all-space name trims and splits to a single empty element, so the
            // isEmpty check keeps substring from failing on it.
            return arr[0].isEmpty() ? "" : arr[0].substring(0, 1);
        }

    }

    /**
     * Builds a Basic auth header from "user_id:user_token" in Base64 without line breaks (e.g.
     * "42:abc"), then asks the server for this member's details; the callback fills the views on
     * the main thread.
     */
    private void getUserDetail() {
        String dataValue = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authValue = "Basic " + Base64.encodeToString(dataValue.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.service.example/get_user_detail/" + model.userid)
                .setHeader("Authorization", authValue)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " FeedProfile " + result);
                        // On a network error nothing is updated; a JSONException from any missing
                        // field is swallowed, leaving the fields set before it in place.
                        if (e == null) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                JSONObject data = jObj.getJSONObject("data");
                                // The name from the server replaces whatever the feed entry
                                // showed.
                                String userName = data.getString("first_name") + " " + data.getString("last_name");
                                tvName.setText(userName);

                                // For a JSON null, Android's getString returns the text "null",
                                // which is what this compares against; then mobile is cleared and
                                // call and message are hidden, otherwise both appear for that
                                // number.
                                if (data.getString("mobile") == null || TextUtils.equals("null", data.getString("mobile"))) {
                                    mobile = "";
                                    llCall.setVisibility(View.GONE);
                                    llMessage.setVisibility(View.GONE);
                                } else {
                                    mobile = data.getString("mobile");
                                    llCall.setVisibility(View.VISIBLE);
                                    llMessage.setVisibility(View.VISIBLE);
                                }

                                tvIntroducedText.setText("I want to be introduced to the\nfollowing types of people:");


                                JSONObject jobjFeed = data.getJSONObject("feed");
                                String business = jobjFeed.getString("business");
                                String dating = jobjFeed.getString("dating");
                                String friendship = jobjFeed.getString("friendship");
                                String mutual_interests = jobjFeed.getString("mutual_interests");


                                // Each section is shown whether or not its value is empty; a
                                // non-empty value replaces the text view's contents, and an empty
                                // one leaves the layout's text.
                                llMainBusiness.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(business)) {
                                    tvBusiness.setText(business);
                                    llMainBusiness.setVisibility(View.VISIBLE);
                                }

                                llMainDating.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(dating)) {
                                    tvDating.setText(dating);
                                    llMainDating.setVisibility(View.VISIBLE);
                                }

                                llMainFriendship.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(friendship)) {
                                    tvFriendship.setText(friendship);
                                    llMainFriendship.setVisibility(View.VISIBLE);
                                }

                                llMainMutualInterests.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(mutual_interests)) {
                                    tvMutualFriend.setText(mutual_interests);
                                    llMainMutualInterests.setVisibility(View.VISIBLE);
                                }


                                int points = data.getInt("profile_points");
                                // The points row stays hidden unless the star count is between 1
                                // and 5.
                                llPoints.setVisibility(View.GONE);

                                // getStarCount maps points to a star count from 1 to 5.
                                // Each case shows that many stars, counting from the first, and
                                // any other value takes the default branch.
                                switch (Utils.getStarCount(points)) {
                                    case 1:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        tvPoints.setText(points + " points");
                                        break;
                                    case 2:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        tvPoints.setText(points + " points");
                                        break;
                                    case 3:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        tvPoints.setText(points + " points");
                                        break;
                                    case 4:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        ivStarFourth.setVisibility(View.VISIBLE);
                                        tvPoints.setText(points + " points");
                                        break;
                                    case 5:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        ivStarFourth.setVisibility(View.VISIBLE);
                                        ivStarFifth.setVisibility(View.VISIBLE);
                                        tvPoints.setText(points + " points");
                                        break;
                                    default:
                                        llPoints.setVisibility(View.GONE);
                                        break;
                                }

                            } catch (JSONException e1) {
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Hands the identifier back with is_for_redirection false and closes; the calling
            // screen reads this result.
            case R.id.ivAdd:
                Intent i = new Intent();
                i.putExtra("identifier", identifier);
                i.putExtra("is_for_redirection", false);
                setResult(RESULT_OK, i);
                finish();
                break;
            case R.id.llCall:
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; with an empty mobile it is just "tel:", and a failure to start shows a
                // toast.
                String uri = "tel:" + mobile;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(FeedProfileActivity.this, "Call failed, please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llMessage:
                String phoneNumber = mobile;
                // Opens an SMS compose screen addressed to mobile with an empty body; unlike the
                // call action, a failure to start is not caught here.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", phoneNumber);
                sendIntent.putExtra("sms_body", "");
                startActivity(sendIntent);
                break;
        }
    }

    /**
     * Builds a popup offering block and mute, with longer warning texts than the header actions;
     * each choice closes the popup, sets isMuted and opens the shared confirmation.
     */
    private void showPopupMenuCustom(View v, boolean isArrowDisplay, int size) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.popup_filter_layout, null);
        LinearLayout llBlock = popup.findViewById(R.id.llBlock);
        LinearLayout llMute = popup.findViewById(R.id.llMute);
        final PopupWindow pw = new PopupWindow(popup, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        llBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
                isMuted = false;
                builderErrorOk.setErrorMessage("Warning", "Are you sure  you want to block this\nuser? Blocked users cannot send\nyou new Introze invitations or chat\nwith you.", "If you invited this user you will not\nearn points from their actions");
                adErrorOk.show();
            }
        });
        llMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
                isMuted = true;
                builderErrorOk.setErrorMessage("Warning", "Are you sure you want to mute this user? Muted users cannot display in your feed but they send you new introze invitations or chat with you. If you invited this user to introze they will earn points for you.");
                adErrorOk.show();
            }
        });

        // The popup is first placed at the screen position locateView reports for the popup's own
        // view, then shown as a dropdown anchored to v.
        pw.showAtLocation(popup, Gravity.TOP | Gravity.RIGHT, locateView(popup).left, locateView(popup).top);
        pw.showAsDropDown(v);
    }

    /**
     * Returns the view's bounds in screen coordinates, e.g. a 100x40 view at (10, 200) gives left
     * 10, top 200, right 110, bottom 240; it returns null for a null view or when the location
     * lookup throws a NullPointerException.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null)
            return null;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    /**
     * Sends a PUT with the same Basic auth header to block this member; only a response whose
     * "result" field is "success" marks local contacts blocked and shows the notice, and a failed,
     * empty or unparsable response shows nothing.
     */
    private void callBlockUserAPI() {
        String dataValue = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authValue = "Basic " + Base64.encodeToString(dataValue.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("PUT", "https://api.service.example/block_user/" + model.userid)
                .setHeader("Authorization", authValue)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " blockUserResponse " + result);

                        try {
                            if (result != null && TextUtils.equals("success", new JSONObject(result).getString("result"))) {
                                // Clearing the flag makes the notice's button finish the activity
                                // with a redirection result.
                                isFromSendMoney = false;
                                updateUnBlockUnMuteUser(model.userid, true);
                                builderErrorOkNew.setErrorMessage("Blocked", "This user will not be able to\nchat with you or send you\nintroze invitations.");
                                adErrorOkNew.show();
                            }
                        } catch (JSONException e1) {
                        }
                    }
                });
    }

    /**
     * Every local contact row whose IntrozeUserId equals userid gets isBlock set true when isBlock
     * is true, or isMute set true otherwise, and is saved; with no matching rows nothing is
     * written.
     */
    private void updateUnBlockUnMuteUser(int userid, boolean isBlock) {
        List<TableContacts> listCheck = new Select().from(TableContacts.class)
                .where("IntrozeUserId =?", userid).execute();
        if (listCheck.size() > 0) {
            for (int i = 0; i < listCheck.size(); i++) {
                TableContacts tb = listCheck.get(i);
                if (isBlock)
                    tb.isBlock = true;
                else
                    tb.isMute = true;
                tb.save();
            }
        }
    }

    /**
     * Same flow as the block request, but against the mute endpoint, and a success marks local
     * contacts as muted.
     */
    private void callMuteUserAPI() {
        String dataValue = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authValue = "Basic " + Base64.encodeToString(dataValue.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("PUT", "https://api.service.example/mute_user/" + model.userid)
                .setHeader("Authorization", authValue)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " muteUserResponse " + result);

                        try {
                            if (result != null && TextUtils.equals("success", new JSONObject(result).getString("result"))) {
                                isFromSendMoney = false;
                                updateUnBlockUnMuteUser(model.userid, false);
                                builderErrorOkNew.setErrorMessage("Muted", "This user will not display\nin your feed.");
                                adErrorOkNew.show();
                            }
                        } catch (JSONException e1) {
                        }
                    }
                });
    }

    /**
     * The Yes button dismisses the confirmation and sends the mute or block request according to
     * isMuted; any other button only dismisses it. The dialog cannot be cancelled, so a choice is
     * required, and its window background is made transparent.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderYesNo(FeedProfileActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
                switch (v.getId()) {
                    case R.id.tvYes:
                        if (isMuted) {
                            callMuteUserAPI();
                        } else {
                            callBlockUserAPI();
                        }
                        break;
                }
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initDialogNew() {
        builderErrorOkNew = new JSimpleBuilderNew(FeedProfileActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOkNew.dismiss();
                // After a block or mute success, the activity finishes with is_for_redirection
                // true; "from_home" callers also get is_from_block_mute true, and the
                // "from_invitation" branch and the fallback branch return the same extras.
                if (!isFromSendMoney) {
                    if (TextUtils.equals("from_invitation", isFrom)) {
                        Intent i1 = new Intent();
                        i1.putExtra("is_for_redirection", true);
                        setResult(RESULT_OK, i1);
                        finish();
                    } else if (TextUtils.equals("from_home", isFrom)) {
                        Intent i1 = new Intent();
                        i1.putExtra("is_for_redirection", true);
                        i1.putExtra("is_from_block_mute", true);
                        setResult(RESULT_OK, i1);
                        finish();
                    } else {
                        Intent i1 = new Intent();
                        i1.putExtra("is_for_redirection", true);
                        setResult(RESULT_OK, i1);
                        finish();
                    }
                }
            }
        });
        adErrorOkNew = builderErrorOkNew.create();
        adErrorOkNew.setCancelable(false);
        adErrorOkNew.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Declares a callback that receives the FeedModel of a clicked profile.
     */
    public interface OnProfileClickListener {
        void onProfileClicked(FeedModel feedModel);
    }
}
