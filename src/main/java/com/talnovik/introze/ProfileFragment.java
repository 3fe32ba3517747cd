/*
 * Shows the signed-in user's profile and money in two panels that are swapped inside one container
 * by the two tab buttons. On resume the profile comes from the User JSON cached in the "user"
 * preferences, or from the server when that cache is empty, and the withdrawable balance is
 * refetched every time. The sent and received thank-you lists are fetched once when the view is
 * created, sorted by date and shown in two RecyclerViews that share one adapter class. Tapping a
 * row either opens a detail screen or looks the other user up, retrying up to three times, before
 * opening their profile. Tapping the photo runs gallery pick, crop and upload, then reloads the
 * profile. The host activity must implement OnStatusClickListener, and several requests share the
 * one progress dialog `pd`.
 */
package com.talnovik.introze;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JFile;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.payment.AmountActivity;
import com.talnovik.introze.payment.MoneyProfileActivity;
import com.talnovik.introze.payment.receivemodel.ReceiveModel;
import com.talnovik.introze.payment.receivemodel.ThankYouDatum;
import com.talnovik.introze.payment.sentmodel.SentResult;
import com.talnovik.introze.repository.server.rf.model.user.Status;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views; onClick dispatches on the view id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "ProfileFragment";
    private TextView tvName, tvBalance, tvBusiness, tvDating, tvFriendship, tvMutualFriend;
    private LinearLayout llContainer, llProfile, llMoney;
    private Button btnProfile, btnMyMoney;
    private SharedPreferences spUser;
    /**
     * Filled by initProfileDetail or getProfileDetailFromServer; fbID is the fallback source for
     * the profile picture when the user has no uploaded image.
     */
    private String phone, email, fn, ln, fbID;
    private AlertDialog adMessage;
    /**
     * One progress dialog reused by most requests: they show the existing one, or create it if
     * none exists yet. onPause dismisses it.
     */
    private CustomProgress pd;


    LinearLayout llChildSend, llChildReceive, llMain, llSentMoney, llReceiveMoney;
    TextView tvTextMyMoney1, tvTextMyMoney2;
    private RecyclerView rvMy, rvSent;
    /**
     * Set when a sent or received money list is opened. It decides which list gotoProfile reads
     * and whether a row tap opens a profile or the received-thank-you detail.
     */
    boolean isFromSent;
    private MyAdapter adapterMy, adapterSent;
    private TextView tvEmpty, tvEmptySent;
    /**
     * Base64 PNG of the last cropped picture, set when the crop result arrives.
     */
    private String myBitmap;

    private SimpleDraweeView ivProfile;
    private TextView tvShortName;
    private OnStatusClickListener statusClickListener;
    private TextView tvAmount;
    private JSimpleBuilder builder;
    /**
     * Balance from the last successful profile_tab reply. It stays 0 until that reply arrives, so
     * the withdrawal button shows the alert until then.
     */
    private int withdrawalAmount;
    /**
     * Counts requests made for the current user lookup. gotoProfile resets it and retryUserDetail
     * increments it.
     */
    private int userDetailTries;

    /**
     * Light font loaded from assets and applied to the two money text views.
     */
    Typeface tfText;
    String fontPathText = "sourcesanspro-light.ttf";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not applied to a
        // container here.
        View v = inflater.inflate(R.layout.fragment_profile, null);

        tfText = Typeface.createFromAsset(getActivity().getAssets(), fontPathText);

        llContainer = v.findViewById(R.id.container);
        // Both panels are inflated up front and kept for the fragment's life. Only one is attached
        // to llContainer at a time, but all view references stay valid, so callbacks can fill the
        // money panel before it is shown.
        llProfile = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_1, null);
        llMoney = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_money, null);
        tvAmount = llMoney.findViewById(R.id.tvAmount);
        // The adapters hold these very ArrayList instances. The fetch callbacks clear and refill
        // them in place, so they must never be reassigned.
        adapterMy = new MyAdapter(getActivity(), dataMy);
        rvMy = llMoney.findViewById(R.id.rv);
        rvMy.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMy.setAdapter(adapterMy);
        tvEmpty = llMoney.findViewById(R.id.tvEmpty);
        // The lists are still empty here, so this shows the empty-state text until data arrives.
        setMyVisibility();
        adapterSent = new MyAdapter(getActivity(), dataSend);
        rvSent = llMoney.findViewById(R.id.rvSent);
        rvSent.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSent.setAdapter(adapterSent);
        tvEmptySent = llMoney.findViewById(R.id.tvEmptySent);
        setSentVisibility();
        tvName = llProfile.findViewById(R.id.tvName);
        tvBalance = llProfile.findViewById(R.id.tvBalance);
        tvBusiness = llProfile.findViewById(R.id.tvBusiness);
        tvBusiness.setHint(R.string.placeholder_business);
        tvDating = llProfile.findViewById(R.id.tvDating);
        tvDating.setHint(R.string.placeholder_dating);
        tvFriendship = llProfile.findViewById(R.id.tvFriendship);
        tvFriendship.setHint(R.string.placeholder_friendship);
        tvMutualFriend = llProfile.findViewById(R.id.tvMutualFriend);
        tvMutualFriend.setHint(R.string.placeholder_mutual_friend);
        ivProfile = llProfile.findViewById(R.id.ivProfile);
        ivProfile.setOnClickListener(this);
        llProfile.findViewById(R.id.llBusiness).setOnClickListener(this);
        llProfile.findViewById(R.id.llDating).setOnClickListener(this);
        llProfile.findViewById(R.id.llFriendship).setOnClickListener(this);
        llProfile.findViewById(R.id.llMutualInterest).setOnClickListener(this);
        tvShortName = llProfile.findViewById(R.id.tvShortName);
        // The profile panel is the default tab.
        llContainer.addView(llProfile);
        // The "user" preferences hold the id and token used for auth, plus the cached User JSON
        // and the cached bank-detail JSON.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        btnProfile = v.findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);
        btnMyMoney = v.findViewById(R.id.btnMoney);
        btnMyMoney.setOnClickListener(this);
        tvTextMyMoney1 = llMoney.findViewById(R.id.tvTextMyMoney1);
        tvTextMyMoney2 = llMoney.findViewById(R.id.tvTextMyMoney2);
        // Must run after btnMyMoney and tvTextMyMoney2 are found, because it writes to both.
        setAccountCount(HomeActivity.receiveCount);

        tvTextMyMoney1.setTypeface(tfText);
        tvTextMyMoney2.setTypeface(tfText);
        llMain = llMoney.findViewById(R.id.llMain);
        llSentMoney = llMoney.findViewById(R.id.llSentMoney);
        llSentMoney.setOnClickListener(this);
        llReceiveMoney = llMoney.findViewById(R.id.llReceiveMoney);
        llReceiveMoney.setOnClickListener(this);
        llChildSend = llMoney.findViewById(R.id.llChildSent);
        llChildReceive = llMoney.findViewById(R.id.llChildReceived);
        // adMessage is assigned just below, before the dialog can ever be shown, so the OK
        // listener can safely refer to it.
        builder = new JSimpleBuilder(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adMessage.dismiss();
            }
        });
        adMessage = builder.create();
        // A balance of zero or less, including the not-yet-loaded 0, shows the alert without any
        // network call. Otherwise the bank details are checked first.
        llMoney.findViewById(R.id.llWithdrawal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (withdrawalAmount <= 0) {
                    builder.setErrorMessage("Alert", "We're sorry but you don't have enough funds to withdraw the chosen amount.");
                    adMessage.show();
                } else
                    getBankDetail();
            }
        });

        // A pending session category opens the money tab directly. Clearing it means a later
        // recreation of the view opens the profile tab again.
        if (TextUtils.equals("THANK_YOU_RECEIVED", JSession.category)) {
            onClick(btnMyMoney);
            JSession.category = null;
        }

        // Both lists load once per view creation and are not refreshed on resume.
        getSentMoney();
        getReceiveMoney();

        return v;
    }

    /**
     * Updates only the label; withdrawalAmount is left as it was.
     */
    public void setTvAmount(int amount) {
        tvAmount.setText("$" + amount);
    }

    /**
     * A cached bank record sends the user straight to the amount screen with the last four digits
     * of the routing number, e.g. "123456789" gives "6789". The routing number needs at least four
     * characters. With no cache, the bank details screen is opened with the amount.
     */
    private void gotoWithdrawal() {

        String bankJson = spUser.getString(AddBankDetailsActivity.ReceiveModel.class.getName(), null);
        if (TextUtils.isEmpty(bankJson)) {
            Intent i = new Intent(getActivity(), AddBankDetailsActivity.class);
            i.putExtra("amount", withdrawalAmount);
            i.putExtra("is_from_profile", true);
            startActivity(i);
        } else {
            Intent i = new Intent(getActivity(), AmountActivity.class);
            i.putExtra("amount", withdrawalAmount);
            AddBankDetailsActivity.ReceiveModel model = new Gson().fromJson(bankJson, AddBankDetailsActivity.ReceiveModel.class);
            i.putExtra("last_4", model.routingNumber.substring(model.routingNumber.length() - 4));
            startActivity(i);
        }
    }

    private void getBankDetail() {
        // Basic auth credentials are "id:token", for example "42:abc", Base64-encoded without line
        // wrapping.
        String s = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String encode = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);

        // Creates a fresh dialog and replaces whatever pd held.
        pd = CustomProgress.show(getActivity(), null, false, false, null);
        Ion.with(this)
                .load("GET", "https://api.server.example/check_bank_detail")
                .setHeader("Authorization", "Basic " + encode)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        pd.dismiss();
                        Log.d(TAG, "Bank detail response received: " + (result != null));
                        // fromJson yields null both for a failed request (null result) and for a
                        // reply that is not JSON, so both reach the no-response branch.
                        AddBankDetailsActivity.ReceiveModel model = fromJson(result, AddBankDetailsActivity.ReceiveModel.class);
                        if (model != null) {
                            if (TextUtils.equals("success", model.result)) {
                                if (!TextUtils.isEmpty(model.accountNumber) && !TextUtils.isEmpty(model.routingNumber) && !TextUtils.isEmpty(model.name)) {
                                    // The record is cached only when account number, routing
                                    // number and name are all present. gotoWithdrawal runs either
                                    // way, and with nothing cached it opens the bank details
                                    // screen instead.
                                    spUser.edit().putString(AddBankDetailsActivity.ReceiveModel.class.getName(), new Gson().toJson(model)).commit();
                                }
                                gotoWithdrawal();
                            } else {
                                // A result other than "success" shows the server's own message.
                                builder.setErrorMessage(model.message);
                                adMessage.show();
                            }
                        } else {
                            builder.setErrorMessage(getString(R.string.error_no_response));
                            adMessage.show();
                        }
                    }
                });
    }


    /**
     * Silent refresh of the balance: no progress dialog, and any failure leaves the old amount and
     * label unchanged.
     */
    private void getAmountDetailFromServer() {

        Ion.with(this)
                .load("GET", "https://api.server.example/profile_tab")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("SettingProfileResult", result + "");
                        User user = fromJson(result, User.class);
                        if (user != null) {
                            if (user.success) {
                                withdrawalAmount = user.userDetails.balance;
                                tvAmount.setText("$" + user.userDetails.balance);
                            }
                        }
                    }
                });
    }

    /**
     * Copies the user's fields into this fragment and fills the profile panel. u.status must be
     * non-null because its four texts are read directly.
     */
    private void initProfileDetail(UserDetails u) {
        phone = u.getPhone();
        email = u.email;
        fn = u.firstName;
        ln = u.lastName;


        Status status = u.status;

        String business = status.business;
        String dating = status.dating;
        String friendship = status.friendship;
        String mutualInterest = status.mutualInterests;
        tvName.setText(fn + " " + ln);
        tvBalance.setText(u.balance + "");
        // Empty or null texts are set to "", so the placeholder hints set in onCreateView show
        // instead.
        if (TextUtils.isEmpty(business))
            tvBusiness.setText("");
        else
            tvBusiness.setText(business);
        if (TextUtils.isEmpty(dating))
            tvDating.setText("");
        else
            tvDating.setText(dating);
        if (TextUtils.isEmpty(friendship))
            tvFriendship.setText("");
        else
            tvFriendship.setText(friendship);
        if (TextUtils.isEmpty(mutualInterest))
            tvMutualFriend.setText("");
        else
            tvMutualFriend.setText(mutualInterest);
        fbID = u.facebookId;

        String picture = u.userImage;


        // The full name is passed along so initials can be shown if the picture fails to load.
        setUserProfile(Uri.parse(JUtils.getImageUrl(picture, fbID)), fn + " " + ln);
    }

    @Override
    public void onResume() {
        super.onResume();
        getAmountDetailFromServer();
        // A cached User in preferences is shown without a network call. Only an empty cache
        // triggers getProfileFromServer, which then stores the reply. The balance is refreshed
        // from the server on every resume regardless.
        String u = spUser.getString(User.class.getName(), null);
        if (TextUtils.isEmpty(u)) {
            getProfileFromServer();
        } else {
            User us = new Gson().fromJson(u, User.class);
            initProfileDetail(us.userDetails);
        }

    }

    /**
     * Fetches the profile with a progress dialog. On success it fills the panel and caches the
     * reply, so the next onResume skips the network; otherwise it shows the server message or the
     * no-response text.
     */
    private void getProfileFromServer() {
        String s = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String encode = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("GET", "https://api.server.example/profile_tab")
                .setHeader("Authorization", "Basic " + encode)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("SettingProfileResult", result + "");
                        pd.dismiss();
                        User user = fromJson(result, User.class);
                        if (user != null) {
                            if (user.success) {
                                initProfileDetail(user.userDetails);
                                // commit writes synchronously, so the cache is in place before the
                                // next onResume reads it.
                                spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                            } else {
                                showErrorMessage(user.message);
                            }
                        } else {
                            showErrorMessage(getString(R.string.error_no_response));
                        }
                    }
                });
    }

    /**
     * Reads the profile reply with org.json instead of Gson. Any missing key makes getString
     * throw, and the catch shows the no-response dialog.
     */
    private void getProfileDetailFromServer() {
        String s = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String encode = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        pd = CustomProgress.show(getActivity(), "", false, false, null);
        Ion.with(this)
                .load("GET", "https://api.server.example/profile_tab")
                .setHeader("Authorization", "Basic " + encode)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Guards against pd being cleared before the reply arrives.
                        if (pd != null)
                            pd.dismiss();
                        Log.d("SettingProfileResult", result + "");
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                boolean isSuccess = object.getBoolean("success");
                                // A reply with success false changes nothing and shows no message.
                                if (isSuccess) {
                                    JSONObject data = object.getJSONObject("data");
                                    phone = data.getString("mobile");
                                    email = data.getString("email");
                                    fn = data.getString("first_name");
                                    ln = data.getString("last_name");


                                    tvName.setText(fn + " " + ln);
                                    tvBalance.setText(data.getInt("balance") + "");


                                    JSONObject feed = data.getJSONObject("feed");
                                    String business = feed.getString("business");
                                    String dating = feed.getString("dating");
                                    String friendship = feed.getString("friendship");
                                    String mutualInterest = feed.getString("mutual_interests");
                                    if (TextUtils.isEmpty(business))
                                        tvBusiness.setText("");
                                    else
                                        tvBusiness.setText(business);
                                    if (TextUtils.isEmpty(dating))
                                        tvDating.setText("");
                                    else
                                        tvDating.setText(dating);
                                    if (TextUtils.isEmpty(friendship))
                                        tvFriendship.setText("");
                                    else
                                        tvFriendship.setText(friendship);
                                    if (TextUtils.isEmpty(mutualInterest))
                                        tvMutualFriend.setText("");
                                    else
                                        tvMutualFriend.setText(mutualInterest);
                                    fbID = data.getString("facebook_id");

                                    String picture = data.getString("user_image");
                                    // Uses the server image path when there is one. An empty path
                                    // with a non-empty fbID switches to the Facebook picture URL;
                                    // when both are empty, the base address alone is used.
                                    String imageUrl = "https://api.server.example/" + picture;
                                    if (TextUtils.isEmpty(picture) && !TextUtils.isEmpty(fbID)) {
                                        imageUrl = JUtils.getFacebookProfilePictureUrl(fbID);
                                    }
                                    setUserProfile(Uri.parse(imageUrl), fn + " " + ln);
                                }
                            } catch (JSONException e1) {
                                builder.setErrorMessage(getString(R.string.error_no_response));
                                adMessage.show();
                            }
                        } else {
                            builder.setErrorMessage(getString(R.string.error_no_response));
                            adMessage.show();
                        }
                    }
                });
    }

    /**
     * Returns the initials of the first two space-separated words, for example "Jane Doe" gives
     * "JD", and a single word gives its first letter. Extra spaces are skipped, and an empty name
     * gives "".
     */
    public String getTwoUpperChar(String names) {
        String str = "";
        // Trimming first and splitting on runs of spaces turns "  Jane   Doe " into ["Jane",
        // "Doe"]. An empty name splits to [""], so data[0] always exists. Letters keep their case,
        // so "jane doe" gives "jd".
        String data[] = names.trim().split(" +");
        if (data.length >= 2) {
            str = data[0].substring(0, 1) + data[1].substring(0, 1);
        } else if (!data[0].isEmpty()) {
            str = data[0].substring(0, 1);
        }

        return str;
    }

    /**
     * Loads the picture through a Fresco controller. The listener hides the initials once the
     * final image is set, and shows the initials of name if loading fails.
     */
    private void setUserProfile(Uri uri, final String name) {
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(getTwoUpperChar(name));
                tvShortName.setVisibility(View.VISIBLE);
            }
        };

        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uri).build();
        ivProfile.setController(draweeController);
    }

    /**
     * The tab buttons swap panels and colours; the four status rows forward an index to the host;
     * the money rows open a sub-list and record which one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfile:
                callGalleryIntent();
                break;
            case R.id.btnProfile:
                // Removing first is required because a view can have only one parent; adding a
                // panel that is still attached would throw.
                llContainer.removeAllViews();
                llContainer.addView(llProfile);
                btnProfile.setBackgroundColor(getResources().getColor(R.color.color_btn_green));
                btnMyMoney.setBackgroundColor(getResources().getColor(R.color.color_btn_white));
                btnProfile.setTextColor(getResources().getColor(R.color.color_btn_white));
                btnMyMoney.setTextColor(getResources().getColor(android.R.color.darker_gray));
                break;
            case R.id.btnMoney:
                llContainer.removeAllViews();
                llContainer.addView(llMoney);
                btnProfile.setBackgroundColor(getResources().getColor(R.color.color_btn_white));
                btnMyMoney.setBackgroundColor(getResources().getColor(R.color.color_btn_green));
                btnProfile.setTextColor(getResources().getColor(android.R.color.darker_gray));
                btnMyMoney.setTextColor(getResources().getColor(R.color.color_btn_white));

                break;
            case R.id.llBusiness:
                introductionType(0);
                break;
            case R.id.llDating:
                introductionType(1);
                break;
            case R.id.llFriendship:
                introductionType(2);
                break;
            case R.id.llMutualInterest:
                introductionType(3);
                break;
            case R.id.llSentMoney:
                // Hides the money summary and shows the chosen list. onClickBtnBack reverses this.
                llMain.setVisibility(View.GONE);
                llChildSend.setVisibility(View.VISIBLE);
                statusClickListener.onMoneyClicked();
                isFromSent = true;
                break;
            case R.id.llReceiveMoney:
                llMain.setVisibility(View.GONE);
                llChildReceive.setVisibility(View.VISIBLE);
                statusClickListener.onMoneyClicked();
                isFromSent = false;
                break;
        }
    }

    /**
     * Index mapping: 0 business, 1 dating, 2 friendship, 3 mutual interest, handled by the host.
     */
    private void introductionType(int type) {
        statusClickListener.onStatusClicked(type);
    }

    /**
     * Uploads the file at image as the multipart field "profile_picture". A "success" result
     * reloads the profile through getProfileFromServer, which also refreshes the cached User;
     * otherwise it shows the server message.
     */
    private void uploadProfilePicture(String image) {
        String s = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String encode = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("POST", "https://api.server.example/upload_picture")
                .setHeader("Authorization", "Basic " + encode)
                .setMultipartFile("profile_picture", "image/*", new File(image))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("ImageUploadResult", result + "");
                        pd.dismiss();
                        // result is null when the request failed, so this shows the no-response
                        // text.
                        if (result != null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                String success = object.getString("result");
                                if (TextUtils.equals("success", success)) {
                                    getProfileFromServer();
                                } else {
                                    showErrorMessage(object.getString("message"));
                                }
                            } catch (JSONException e1) {
                                showErrorMessage(getString(R.string.error_no_response));
                            }
                        } else {
                            showErrorMessage(getString(R.string.error_no_response));
                        }
                    }
                });
    }

    /** The reply read as JSON of the given type, or null when there is no reply or it is not JSON. */
    private static <T> T fromJson(String result, Class<T> type) {
        try {
            return new Gson().fromJson(result, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private void showErrorMessage(String message) {
        builder.setErrorMessage(message);
        adMessage.show();
    }

    /**
     * Request code 1000 routes the picked image to the first case of onActivityResult.
     */
    public void callGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1000);
    }

    /**
     * Two-stage flow: code 1000 receives the gallery pick and launches the crop, and code 7001
     * receives the cropped bitmap and uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                if (Activity.RESULT_OK == resultCode) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column.
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                    String path = JFile.getRealPath(getActivity(), bitmap);
                    // The resolved path only decides whether to go on; the crop is given the
                    // original content URI.
                    if (path != null) {
                        cropImage(selectedImage);
                    }

                }
                break;
            case 7001:
                // data is null when the crop is cancelled, and then nothing happens. Exceptions in
                // this branch are swallowed, so a failed crop result also ends silently.
                if (data != null) {
                    try {
                        Bundle extras = data.getExtras();
                        Bitmap selectedBitmap = extras.getParcelable("data");
                        myBitmap = BitMapToString(selectedBitmap);
                        uploadProfilePicture(JFile.getRealPath(getActivity(), selectedBitmap));
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line breaks
     * into long output.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    @Override
    public void onPause() {
        // Keeps the dialog from outliving the visible fragment. Callbacks arriving later call
        // dismiss again.
        super.onPause();
        if (pd != null)
            pd.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnStatusClickListener; any other host makes this cast throw
        // ClassCastException.
        statusClickListener = (OnStatusClickListener) context;
    }

    /**
     * Callbacks to the host: onStatusClicked gets the status index 0 to 3, and onMoneyClicked is
     * called when a money list opens.
     */
    public interface OnStatusClickListener {
        public void onStatusClicked(int position);

        public void onMoneyClicked();
    }

    /**
     * Public so the host can close an open money list and show the summary again. isFromSent keeps
     * its last value.
     */
    public void onClickBtnBack() {
        llChildReceive.setVisibility(View.GONE);
        llChildSend.setVisibility(View.GONE);
        llMain.setVisibility(View.VISIBLE);
    }

    /**
     * Created at construction, so they exist before onCreateView hands them to the adapters.
     */
    private ArrayList<MyModel> dataMy = new ArrayList<>();
    private ArrayList<MyModel> dataSend = new ArrayList<>();

    /**
     * Shows either the list or the empty label, never both, based on the current size.
     */
    private void setMyVisibility() {
        if (dataMy.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
            rvMy.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            rvMy.setVisibility(View.GONE);
        }
    }

    private void setSentVisibility() {
        if (dataSend.size() > 0) {
            tvEmptySent.setVisibility(View.GONE);
            rvSent.setVisibility(View.VISIBLE);
        } else {
            tvEmptySent.setVisibility(View.VISIBLE);
            rvSent.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one MyModel per row from whichever list it was given; the date goes through
     * JUtils.getDateInDotFormat.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyVH> {

        private Context context;
        private ArrayList<MyModel> data;

        MyAdapter(Context context, ArrayList<MyModel> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public MyVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyVH(LayoutInflater.from(context).inflate(R.layout.fragment_profile_my_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyVH holder, int position) {
            MyModel model = data.get(position);
            holder.tvFullName.setText(model.fullName);
            holder.tvDate.setText(JUtils.getDateInDotFormat(model.date));
            holder.tvMoney.setText(model.money);
            // The quote icon appears only when there is a message; the text is set in both
            // branches.
            if (TextUtils.isEmpty(model.feed)) {
                holder.ivQuote.setVisibility(View.GONE);
                holder.tvFeed.setText(model.feed);
            } else {
                holder.ivQuote.setVisibility(View.VISIBLE);
                holder.tvFeed.setText(model.feed);
            }


        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * The name and the whole row are both clickable. The name always opens the other user's
     * profile; the rest of the row depends on which list is open.
     */
    private class MyVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvFullName, tvMoney, tvDate, tvFeed;
        private ImageView ivQuote;

        public MyVH(View itemView) {
            super(itemView);
            tvFullName = itemView.findViewById(R.id.tvFullName);
            tvFeed = itemView.findViewById(R.id.tvFeed);
            tvMoney = itemView.findViewById(R.id.tvMoney);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivQuote = itemView.findViewById(R.id.ivQuotes);
            tvFullName.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION appears while the adapter is changing, and using it as an index would
            // fail.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            switch (v.getId()) {
                case R.id.tvFullName:
                    gotoProfile(getAdapterPosition());
                    break;
                default:
                    if (isFromSent)
                        gotoProfile(getAdapterPosition());
                    else
                        startDetail(getAdapterPosition());
                    break;
            }
        }
    }

    private void startDetail(int pos) {

        // Only received thank-yous have a detail screen: positions come from the received list,
        // whether a row of it was tapped or a pending received id was found, whichever list is open.
        MyModel model = dataMy.get(pos);
        Intent i = new Intent(getActivity(), ThankUReceiveActivity.class);
        i.putExtra("data", new Gson().toJson(model));
        startActivity(i);
    }

    /**
     * Shared between gotoProfile and gotoMoneyProfile across the asynchronous lookup.
     */
    private MyModel model;

    private void gotoProfile(int pos) {
        ArrayList<MyModel> temp;
        if (isFromSent)
            temp = dataSend;
        else
            temp = dataMy;
        // The chosen item is kept in a field, because gotoMoneyProfile reads its name and id after the
        // asynchronous lookup completes.
        model = temp.get(pos);

        userDetailTries = 0;
        getUserDetail(model.id);

    }

    /**
     * The full name goes in first_name and last_name is sent empty, because MyModel keeps only the
     * combined name.
     */
    private void gotoMoneyProfile(String urlPicture) {
        Intent i = new Intent(getActivity(), MoneyProfileActivity.class);
        i.putExtra("first_name", model.fullName);
        i.putExtra("last_name", "");
        i.putExtra("user_id", model.id);
        i.putExtra("url_pic", urlPicture);
        startActivity(i);
    }

    /**
     * Looks up the other user's picture before opening their profile. Each try shows or reuses pd,
     * and every failure path goes through retryUserDetail.
     */
    private void getUserDetail(final int userId) {
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("GET", "https://api.server.example/get_user_detail/" + userId + "")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        pd.dismiss();
                        Log.d(TAG, result + "");
                        // a failure repeats the request, up to 3 tries in all
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                boolean isSuccess = object.getBoolean("success");
                                if (isSuccess) {
                                    JSONObject data = object.getJSONObject("data");
                                    // optString returns "" for a missing key instead of throwing,
                                    // so a reply without images still opens the profile.
                                    String userImage = data.optString("user_image");
                                    String fb_id = data.optString("fb_id");
                                    String urlPicture = userImage;
                                    // A non-empty user_image is passed on as it is; only an empty
                                    // one is resolved through JUtils.getImageUrl with the fb_id.
                                    if (TextUtils.isEmpty(userImage)) {
                                        urlPicture = JUtils.getImageUrl(userImage, fb_id);
                                    }
                                    gotoMoneyProfile(urlPicture);
                                } else {
                                    // A server reply with success false is retried with the same
                                    // id, up to 3 tries in all; then the error message shows.
                                    retryUserDetail(userId);
                                }
                            } catch (JSONException e1) {
                                retryUserDetail(userId);
                            }
                        } else {
                            retryUserDetail(userId);
                        }
                    }
                });

    }

    /**
     * Trace: the first failure raises the count to 1 and retries, the second to 2 and retries, the
     * third to 3 and shows the error, which makes three requests in all.
     */
    private void retryUserDetail(int userId) {
        if (++userDetailTries < 3)
            getUserDetail(userId);
        else
            showErrorMessage(getString(R.string.error_no_response));
    }

    /**
     * Zero or less shows the plain labels; for example 3 shows the receive text with " (3)" and
     * "My Money (3)". The button reads HomeActivity.receiveCount rather than count.
     */
    public void setAccountCount(int count) {
        if (count <= 0) {
            tvTextMyMoney2.setText(getString(R.string.account_received_text));
            btnMyMoney.setText("My Money");
        } else {
            tvTextMyMoney2.setText(getString(R.string.account_received_text) + " (" + count + ")");
            btnMyMoney.setText("My Money (" + HomeActivity.receiveCount + ")");
        }
    }

    /**
     * Rebuilds the received list from the thank_you_received reply. It opens the detail of any
     * pending received id, tells the host HomeActivity the items were read, sorts by date and
     * refreshes the adapter. A reply with success false keeps the previous list.
     */
    private void getReceiveMoney() {
        Ion.with(this)
                .load("GET", "https://api.server.example/thank_you_received")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Receive Result " + result);
                        ReceiveModel model = fromJson(result, ReceiveModel.class);
                        if (model != null) {
                            if (model.success) {
                                List<ThankYouDatum> list = model.thankYouData;

                                dataMy.clear();
                                for (ThankYouDatum m : list) {
                                    MyModel mo = new MyModel(m.byUserId, m.byFirstName + " " + m.byLastName, m.message, "$" + m.amount, m.date, m.thankYouId);

                                    dataMy.add(mo);
                                }
                                // The pending id is matched before sorting, and startDetail reads
                                // dataMy at that index right away, so it gets the matching item.
                                for (int i = 0; i < dataMy.size(); i++) {
                                    if (JSession.rel_id == dataMy.get(i).thankUId) {
                                        startDetail(i);
                                        break;
                                    }
                                }
                                ((HomeActivity) getActivity()).markAccountRead(dataMy);
                                // Ascending order by time, so the oldest item comes first.
                                Collections.sort(dataMy, new DateSorting());
                                adapterMy.notifyDataSetChanged();
                            }
                            setMyVisibility();
                        } else {
                            setMyVisibility();
                        }
                    }
                });
    }

    /**
     * Orders by the millisecond time from JUtils.getMillis. The explicit three-way result avoids
     * casting l1 - l2 to int, which would change sign for gaps longer than about 24.8 days (2^31
     * ms).
     */
    private class DateSorting implements Comparator<MyModel> {
        @Override
        public int compare(MyModel lhs, MyModel rhs) {
            String d1 = lhs.date;
            String d2 = rhs.date;
            long l1 = JUtils.getMillis(d1);
            long l2 = JUtils.getMillis(d2);
            if (l1 < l2) {
                return -1;
            } else if (l1 == l2) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Same flow as getReceiveMoney for the thank_you_sent reply, using the recipient's id and
     * name, with no pending-detail lookup and no read marking.
     */
    private void getSentMoney() {
        Ion.with(this)
                .load("GET", "https://api.server.example/thank_you_sent")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Sent " + result);
                        SentResult model = fromJson(result, SentResult.class);
                        if (model != null) {
                            if (model.success) {
                                List<com.talnovik.introze.payment.sentmodel.ThankYouDatum> list = model.thankYouData;

                                dataSend.clear();
                                for (com.talnovik.introze.payment.sentmodel.ThankYouDatum m : list) {
                                    MyModel mo = new MyModel(m.toUserId, m.toFirstName + " " + m.toLastName, m.message, "$" + m.amount, m.date, m.thankYouId);

                                    dataSend.add(mo);
                                }
                                Collections.sort(dataSend, new DateSorting());
                                adapterSent.notifyDataSetChanged();
                            }
                            setSentVisibility();
                        } else {
                            setSentVisibility();
                        }
                    }
                });
    }

    /**
     * One row of either list. id is the other user (sender for received, recipient for sent),
     * thankUId is the thank-you itself, money is already formatted (amount 25 becomes "$25"), and
     * date stays the raw string that the adapter and sorter convert.
     */
    public class MyModel {

        public int thankUId;
        String fullName, feed, money, date;
        int id;

        public MyModel(int userId, String full, String feed, String money, String date, int thankUId) {
            this.thankUId = thankUId;
            this.id = userId;
            this.fullName = full;
            this.feed = feed;
            this.money = money;
            this.date = date;
        }
    }


    public void cropImage(Uri selectedImage) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(selectedImage, "image/*");
            // set crop properties here
            cropIntent.putExtra("crop", "true");
            // indicate output X and Y
            cropIntent.putExtra("outputX", 200);
            // Together with outputX this asks for a 200 by 200 pixel result, and the equal aspect
            // values keep the crop square.
            cropIntent.putExtra("outputY", 200);
            cropIntent.putExtra("aspectX", 4);
            cropIntent.putExtra("aspectY", 4);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            // Makes the crop activity return the bitmap itself in the "data" extra, which the 7001
            // case reads.
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 7001);
        }

        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            // Only a short toast is shown, and the picture is not uploaded.
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
