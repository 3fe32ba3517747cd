/*
 * Lets the user edit four short status texts (business, dating, friendship, mutual interests) read
 * from the user JSON cached in the "user" preferences. The section named by the "relation_type"
 * extra is focused and highlighted when the screen opens. Focus changes move a coloured border
 * between the four section containers, and text watchers record in a shared list which sections
 * were edited. Saving rebuilds the shared feed list from the non-empty fields and posts it with
 * the stored user id through the Retrofit service. A positive reply writes the texts back into the
 * cached user, returns RESULT_OK and closes; a negative reply shows the server's message in a
 * reusable error dialog.
 */
package com.talnovik.introze.accounttab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.SuccessModel;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.user.Status;
import com.talnovik.introze.repository.server.rf.model.user.User;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditRelationShipTypeActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    private JSimpleBuilder builderError;
    private View view1, view2, view3;
    private AlertDialog adError;
    private EditText etBusiness, etDating, etFriendship, etMutualInterest;
    private LinearLayout llBusinessAll, llDatingAll, llFriendsAll, llInterestAll;
    private ImageView quotes_open_bussiness, quotes_close_bussiness;
    private ImageView quotes_open_dating, quotes_close_dating;
    private ImageView quotes_open_friendship, quotes_close_friendship;
    private ImageView quotes_open_interests, quotes_close_interests;
    /**
     * Section to pre-select, read from the "relation_type" extra; when the extra is absent it is
     * 0, which matches no case in the switch in initView, so no section is focused or highlighted.
     */
    private int relationShipType;
    private User user;
    private LinearLayout llBottomButton;
    private SharedPreferences spUser;
    private ProgressDialog pd;
    private String TAG = "dEditRelationShipTypeActivity";
    CustomProgress customProgress;
    /**
     * Section indexes edited since the screen opened, each held at most once: 0 business, 1
     * dating, 2 friendship, 3 mutual interests, a numbering different from the codes used when
     * saving.
     */
    private ArrayList<Integer> alChangeFeedType = new ArrayList<>();
    /**
     * List passed by reference into the request body by the save handlers, and the list that
     * setUpdateData edits in place.
     */
    private ArrayList<Feeds> dataFeeds = new ArrayList<>();
    int count = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_relation_ship_type);

        initHeader();

        initView();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText("Edit Interests");
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    private void initView() {
        relationShipType = getIntent().getIntExtra("relation_type", 0);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        // Needs the user JSON cached under the User class name; with nothing stored Gson gives
        // null and reading userDetails on the next line throws.
        user = new Gson().fromJson(spUser.getString(User.class.getName(), null), User.class);
        Status status = user.userDetails.status;
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        llBusinessAll = findViewById(R.id.llBusinessAll);
        llDatingAll = findViewById(R.id.llDatingAll);
        llFriendsAll = findViewById(R.id.llFriendsAll);
        llInterestAll = findViewById(R.id.llInterestAll);
        quotes_open_bussiness = findViewById(R.id.quotes_open_bussiness);
        quotes_close_bussiness = findViewById(R.id.quotes_close_bussiness);
        quotes_open_dating = findViewById(R.id.quotes_open_dating);
        quotes_close_dating = findViewById(R.id.quotes_close_dating);
        quotes_open_friendship = findViewById(R.id.quotes_open_friendship);
        quotes_close_friendship = findViewById(R.id.quotes_close_friendship);
        quotes_open_interests = findViewById(R.id.quotes_open_interests);
        quotes_close_interests = findViewById(R.id.quotes_close_interests);

        if (!TextUtils.isEmpty(status.business)) {
            Feeds feeds = new Feeds();
            feeds.setStatus(status.business);
            feeds.setType(0);
        }
        if (!TextUtils.isEmpty(status.dating)) {
            Feeds feeds = new Feeds();
            feeds.setStatus(status.dating);
            feeds.setType(1);
        }
        if (!TextUtils.isEmpty(status.friendship)) {
            Feeds feeds = new Feeds();
            feeds.setStatus(status.friendship);
            feeds.setType(2);
        }
        if (!TextUtils.isEmpty(status.mutualInterests)) {
            Feeds feeds = new Feeds();
            feeds.setStatus(status.mutualInterests);
            feeds.setType(3);
        }
        Log.d(TAG, " feeds " + new Gson().toJson(dataFeeds));
        etBusiness = findViewById(R.id.etBusiness);
        etBusiness.setOnFocusChangeListener(this);
        // The text is set before the watcher is attached, so filling in the stored value does not
        // count as an edit in alChangeFeedType.
        etBusiness.setText(status.business);
        // Focus is forced here, and returning false still lets the EditText handle the touch
        // itself, placing the cursor and opening the keyboard.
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs on every keystroke, so the contains check keeps the index
                // from being added twice.
                if (!alChangeFeedType.contains(0)) {
                    alChangeFeedType.add(0);
                }
            }
        });

        etDating = findViewById(R.id.etDating);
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!alChangeFeedType.contains(1)) {
                    alChangeFeedType.add(1);
                }
            }
        });

        etFriendship = findViewById(R.id.etFriendship);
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!alChangeFeedType.contains(2)) {
                    alChangeFeedType.add(2);
                }
            }
        });


        etMutualInterest = findViewById(R.id.etMutualInterest);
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!alChangeFeedType.contains(3)) {
                    alChangeFeedType.add(3);
                }

            }
        });
        // 1 = business, 2 = friendship, 3 = dating, 4 = mutual interests
        switch (relationShipType) {
            // Besides focusing the field, this hides its quote icons and the listed separator
            // views so the chosen section stands out; requestFocus also triggers onFocusChange,
            // which applies the same border.
            case 1:
                etBusiness.requestFocus();
                etBusiness.setCursorVisible(true);
                view1.setVisibility(View.GONE);
                quotes_open_bussiness.setVisibility(View.INVISIBLE);
                quotes_close_bussiness.setVisibility(View.INVISIBLE);
                llBusinessAll.setBackgroundResource(R.drawable.bg_border_business_selected);
                llDatingAll.setBackground(null);
                llFriendsAll.setBackground(null);
                llInterestAll.setBackground(null);
                break;
            // Cases follow the intent codes, not the layout order: 3 selects dating and 2 selects
            // friendship.
            case 3:
                etDating.requestFocus();
                etDating.setCursorVisible(true);
                quotes_open_dating.setVisibility(View.INVISIBLE);
                quotes_close_dating.setVisibility(View.INVISIBLE);
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                llBusinessAll.setBackground(null);
                llDatingAll.setBackgroundResource(R.drawable.bg_border_dating_selected);
                llFriendsAll.setBackground(null);
                llInterestAll.setBackground(null);
                break;
            case 2:
                etFriendship.requestFocus();
                etFriendship.setCursorVisible(true);
                quotes_open_friendship.setVisibility(View.INVISIBLE);
                quotes_close_friendship.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                llBusinessAll.setBackground(null);
                llDatingAll.setBackground(null);
                llFriendsAll.setBackgroundResource(R.drawable.bg_border_friends_selected);
                llInterestAll.setBackground(null);
                break;
            case 4:
                etMutualInterest.requestFocus();
                etMutualInterest.setCursorVisible(true);
                quotes_open_interests.setVisibility(View.INVISIBLE);
                quotes_close_interests.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.GONE);
                llBusinessAll.setBackground(null);
                llDatingAll.setBackground(null);
                llFriendsAll.setBackground(null);
                llInterestAll.setBackgroundResource(R.drawable.bg_border_interest_selected);
                break;
        }

        llBottomButton = findViewById(R.id.llBottomButton);
        Button btnSaveRel = findViewById(R.id.btnSaveRel);
        // This hidden button and the visible btnSave below both run onClickBtnSaveRel.
        btnSaveRel.setVisibility(View.GONE);
        findViewById(R.id.btnSaveRel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnSaveRel();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnSaveRel();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnCancel(view);
            }
        });

        // The listener reads adError only when clicked, so it can be built here before adError is
        // assigned from this builder.
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        // Not cancelable, so only the dialog's own button closes it.
        adError.setCancelable(false);
        Window window = adError.getWindow();
        // A transparent window background, so only the dialog's own layout is drawn.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Forces the soft keyboard open for v; with a null context it returns without doing anything.
     */
    public static void showKeyBoard(Context c, View v) {
        if (c == null) {
            return;
        } else {
            InputMethodManager iMM = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            iMM.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Replaces each entry of feedType by removing it and appending a new Feeds with value, so the
     * replacement moves to the end of the list; with no match the list stays as it was and is only
     * logged.
     */
    private void setUpdateData(int feedType, String value) {
        for (int i = 0; i < dataFeeds.size(); i++) {
            if (dataFeeds.get(i).getType() == feedType) {
                dataFeeds.remove(i);
                dataFeeds.add(new Feeds(feedType, value));
            }
        }
        Log.d(TAG, "feedsUpdate " + new Gson().toJson(dataFeeds));

    }

    /**
     * Gaining focus puts the field's border on its own container and clears the other three. A
     * field that loses focus keeps its border until another of the four fields gains focus and
     * clears it.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.etBusiness:
                if (hasFocus) {
                    llBusinessAll.setBackgroundResource(R.drawable.bg_border_business_selected);
                }
                llDatingAll.setBackground(null);
                llFriendsAll.setBackground(null);
                llInterestAll.setBackground(null);
                break;
            case R.id.etDating:
                if (hasFocus) {
                    llDatingAll.setBackgroundResource(R.drawable.bg_border_dating_selected);
                }
                llBusinessAll.setBackground(null);
                llFriendsAll.setBackground(null);
                llInterestAll.setBackground(null);
                break;
            case R.id.etFriendship:
                if (hasFocus) {
                    llFriendsAll.setBackgroundResource(R.drawable.bg_border_friends_selected);
                }
                llBusinessAll.setBackground(null);
                llDatingAll.setBackground(null);
                llInterestAll.setBackground(null);
                break;
            case R.id.etMutualInterest:
                if (hasFocus) {
                    llInterestAll.setBackgroundResource(R.drawable.bg_border_interest_selected);
                }
                llBusinessAll.setBackground(null);
                llDatingAll.setBackground(null);
                llFriendsAll.setBackground(null);
                break;
        }
    }

    /**
     * Snapshots the texts in the order business, friendship, dating, mutual interests, so the
     * success callback writes back exactly what was sent, even if the fields change while the
     * request is pending.
     */
    public void onClickBtnSaveRel() {
        String s[] = new String[]{etBusiness.getText().toString() ,etFriendship.getText().toString() ,etDating.getText().toString() ,etMutualInterest.getText().toString()};
        // Each save sends the fields as they are now, not those of an earlier attempt.
        dataFeeds.clear();
        // Only non-empty fields are sent, coded 1 business, 2 friendship, 3 dating, 4 mutual
        // interests; with only business and dating filled the list becomes [(1, business text),
        // (3, dating text)].
        if (!TextUtils.isEmpty(etBusiness.getText().toString())) {
            dataFeeds.add(new Feeds(1, etBusiness.getText().toString()));
        }
        if (!TextUtils.isEmpty(etFriendship.getText().toString())) {
            dataFeeds.add(new Feeds(2, etFriendship.getText().toString()));
        }
        if (!TextUtils.isEmpty(etDating.getText().toString())) {
            dataFeeds.add(new Feeds(3, etDating.getText().toString()));
        }
        if (!TextUtils.isEmpty(etMutualInterest.getText().toString())) {
            dataFeeds.add(new Feeds(4, etMutualInterest.getText().toString()));
        }
        Log.d(TAG, " vfsjkdvsdkjfv " + new Gson().toJson(dataFeeds));
        FeedJson feedJson = new FeedJson();
        // Needs user_id stored as a decimal string; the empty default makes parseInt throw
        // NumberFormatException before any request is made.
        feedJson.user_id = Integer.parseInt(spUser.getString("user_id", ""));
        feedJson.feeds = dataFeeds;
        // Retrofit runs these callbacks on the main thread once the reply arrives, which is why
        // they can show the dialog and finish the activity.
        RFClient.getClient().create(RFService.class).addFeeds(JUtils.getHeader(spUser),feedJson).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error status or an empty body skips the whole block, and no message is
                // shown.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String res = response.body().string();
                        SuccessModelServer successModel = new Gson().fromJson(res, SuccessModelServer.class);
                        Log.d(TAG, " addFeedsSuccess " + res);
                        // Success here is the boolean field of SuccessModelServer.
                        if (successModel.success) {
                            // Indexes follow this method's snapshot order: 0 business, 1
                            // friendship, 2 dating, 3 mutual interests.
                            user.userDetails.status.business = s[0];
                            user.userDetails.status.friendship = s[1];
                            user.userDetails.status.dating = s[2];
                            user.userDetails.status.mutualInterests = s[3];
                            // commit writes synchronously, so the cached user is updated before
                            // the caller receives RESULT_OK.
                            spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                            onClickBtnCancel(null);
                            setResult(RESULT_OK);
                            finish();
                        } else if (TextUtils.isEmpty(successModel.message)) {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        } else {
                            builderError.setErrorMessage(successModel.message);
                            adError.show();
                        }
                    } catch (IOException ex) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });


    }


    /**
     * Same flow as onClickBtnSaveRel, but the snapshot order is business, dating, friendship,
     * mutual interests, and success means the result field of SuccessModel equals "success".
     */
    public void onClickBtnSave(View mView) {
         String s[] = new String[]{etBusiness.getText().toString() ,etDating.getText().toString() ,etFriendship.getText().toString() ,etMutualInterest.getText().toString()};
        dataFeeds.clear();
        if (!TextUtils.isEmpty(etBusiness.getText().toString())) {
            dataFeeds.add(new Feeds(1, etBusiness.getText().toString()));
        }
        if (!TextUtils.isEmpty(etFriendship.getText().toString())) {
            dataFeeds.add(new Feeds(2, etFriendship.getText().toString()));
        }
        if (!TextUtils.isEmpty(etDating.getText().toString())) {
            dataFeeds.add(new Feeds(3, etDating.getText().toString()));
        }
        if (!TextUtils.isEmpty(etMutualInterest.getText().toString())) {
            dataFeeds.add(new Feeds(4, etMutualInterest.getText().toString()));
        }
        Log.d(TAG, " vfsjkdvsdkjfv " + new Gson().toJson(dataFeeds));
        FeedJson feedJson = new FeedJson();
        feedJson.user_id = Integer.parseInt(spUser.getString("user_id", ""));
        feedJson.feeds = dataFeeds;
        RFClient.getClient().create(RFService.class).addFeeds(JUtils.getHeader(spUser),feedJson).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String res = response.body().string();
                        SuccessModel successModel = new Gson().fromJson(res, SuccessModel.class);
                        if (TextUtils.equals("success", successModel.result)) {
                            Log.d(TAG, " addFeedsSuccess " + res);
                              // Indexes follow this method's snapshot order, not that of
                              // onClickBtnSaveRel.
                              user.userDetails.status.business = s[0];
                            user.userDetails.status.dating = s[1];
                            user.userDetails.status.friendship = s[2];
                            user.userDetails.status.mutualInterests = s[3];
                            spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                            onClickBtnCancel(null);
                            setResult(RESULT_OK);
                            finish();
                        } else if (TextUtils.isEmpty(successModel.message)) {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        } else {
                            builderError.setErrorMessage(successModel.message);
                            adError.show();
                        }
                    } catch (IOException ex) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }


    /**
     * Only hides the keyboard; both save handlers call it with null just before finishing.
     */
    public void onClickBtnCancel(View mView) {
        JUtils.hideSoftKeyboard(this);
    }

}
