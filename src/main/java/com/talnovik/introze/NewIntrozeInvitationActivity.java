/*
 * Shows an invitation that introduces the signed-in user to another person and lets them accept or
 * reject it; once they have accepted, it offers call, SMS, chat and saving the person as a device
 * contact. onCreate reads the invitation as an ActivityModel from a JSON extra, wires the views
 * and image loaders, and draws the status the model already holds. It then requests the invitation
 * details from the server, and that response replaces the labels and fills the fields (names,
 * phone, chat id, verified emails) that the click handlers use later. Accept and reject send PUT
 * requests whose replies drive setAcceptedStatus or set this screen's result. Profile screens
 * opened with request code 1 report back through onActivityResult, which passes their flags on as
 * this activity's own result.
 */
package com.talnovik.introze;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.createintrozetab.ScannerInfoActivity;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.model.NotificationDetails;
import com.talnovik.introze.qrcode.QRCodeModel;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.workmanager.WorkerMarkMatchRead;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.users.model.QBUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener only for the contact action rows (add contact, call, SMS, chat),
 * which onCreate registers with this and onClick tells apart by view id; every other view gets its
 * own anonymous listener.
 */
public class NewIntrozeInvitationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Invitation id taken from model.introzId; it is the path segment of both the accept and the
     * reject PUT URLs.
     */
    private String introzeid;
    private TextView tvUser, tvRelName, tvRelationType, tvReason, tvShortName;
    private ImageView ivRelationType;
    private String TAG = "dNewIntrozeInvitationActivity";
    private SharedPreferences spUser;
    private TextView tvByUser1;
    /**
     * Parsed from the launching intent in onCreate. Its acceptedStatus is overwritten after a
     * successful accept, and onClick reads it to decide whether chat is allowed.
     */
    private ActivityModel model;
    private LinearLayout llBottomButton, llBothAccepted, llAddContact, llChat, llCall, llMessage, llCallMessage;

    /**
     * Status codes as the server sends them, compared against model.acceptedStatus and the
     * accepted_status field of the accept reply; any value outside 0 to 6 falls into the default
     * branch of setAcceptedStatus.
     */
    private interface AcceptedStatus {
        int PENDING = 0;
        int BOTH_ACCEPTED = 1;
        int PERSON_1_ACCEPTED = 2;
        int PERSON_2_ACCEPTED = 3;
        int PERSON_1_REJECTED = 4;
        int PERSON_2_REJECTED = 5;
        int BOTH_REJECTED = 6;
    }

    private RFService rfService;
    private TextView tvAcceptedMessage;
    /**
     * ad is the general error dialog whose text is set through builder, adReject asks for
     * confirmation before rejecting, and adErrorOk is the info dialog whose OK button finishes the
     * screen unless isFromChat is set.
     */
    private AlertDialog ad, adReject, adErrorOk;
    private JSimpleBuilder builder;
    private String typeByUser;
    /**
     * Filled by the details response; a null or empty value hides the call and SMS row, so those
     * handlers only run with a number present.
     */
    String phoneNumberUser;
    private JSimpleBuilderNew builderErrorOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_introze_invitation);
        // initDialog must run before any path that can show adErrorOk, and rfService must exist
        // before gotoRelProfile can be clicked.
        initHeader();
        initDialog();
        rfService = RFClient.getClient().create(RFService.class);

        // The extra is required, because the parsed model is dereferenced on the very next line
        // and by almost every handler.
        String momentDataStr = getIntent().getStringExtra("momentDetailsView");
        model = new Gson().fromJson(momentDataStr, ActivityModel.class);
        typeByUser = model.getByFullName();
        introzeid = model.introzId;

        //Call and Message Implimentation
        llCallMessage = findViewById(R.id.llCallMessage);
        llCall = findViewById(R.id.llCall);
        llMessage = findViewById(R.id.llMessage);

        llCall.setOnClickListener(this);
        llMessage.setOnClickListener(this);

        llBothAccepted = findViewById(R.id.llBothAccepted);
        llChat = findViewById(R.id.llChat);
        llAddContact = findViewById(R.id.llAddContact);

        llChat.setOnClickListener(this);
        llAddContact.setOnClickListener(this);
        tvUser = findViewById(R.id.tvByUser);
        tvUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoProfile(v);
            }
        });
        tvRelName = findViewById(R.id.tvRelName);
        tvRelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRelProfile(v);
            }
        });
        ivRelationType = findViewById(R.id.ivRelationType);
        tvRelationType = findViewById(R.id.tvRelationType);
        tvByUser1 = findViewById(R.id.tvByUser1);
        tvByUser1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoProfile(v);
            }
        });
        findViewById(R.id.flProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoProfile(v);
            }
        });
        tvReason = findViewById(R.id.tvReason);
        final SimpleDraweeView ivProfile = findViewById(R.id.ivProfile);
        tvShortName = findViewById(R.id.tvShortName);
        // When the profile picture loads, the initials badge is hidden; when loading fails, the
        // model's two capital letters for the introduced user are shown in its place.
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(model.getTwoUpperChar(ActivityModel.TypeUser.TYPE_REL_USER));
                tvShortName.setVisibility(View.VISIBLE);

            }
        };
        // Fresco loads model.urlProfile into the introduced user's avatar and reports the outcome
        // to the listener above.
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setUri(model.urlProfile)
                .build();
        ivProfile.setController(controller);
        final SimpleDraweeView ivByUser = findViewById(R.id.ivByUser);
        final TextView tvByShortName = findViewById(R.id.tvByShortName);
        // Same fallback as above for the inviting user's avatar, using the by-user initials from
        // the model.
        BaseControllerListener listenerByUser = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvByShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvByShortName.setText(model.getTwoUpperChar(ActivityModel.TypeUser.TYPE_BY_USER));
                tvByShortName.setVisibility(View.VISIBLE);

            }
        };
        final DraweeController controllerByUser = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listenerByUser)
                .setUri(model.urlByUser)
                .build();
        ivByUser.setController(controllerByUser);
        // Private preferences holding user_id, user_token and the is_chat_init flag, all read
        // later for request headers and the chat check.
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        tvAcceptedMessage = findViewById(R.id.tvAcceptedMessage);
        llBottomButton = findViewById(R.id.llBottomButton);
        // Draws the buttons from the status passed in, so the screen is usable before the network
        // answers; the details callback may redraw them with the server's status.
        setAcceptedStatus(model.acceptedStatus, model.isPersonOne);
        // Fetches the chat id early, so chat works even when the status branch that refetches it
        // never runs.
        getProfileDetails(model.relUserId);
        builder = new JSimpleBuilder(NewIntrozeInvitationActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        ad = builder.create();

        // Not cancelable, so only the dialog's own button closes it; the transparent window lets
        // the custom layout supply its own shape.
        ad.setCancelable(false);
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // adReject must hold this dialog, because RejectDialog's button handler dismisses through
        // that field.
        adReject = new RejectDialog(this).create();
        findViewById(R.id.flRelProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRelProfile(v);
            }
        });
        findViewById(R.id.btnReject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtnReject(v);
            }
        });
        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtnAccept(v);
            }
        });


        // Called last because its callback writes to views and fields that are all assigned above.
        getFeedDetailsActivity();
    }

    /**
     * Shows a progress dialog and GETs the invitation details for model.relId with Basic
     * authentication. On success it refreshes the labels and stores the introduced user's name,
     * phone, chat id, id, image and verified emails for later use by the click handlers and
     * executeInsertContact.
     */
    private void getFeedDetailsActivity() {
        customProgress = CustomProgress.show(NewIntrozeInvitationActivity.this, null, false, false, null);
        // Basic credentials are the user id and token joined by a colon, for example "12:abc".
        // NO_WRAP keeps the Base64 text on one line, because a line break would corrupt the header
        // value.
        String header = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authentication = Base64.encodeToString(header.getBytes(), Base64.NO_WRAP);
        Ion.with(NewIntrozeInvitationActivity.this)
                .load("GET", "https://api.sample-app.example/for_you_details/" + model.relId)
                .setHeader("Authorization", "Basic " + authentication)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " resultFeed " + result);
                        customProgress.dismiss();
                        // Ion passes a null result when the request fails; in that case the
                        // progress dialog is closed and the screen keeps the values it got from
                        // the intent.
                        if (result != null) {
                            NotificationDetails data = new Gson().fromJson(result, NotificationDetails.class);
                            if (data.isSuccess()) {
                                tvUser.setText(data.getInvitationDetail().getUserByFullName());
                                tvByUser1.setText(data.getInvitationDetail().getUserByFullName());
                                tvRelName.setText(data.getInvitationDetail().getRelUserFullName());
                                ivRelationType.setImageResource(JUtils.getRelationTypeImage(data.getInvitationDetail().getRelationType()));
                                tvReason.setText(data.getInvitationDetail().getReason());
                                tvRelationType.setText(JUtils.getRelationTypeText(data.getInvitationDetail().getRelationType()));
                                // These fields outlive the callback; call, SMS, chat and add
                                // contact all read them later.
                                firstName = data.getInvitationDetail().getRelUserFirstName();
                                phoneNumberUser = data.getInvitationDetail().getRelUserMobile();
                                chatId = data.getInvitationDetail().getRelChatId();
                                lastName = data.getInvitationDetail().getRelUserLastName();
                                // If either part is null, Java string concatenation writes the
                                // word null into the display name.
                                name = firstName + " " + lastName;
                                url = data.getInvitationDetail().getRelUserImage();
                                userId = data.getInvitationDetail().getRelId();
                                List<NotificationDetails.InvitationDetail.RelUserEmail> listEmail = data.getInvitationDetail().getRelUserEmail();
                                if (listEmail != null) {
                                    if (data.getInvitationDetail().getRelUserEmail() != null && data.getInvitationDetail().getRelUserEmail().size() > 0) {
                                        for (int index = 0; index < data.getInvitationDetail().getRelUserEmail().size(); index++) {
                                            if (data.getInvitationDetail().getRelUserEmail().get(index).isVerified()) {
                                                // Only verified addresses are collected. verifiedEmails is
                                                // an instance list that is never cleared, so running
                                                // this callback twice would add duplicate entries.
                                                verifiedEmails.add(data.getInvitationDetail().getRelUserEmail().get(index).getEmail());
                                            }
                                        }
                                    }
                                }
                                // The row is shown only for a non-null, non-empty number; both
                                // other cases hide it.
                                if (phoneNumberUser != null) {
                                    if (!TextUtils.isEmpty(phoneNumberUser)) {
                                        llCallMessage.setVisibility(View.VISIBLE);
                                    } else {
                                        llCallMessage.setVisibility(View.GONE);
                                    }
                                } else {
                                    llCallMessage.setVisibility(View.GONE);
                                }
                                // Only null is tested for the phone, so an empty string still lets
                                // the server status be applied. person equal to 1 marks the viewer
                                // as the first party, which is what setAcceptedStatus expects as
                                // isPersonOne.
                                if (phoneNumberUser != null || (data.getInvitationDetail().getRelUserEmail() != null
                                        && data.getInvitationDetail().getRelUserEmail().size() > 0)) {
                                    boolean isPersonOne = false;
                                    if (data.getInvitationDetail().person == 1) {
                                        isPersonOne = true;
                                    }
                                    setAcceptedStatus(data.getInvitationDetail().acceptedStatus, isPersonOne);

                                } else {
                                    // With neither a phone nor any email there is nothing to call,
                                    // message or save, so the contact actions panel is hidden.
                                    llBothAccepted.setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                });


    }

    /**
     * Sets the title text and shows a back button that simply finishes the screen.
     */
    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_new_introze_invitation));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Asks the server, through Retrofit, whether the introduced user exists before opening their
     * profile. The FeedModel it passes is built from the local model, not from the response body.
     * The progress dialog pd is created once and shown again on later calls.
     */
    public void gotoRelProfile(View v) {
        Call<ResponseBody> call = rfService.getUserDetail(JUtils.getHeader(spUser), model.relUserId);
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, false, null);
        } else {
            pd.show();
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                pd.dismiss();
                if (response.isSuccessful()) {
                    try {
                        // Reading the body can throw IOException and parsing can throw
                        // JSONException; both, like a non-2xx reply, end in the same generic error
                        // message.
                        String result = response.body().string();
                        JSONObject jUserDetail = new JSONObject(result);
                        if (jUserDetail.getBoolean("success")) {
                            Log.d("ProfileUserId", "Rel User Id " + model.relUserId);
                            FeedModel fModel = new FeedModel(model.relUserId, model.relFirstName, model.relLastName, model.urlProfile, model.relIdentifier);
                            Intent profileIntent = new Intent(NewIntrozeInvitationActivity.this, FeedProfileActivity.class);
                            profileIntent.putExtra("momentDetailsView", new Gson().toJson(fModel));
                            profileIntent.putExtra("feed_coming_from", "from_invitation");
                            // Request code 1 is the only code onActivityResult acts on.
                            startActivityForResult(profileIntent, 1);
                        } else {
                            showAlertMessage("Alert", "Sorry no user found with the details you provided.");
                        }
                    } catch (JSONException e) {
                        showAlertMessage("Error", getString(R.string.error_no_response));
                    } catch (IOException e) {
                        showAlertMessage("Error", getString(R.string.error_no_response));
                    }
                } else {
                    showAlertMessage("Error", getString(R.string.error_no_response));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                showAlertMessage("Error", getString(R.string.error_no_response));
            }
        });
    }

    /**
     * Forwards the profile screen's outcome to this screen's caller and closes. When redirection
     * is requested, is_for_create is false; otherwise is_for_create is true and carries the
     * identifier the profile screen returned. Other request codes and cancelled results are
     * ignored, and an OK result is assumed to carry a data intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            boolean forRedirection = data.getBooleanExtra("is_for_redirection", false);
            if (forRedirection) {
                Intent redirectionIntent = new Intent();
                redirectionIntent.putExtra("is_for_create", false);
                redirectionIntent.putExtra("is_for_redirection", forRedirection);
                NewIntrozeInvitationActivity.this.setResult(Activity.RESULT_OK, redirectionIntent);
                finish();
            } else {
                String identifier = data.getStringExtra("identifier");
                Intent createIntent = new Intent();
                createIntent.putExtra("is_for_create", true);
                createIntent.putExtra("is_for_redirection", forRedirection);
                createIntent.putExtra("identifier", identifier);
                NewIntrozeInvitationActivity.this.setResult(Activity.RESULT_OK, createIntent);
                finish();
            }
        }
    }

    /**
     * Only the message reaches the shared error dialog; the title argument is not passed to
     * builder.
     */
    private void showAlertMessage(String title, String message) {
        builder.setErrorMessage(message);
        ad.show();
    }

    /**
     * Opens the inviting user's profile straight from the local model, without the server check
     * used for the introduced user, and with the same extras and request code 1.
     */
    public void gotoProfile(View v) {

        Log.d("ProfileUserId", "User Id " + model.byUserId);
        FeedModel fModel = new FeedModel(model.byUserId, model.byFirstName, model.byLastName, model.urlByUser, model.byIdentifier);
        Intent profileIntent = new Intent(NewIntrozeInvitationActivity.this, FeedProfileActivity.class);
        profileIntent.putExtra("momentDetailsView", new Gson().toJson(fModel));
        profileIntent.putExtra("feed_coming_from", "from_invitation");
        startActivityForResult(profileIntent, 1);

    }

    /**
     * Only asks for confirmation; the reject request itself is sent from RejectDialog's yes button
     * through onReject.
     */
    public void onClickBtnReject(View v) {
        adReject.show();
    }

    /**
     * PUTs the rejection with the same Basic header as the details request and shows no progress
     * dialog. On success it sets RESULT_OK with both flags false and leaves through onBackPressed;
     * a server refusal shows its message, and unparseable JSON is shown as a toast.
     */
    private void onReject() {
        String header = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authentication = Base64.encodeToString(header.getBytes(), Base64.NO_WRAP);
        Ion.with(NewIntrozeInvitationActivity.this)
                .load("PUT", "https://api.sample-app.example/reject_introze/" + introzeid)
                .setHeader("Authorization", "Basic " + authentication)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("RejectResult", "" + result);
                        if (result != null) {
                            try {
                                JSONObject jReject = new JSONObject(result);
                                if (jReject.getBoolean("success")) {
                                    Intent rejectIntent = new Intent();
                                    rejectIntent.putExtra("is_for_create", false);
                                    rejectIntent.putExtra("is_for_redirection", false);
                                    NewIntrozeInvitationActivity.this.setResult(Activity.RESULT_OK, rejectIntent);
                                    onBackPressed();
                                } else {
                                    showMessage(jReject.getString("message"));
                                }
                            } catch (JSONException e1) {
                                Toast.makeText(NewIntrozeInvitationActivity.this, "" + e1.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(NewIntrozeInvitationActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void showMessage(String message) {
        builder.setErrorMessage(message);
        ad.show();
    }

    /**
     * PUTs the acceptance while pd is shown. On success the result is set to RESULT_OK, but the
     * screen stays open and redraws from the returned accepted_status, so the caller gets the
     * result only when the user leaves. Errors show the server message or the generic text.
     */
    public void onClickBtnAccept(View v) {
        String header = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String authentication = Base64.encodeToString(header.getBytes(), Base64.NO_WRAP);
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, false, null);
        } else {
            pd.show();
        }
        Ion.with(NewIntrozeInvitationActivity.this)
                .load("PUT", "https://api.sample-app.example/accept_introze/" + introzeid)
                .setHeader("Authorization", "Basic " + authentication)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("AcceptResult", "" + result);
                        pd.dismiss();
                        if (result != null) {
                            try {
                                JSONObject jAccept = new JSONObject(result);
                                if (jAccept.getBoolean("success")) {
                                    Intent acceptIntent = new Intent();
                                    acceptIntent.putExtra("is_for_create", false);
                                    acceptIntent.putExtra("is_for_redirection", false);
                                    NewIntrozeInvitationActivity.this.setResult(Activity.RESULT_OK, acceptIntent);
                                    // Both branches do the same thing: store the new status in the
                                    // model, which the chat click reads, and redraw the screen.
                                    if (jAccept.getInt("accepted_status") == AcceptedStatus.BOTH_ACCEPTED) {
                                        model.acceptedStatus = jAccept.getInt("accepted_status");
                                        setAcceptedStatus(jAccept.getInt("accepted_status"), model.isPersonOne);
                                    } else {
                                        model.acceptedStatus = jAccept.getInt("accepted_status");
                                        setAcceptedStatus(jAccept.getInt("accepted_status"), model.isPersonOne);
                                    }
                                } else {
                                    showMessage(jAccept.getString("message"));
                                }
                            } catch (JSONException e1) {
                                showMessage(getString(R.string.error_no_response));
                            }
                        } else {
                            showMessage(getString(R.string.error_no_response));
                        }
                    }
                });
    }

    /**
     * Maps a status and the viewer's role onto three areas: the accepted message, the
     * accept/reject buttons and the contact actions panel. PENDING and PERSON_1_REJECTED leave the
     * layout as it is. For example, status 2 with isPersonOne true means the viewer has accepted,
     * so the actions panel appears; with isPersonOne false the other side accepted first, so the
     * buttons stay visible.
     */
    private void setAcceptedStatus(int acceptedStatus, boolean isPersonOne) {
        switch (acceptedStatus) {
            case AcceptedStatus.PENDING: {
                break;
            }
            // The message is hidden and then shown again within this case, so the net result is
            // message visible, buttons hidden and actions shown; the chat id is fetched again.
            case AcceptedStatus.BOTH_ACCEPTED: {
                tvAcceptedMessage.setVisibility(View.GONE);
                llBottomButton.setVisibility(View.GONE);
                llBothAccepted.setVisibility(View.VISIBLE);
                tvAcceptedMessage.setVisibility(View.VISIBLE);
                getProfileDetails(model.relUserId);

                break;
            }
            case AcceptedStatus.PERSON_1_ACCEPTED: {
                if (isPersonOne) {
                    llBottomButton.setVisibility(View.GONE);
                    llBothAccepted.setVisibility(View.VISIBLE);
                    tvAcceptedMessage.setVisibility(View.VISIBLE);
                    getProfileDetails(model.relUserId);
                } else {
                    tvAcceptedMessage.setVisibility(View.GONE);
                    llBottomButton.setVisibility(View.VISIBLE);
                }
                break;
            }
            case AcceptedStatus.PERSON_2_ACCEPTED: {
                if (!isPersonOne) {
                    llBottomButton.setVisibility(View.GONE);
                    llBothAccepted.setVisibility(View.VISIBLE);
                    tvAcceptedMessage.setVisibility(View.VISIBLE);
                    getProfileDetails(model.relUserId);
                } else {
                    tvAcceptedMessage.setVisibility(View.GONE);
                    llBottomButton.setVisibility(View.VISIBLE);
                }
                break;
            }
            case AcceptedStatus.PERSON_1_REJECTED: {
                break;
            }
            // Both roles get the actions panel and the message with the buttons hidden; only the
            // person-two view refetches the chat id.
            case AcceptedStatus.PERSON_2_REJECTED: {
                if (!isPersonOne) {
                    llBottomButton.setVisibility(View.GONE);
                    llBothAccepted.setVisibility(View.VISIBLE);
                    tvAcceptedMessage.setVisibility(View.VISIBLE);
                    getProfileDetails(model.relUserId);
                } else {
                    tvAcceptedMessage.setVisibility(View.VISIBLE);
                    llBottomButton.setVisibility(View.GONE);
                    llBothAccepted.setVisibility(View.VISIBLE);

                }
                break;
            }
            // Covers BOTH_REJECTED and any unknown code. The buttons are always hidden, and the
            // message is shown only if the viewer's own status flag in the model (user_1_status or
            // user_2_status) equals 1.
            default:
                if (isPersonOne) {
                    if (model.user_1_status == 1) {
                        tvAcceptedMessage.setVisibility(View.VISIBLE);
                        llBottomButton.setVisibility(View.GONE);
                    } else {
                        tvAcceptedMessage.setVisibility(View.GONE);
                        llBottomButton.setVisibility(View.GONE);
                    }
                } else {
                    if (!isPersonOne) {
                        if (model.user_2_status == 1) {
                            tvAcceptedMessage.setVisibility(View.VISIBLE);
                            llBottomButton.setVisibility(View.GONE);
                        } else {
                            tvAcceptedMessage.setVisibility(View.GONE);
                            llBottomButton.setVisibility(View.GONE);
                        }
                    } else {
                        tvAcceptedMessage.setVisibility(View.GONE);
                        llBottomButton.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * GETs the user record using the header from JUtils and stores data.user_chat_id in chatId.
     * Failures and JSON errors are ignored, so chatId keeps its previous value, 0 until a reply
     * arrives; when several calls overlap, the last reply to arrive wins.
     */
    private void getProfileDetails(int userId) {
        Ion.with(this)
                .load("GET", "https://api.sample-app.example/get_user_detail/" + userId)
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " userDetails " + result);
                        if (result != null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.getBoolean("success")) {
                                    JSONObject data = object.getJSONObject("data");
                                    chatId = data.getInt("user_chat_id");
                                }
                            } catch (JSONException e2) {
                            }
                        }

                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llAddContact:
                // Falls back to the API base address when there is no image URL, so QRCodeModel
                // always receives a non-empty picture value.
                String profileImage = "https://api.sample-app.example/";
                if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                    profileImage = imageUrl;
                }
                QRCodeModel qrCodeModel = new QRCodeModel(model.relUserId, firstName, lastName, email, profileImage, phoneNumberUser);
                // Verified emails are attached only when at least one was collected from the
                // details response.
                if (verifiedEmails != null && verifiedEmails.size() > 0) {
                    qrCodeModel.setMultipleEmails(verifiedEmails);
                }
                Log.d(TAG, " qrCodeModel " + new Gson().toJson(qrCodeModel));
                // The contact data goes to ScannerInfoActivity as JSON, flagged as coming from an
                // invitation; this screen finishes, so back does not return to it.
                Intent scanIntent = new Intent(NewIntrozeInvitationActivity.this, ScannerInfoActivity.class);
                String strData = new Gson().toJson(qrCodeModel);
                scanIntent.putExtra("isFromInvitation", true);
                scanIntent.putExtra("data", strData);
                startActivity(scanIntent);
                finish();

                break;
            case R.id.llCall:
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed; the catch covers a device with no dialer.
                Uri number = Uri.parse("tel://" + phoneNumberUser);
                Intent dial = new Intent(Intent.ACTION_DIAL, number);
                try {
                    startActivity(dial);
                } catch (Exception e) {
                    Toast.makeText(this, "Call failed, please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llChat:
                // Chat is blocked while only one side has accepted or person two has rejected.
                // isFromChat makes the dialog's OK keep this screen open instead of finishing it.
                if (model.acceptedStatus == AcceptedStatus.PERSON_1_ACCEPTED || model.acceptedStatus == AcceptedStatus.PERSON_2_ACCEPTED || model.acceptedStatus == AcceptedStatus.PERSON_2_REJECTED) {
                    isFromChat = true;
                    builderErrorOk.setErrorMessage("Message", "You can chat with the other Introze user once they accept the Introze.");
                    adErrorOk.show();
                } else {
                    // Without the is_chat_init flag the tap does nothing. Otherwise a background
                    // read mark is queued and the static session fields are filled before the chat
                    // opens.
                    if (spUser.getBoolean("is_chat_init", false)) {
                        chatReadMark();
                        JSession.chatUserName = name;
                        JSession.introzeId = "" + model.relUserId;
                        JSession.urlRel = url;
                        Log.d(TAG, "Dialog Chat Id " + chatId);
                        openChat(chatId);
                    }
                }
                break;
            case R.id.llMessage:
                // Opens a chooser for an SMS app with the number in the address extra and an empty
                // body; phoneNumber is non-null here because the row is only visible for a
                // non-empty number.
                String body = "";
                String phoneNumber = phoneNumberUser;
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("smsto:"));
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", new String(phoneNumber));
                sendIntent.putExtra("sms_body", body);
                startActivity(Intent.createChooser(sendIntent, "Send sms via:"));
                break;
        }
    }

    /**
     * Shows the shared progress dialog and hands it to ChatActivity.startWithUsers together with a
     * single occupant built from the given chat user id, which is 0 if no user-detail reply has
     * arrived yet.
     */
    public void openChat(int chatUserId) {

        if (pd == null) {
            pd = CustomProgress.show(this, null, false, false, null);
        } else {
            pd.show();
        }

        ArrayList<QBUser> occupantsList = new ArrayList<>();
        occupantsList.add(new QBUser(chatUserId));
        ChatActivity.startWithUsers(this, occupantsList, pd);
    }

    /**
     * One progress dialog shared by the profile check, accept and chat; it is created on first use
     * and shown again afterwards.
     */
    private CustomProgress pd;
    private FeedProfileActivity.OnProfileClickListener profileClickListener;
    /**
     * Request code that onRequestPermissionsResult matches before inserting the contact.
     */
    private int PERMISSION_REQUEST_CODE_WRITE_CONTACTS = 2;
    /**
     * Introduced user's id from the details response; it keys the local TableContacts lookup and
     * is stored as both ids of the saved row.
     */
    int userId;
    /**
     * Read by the adErrorOk OK button: true keeps the screen open and resets the flag, while false
     * finishes the activity.
     */
    boolean isFromChat;
    String name;
    String firstName, lastName, email, imageUrl;
    int chatId;
    private CustomProgress customProgress;
    private ArrayList<String> verifiedEmails = new ArrayList<>();
    String url;

    /**
     * Permissions below API 23 are granted at install time, so the runtime check is needed only
     * from Marshmallow on.
     */
    private boolean hasPhoneContactsPermission(String iPermission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getApplicationContext(), iPermission) == PackageManager.PERMISSION_GRANTED;
    }

    // Requests the given permission
    private void requestPermission(final String iPermissionName, final int iRequestContactsCode) {
        ActivityCompat.requestPermissions(NewIntrozeInvitationActivity.this, new String[]{iPermissionName}, iRequestContactsCode);
    }

    /**
     * Only the first grant result is checked. A grant for the write-contacts code inserts the
     * contact, and a denial shows a toast whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (requestCode == PERMISSION_REQUEST_CODE_WRITE_CONTACTS) {
                    executeInsertContact();
                }

            } else {
                Toast.makeText(getApplicationContext(), "You denied permission.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Uses the local ActiveAndroid table to avoid saving the same person twice. If a row with this
     * IntrozeUserId exists, only a message is shown. Otherwise the name and phone are written to
     * the device contacts and a local row is saved, so the next attempt finds it. Either dialog
     * finishes the screen on OK, because isFromChat is cleared.
     */
    public void executeInsertContact() {
        List<TableContacts> tableContactsList = new Select().from(TableContacts.class)
                .where("IntrozeUserId =?", userId)
                .execute();

        if (tableContactsList.size() > 0) {
            Log.d(TAG, " dataAvailable ");
            isFromChat = false;
            builderErrorOk.setErrorMessage("Message", "Your contact already exists in your contacts list.");
            adErrorOk.show();
        } else {
            Log.d(TAG, " dataNotAvailable ");
            Uri addContactsUri = ContactsContract.Data.CONTENT_URI;
            // The raw contact is created first because each data row below must reference its
            // RAW_CONTACT_ID.
            long rawContactId = getRawContactId();
            insertContactDisplayName(addContactsUri, rawContactId, name);
            // The label "Mobile" is matched case-insensitively in insertContactPhoneNumber and
            // becomes TYPE_MOBILE.
            insertContactPhoneNumber(addContactsUri, rawContactId, phoneNumberUser, "Mobile", email);
            TableContacts data = new TableContacts();
            data.firstName = firstName;
            data.lastName = lastName;
            data.contactId = userId;
            data.introzeUserId = userId;
            data.isIntroze = true;
            data.isMatched = false;
            if (TextUtils.isEmpty(imageUrl)) {
                if (!TextUtils.equals("0", "")) {
                    data.urlPic = JUtils.getFacebookProfilePictureUrl("");
                }
            } else {
                // A non-empty image path is stored with the API base address in front of it.
                data.urlPic = "https://api.sample-app.example/" + imageUrl;
            }
            // The saved row carries chat id 0, not the chatId field of this screen.
            data.chatId = 0;
            data.save();
            isFromChat = false;
            builderErrorOk.setErrorMessage("Saved", "Your contact has been saved.");
            adErrorOk.show();
        }
    }

    /**
     * Builds the info dialog once. Its OK handler decides, through isFromChat, whether to stay on
     * this screen or finish, and it is non-cancelable with a transparent window like ad.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(NewIntrozeInvitationActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
                if (isFromChat) {
                    isFromChat = false;
                } else {
                    finish();
                }
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inserting empty values into RawContacts creates a new raw contact row; parseId takes the
     * numeric id from the end of the returned URI.
     */
    private long getRawContactId() {
        // Inserts an empty contact.
        ContentValues values = new ContentValues();
        Uri rawContactUri = getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
        return ContentUris.parseId(rawContactUri);
    }

    /**
     * The whole display name, first and last name joined, is stored in the GIVEN_NAME column of a
     * structured-name data row.
     */
    private void insertContactDisplayName(Uri addContactsUri, long rawContactId, String displayName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName);

        // Inserts the name into the raw contact.
        getContentResolver().insert(
                addContactsUri, values);
    }

    /**
     * Builds a phone data row for the raw contact and turns the text label into a Phone type
     * constant. Labels other than home, mobile or work keep the default TYPE_HOME. The email
     * argument is not written by this method.
     */
    private void insertContactPhoneNumber(Uri addContactsUri, long rawContactId, String phoneNumber, String contactNumberType, String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put
                (ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
        int numberTypeInt = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;

        if ("home".equalsIgnoreCase(contactNumberType)) {
            numberTypeInt = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if ("mobile".equalsIgnoreCase(contactNumberType)) {
            numberTypeInt = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if ("work".equalsIgnoreCase(contactNumberType)) {
            numberTypeInt = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, numberTypeInt);
        // Inserts the phone number into the contact
        getContentResolver().insert(
                addContactsUri, values);
    }

    /**
     * Queues a one-time WorkManager job whose input is model.relId under the key "real_id", so the
     * read mark runs in the background while the chat opens.
     */
    private void chatReadMark() {
        Data inputData = new Data.Builder()
                .putInt("real_id", model.relId)
                .build();
        OneTimeWorkRequest myWorkRequest =
                new OneTimeWorkRequest.Builder(WorkerMarkMatchRead.class)
                        .setInputData(inputData)
                        .build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(myWorkRequest);
        }
    }

    /**
     * Dialog builder that inflates its own layout with 50-pixel spacing on the left and right and
     * registers itself as the btnYay click listener.
     */
    private class ThanksDialog extends AlertDialog.Builder implements View.OnClickListener {
        public ThanksDialog(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_send_introze_accept_new, null, false);
            setView(view, 50, 0, 50, 0);
            view.findViewById(R.id.btnYay).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Confirmation builder for rejecting. Yes dismisses adReject and sends the reject request; no
     * only dismisses. It depends on adReject holding the dialog built from it, as onCreate
     * arranges.
     */
    private class RejectDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
        public RejectDialog(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_reject_confirm_new, null, false);

            setView(view);

            setPositiveButton("yes", this);
            setNegativeButton("no", this);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    adReject.dismiss();
                    onReject();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    adReject.dismiss();
                    break;
                }
            }
        }
    }
}
