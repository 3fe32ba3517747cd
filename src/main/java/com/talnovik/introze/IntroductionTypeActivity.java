/*
 * Lets the user edit four introduction-status texts: business, dating, friendship and mutual
 * interests. The texts are loaded from the cached user JSON in the "user" preferences. Text
 * watchers record which fields, by index 0 to 3, changed in alChangeFeedType. Save posts one
 * request for each recorded index. Once every request succeeds, it writes the four texts back into
 * the cached user and calls the host's cancel callback. Focus changes toggle the icon beside each
 * field, and keyboard visibility toggles the bottom buttons. The host activity must implement
 * OnIntroTypeClickListener, because onAttach casts to it.
 */
package com.talnovik.introze;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.SoftKeyboardLsnedRelativeLayout;
import com.talnovik.introze.repository.server.rf.model.user.Status;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

/**
 * The fragment is its own focus listener for all four fields, so onFocusChange tells the fields
 * apart by view id.
 */
public class IntroductionTypeActivity extends Fragment implements View.OnFocusChangeListener {

    private LinearLayout llBottomButton;
    private EditText etBusiness, etDating, etFriendship, etMutualInterest;

    private SharedPreferences spUser;

    private ProgressDialog pd;

    /**
     * Holds the field indexes edited since the view was created: 0 business, 1 dating, 2
     * friendship, 3 mutual interest. The same indexes are used by feeds and by the loop in
     * onClickBtnSave. Each watcher checks contains before adding, so an index appears at most
     * once.
     */
    private ArrayList<Integer> alChangeFeedType = new ArrayList<>();

    private ImageView ivBusiness, ivDating, ivFriendship, ivMutualInterest;

    private static final String TAG = "IntroductionType";

    private OnIntroTypeClickListener listener;
    private User user;

    private JSimpleBuilder builderError;
    private AlertDialog adError;


    /**
     * The relation_type argument is read back in onCreateView to choose which field gets focus at
     * start. Only the values 0 to 3 match a field.
     */
    public static IntroductionTypeActivity getInstance(int type) {
        Bundle arg = new Bundle();
        arg.putInt("relation_type", type);

        IntroductionTypeActivity fragment = new IntroductionTypeActivity();
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View v;

        v = inflater.inflate(R.layout.activity_introduce_type, null);

        // The same preferences hold the user JSON under the User class name, and user_id and
        // user_token, which onClickBtnSave uses for the Authorization header.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");

        String userJson = spUser.getString(User.class.getName(), null);
        // The cached user must already be stored. With no entry, userJson is null, Gson returns
        // null, and the status lookup on the next line has no object to read.
        user = new Gson().fromJson(userJson, User.class);

        Status status = user.userDetails.status;

        etBusiness = v.findViewById(R.id.etBusiness);
        etBusiness.setOnFocusChangeListener(this);
        // setText runs before addTextChangedListener, so loading the stored text does not count as
        // an edit. If the two calls were swapped, every field would be marked changed and save
        // would send all four.
        etBusiness.setText(status.business);
        // Requests focus and shows the cursor, then returns false so the EditText still handles
        // the touch itself, placing the cursor and opening the keyboard.
        etBusiness.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etBusiness.requestFocus();
                etBusiness.setCursorVisible(true);
                return false;
            }
        });
        etBusiness.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change marks the field, even an edit that restores the original text. So
                // typing a letter and deleting it still sends a request for business.
                if (!alChangeFeedType.contains(0)) alChangeFeedType.add(0);
            }
        });

        etDating = v.findViewById(R.id.etDating);
        etDating.setOnFocusChangeListener(this);
        etDating.setText(status.dating);
        etDating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etDating.requestFocus();
                etDating.setCursorVisible(true);
                return false;
            }
        });
        etDating.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Index 1 means dating in this list and in feeds. The request loop sends it to the
                // server as feed type 3.
                if (!alChangeFeedType.contains(1)) alChangeFeedType.add(1);
            }
        });

        etFriendship = v.findViewById(R.id.etFriendship);
        etFriendship.setOnFocusChangeListener(this);
        etFriendship.setText(status.friendship);
        etFriendship.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etFriendship.requestFocus();
                etFriendship.setCursorVisible(true);
                return false;
            }
        });
        etFriendship.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!alChangeFeedType.contains(2)) alChangeFeedType.add(2);
            }
        });

        etMutualInterest = v.findViewById(R.id.etMutualInterest);
        etMutualInterest.setOnFocusChangeListener(this);
        etMutualInterest.setText(status.mutualInterests);
        etMutualInterest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etMutualInterest.requestFocus();
                etMutualInterest.setCursorVisible(true);
                return false;
            }
        });
        etMutualInterest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!alChangeFeedType.contains(3)) alChangeFeedType.add(3);
            }
        });

        ivBusiness = v.findViewById(R.id.ivBusiness);
        ivDating = v.findViewById(R.id.ivDating);
        ivFriendship = v.findViewById(R.id.ivFriendship);
        ivMutualInterest = v.findViewById(R.id.ivMutualInterest);

        // A value outside 0 to 3 matches no case, and focus stays wherever the layout puts it.
        int relationType = getArguments().getInt("relation_type");
        switch (relationType) {
            case 0:
                etBusiness.requestFocus();
                break;
            case 1:
                etDating.requestFocus();
                break;
            case 2:
                etFriendship.requestFocus();
                break;
            case 3:
                etMutualInterest.requestFocus();
                break;
        }

        /*
        To hide or show save button when keyboard is open or closed
         */
        llBottomButton = v.findViewById(R.id.llBottomButton);
        // The custom layout reports keyboard show and hide. The Save and Cancel row is visible
        // only while the keyboard is open, so saving is reached while editing.
        SoftKeyboardLsnedRelativeLayout skhl = v.findViewById(R.id.skhl);
        skhl.addSoftKeyboardLsner(new SoftKeyboardLsnedRelativeLayout.SoftKeyboardLsner() {
            @Override
            public void onSoftKeyboardShow() {
                llBottomButton.setVisibility(View.VISIBLE);
                Log.d("SoftKeyboard", "Soft keyboard shown");
            }

            @Override
            public void onSoftKeyboardHide() {
                llBottomButton.setVisibility(View.GONE);
                Log.d("SoftKeyboard", "Soft keyboard hidden");
            }
        });

        v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtnSave(v);
            }
        });
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBtnCancel(v);
            }
        });

        // The lambda reads adError when the button is clicked, not when the lambda is built. So
        // assigning adError on the next line is in time for any click.
        builderError = new JSimpleBuilder(getActivity(), (v1) -> adError.dismiss());
        // create alert dialog
        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return v;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the icon beside a field while that field has focus and shows it again when focus
        // leaves. Ids other than the four fields fall through the switch untouched.
        switch (v.getId()) {
            case R.id.etBusiness:
                if (hasFocus)
                    ivBusiness.setVisibility(View.GONE);
                else
                    ivBusiness.setVisibility(View.VISIBLE);
                break;
            case R.id.etDating:
                if (hasFocus)
                    ivDating.setVisibility(View.GONE);
                else
                    ivDating.setVisibility(View.VISIBLE);
                break;
            case R.id.etFriendship:
                if (hasFocus)
                    ivFriendship.setVisibility(View.GONE);
                else
                    ivFriendship.setVisibility(View.VISIBLE);
                break;
            case R.id.etMutualInterest:
                if (hasFocus)
                    ivMutualInterest.setVisibility(View.GONE);
                else
                    ivMutualInterest.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onClickBtnSave(View view) {
        // Each successful reply decrements this counter. The local copy is updated only when the
        // counter reaches zero. For example, with business and dating edited, two requests go out
        // and the second success saves. With no edited field, no request is sent and no progress
        // is shown.
        pendingFeedCount = alChangeFeedType.size();
        // The four texts are captured once, at the moment of the click. The callbacks write these
        // captured values into the cached user, not whatever the fields hold when the replies
        // arrive.
        final String[] feeds = {etBusiness.getText().toString(), etDating.getText().toString(), etFriendship.getText().toString(), etMutualInterest.getText().toString()};
        // server hit for introze profile save data
        String userIdAndToken = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String credentialsToken = Base64.encodeToString(userIdAndToken.getBytes(), Base64.NO_WRAP);

        if (pendingFeedCount > 0) {
            customProgress = CustomProgress.show(getActivity(), null, false, true, null);
        }

        // All requests are sent together without waiting for each other. Replies can arrive in any
        // order, and the counter counts successes whatever the order.
        for (int i = 0; i < 4; i++) {
            if (alChangeFeedType.contains(i)) {
                // The server's feed_type is 1 business, 2 friendship, 3 dating, 4 mutual interest,
                // so index 1 (dating) is sent as 3 and index 2 (friendship) as 2.
                Ion.with(this).load("POST", "https://api.app.example/add_feed").setHeader("Authorization", "Basic " + credentialsToken).setBodyParameter("feed_type", "" + new int[]{1, 3, 2, 4}[i]).setBodyParameter("feed_status", feeds[i]).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Introduction Type Result " + result);
                        SuccessModel model = null;
                        try {
                            // A null result makes Gson return null. A non-JSON reply throws
                            // JsonSyntaxException, which is caught, leaving model null. Both cases
                            // reach the else branch below.
                            model = new Gson().fromJson(result, SuccessModel.class);
                        } catch (JsonSyntaxException ex) {
                        }
                        if (model != null) {
                            // Any reply other than "success" closes the progress, shows the error
                            // dialog and does not decrement, so the local copy is not saved.
                            if (TextUtils.equals("success", model.result)) {
                                // Example: with three edited fields the counter starts at 3.
                                // Successes take it to 2, then 1, then 0, and only the third
                                // success saves.
                                pendingFeedCount -= 1;
                                if (pendingFeedCount == 0) {
                                    customProgress.dismiss();
                                    Status status = user.userDetails.status;
                                    status.business = feeds[0];
                                    status.dating = feeds[1];
                                    status.friendship = feeds[2];
                                    status.mutualInterests = feeds[3];

                                    // commit writes synchronously, so the cached user already
                                    // holds the new texts when the host is notified on the next
                                    // line.
                                    spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                                    onClickBtnCancel(null);
                                }
                            } else if (TextUtils.isEmpty(model.message)) {
                                customProgress.dismiss();
                                builderError.setErrorMessage(getString(R.string.error_no_response));
                                adError.show();
                            } else {
                                customProgress.dismiss();
                                builderError.setErrorMessage(model.message);
                                adError.show();
                            }
                        } else {
                            // No reply (a network error or timeout, given in e), or an empty one or
                            // one that is not JSON.
                            customProgress.dismiss();
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnIntroTypeClickListener. Otherwise this cast throws a
        // ClassCastException when the fragment is attached.
        listener = (OnIntroTypeClickListener) context;
    }

    /**
     * Used by the Cancel button and after a successful save, which passes null. The view argument
     * is not read. It hides the keyboard, then hands control to the host.
     */
    public void onClickBtnCancel(View view) {
        JUtils.hideSoftKeyboard(getActivity());
        listener.onIntrozeTypeCancelClicked();
    }

    /**
     * Shown only when at least one field changed. Every callback that dismisses it belongs to a
     * request sent in that same case.
     */
    CustomProgress customProgress;
    /**
     * onClickBtnSave resets this to the number of edited fields before sending any request, so the
     * starting 4 is replaced before it is used.
     */
    int pendingFeedCount=4;

    /**
     * Implemented by the host activity, which decides what leaving this screen means.
     */
    public interface OnIntroTypeClickListener {
        void onIntrozeTypeCancelClicked();
    }
}
