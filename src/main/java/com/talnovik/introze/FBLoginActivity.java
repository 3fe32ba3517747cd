/*
 * Signs a user in with Facebook and registers them with the app's backend. A tap handled by
 * onClickFB checks the network, shows a progress dialog and triggers the login button. The SDK's
 * result comes back through callbackManager to callback, which waits for the profile if it is not
 * loaded yet, fetches the email with a Graph request and hands the id, names and email to
 * onFacebookLogin. That method posts them to the server, stores the returned id, token and chat id
 * in the "user" preferences and in JUser, queues background work, and then opens phone
 * verification or contact sync. The error dialog ad is built in onCreate and reused for every
 * error message, so onCreate must run before any callback that shows it.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.workmanager.WorkerCreateChatSession;
import com.talnovik.introze.workmanager.WorkerGetIntrozeUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FBLoginActivity extends AppCompatActivity {

    /**
     * Login results reach the SDK only because onActivityResult forwards them here.
     */
    public CallbackManager callbackManager ;
    /**
     * Both trackers are started in onCreate and stopped in onStop; profileTracker is also replaced
     * in callback.onSuccess by a tracker that stops itself after its first profile change.
     */
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    public LoginButton loginButton, login_button_signup;
    /**
     * Created in onClickFB, and dismissed on cancel, on error or when the server's reply to
     * onFacebookLogin arrives.
     */
    public CustomProgress facebookProgress;
    private JSimpleBuilder builder;
    private AlertDialog ad;
    /**
     * The "user" preferences hold user_id, user_token and chat_id; writes through editorUser stay
     * pending until commit is called.
     */
    private SharedPreferences spUser;
    private SharedPreferences.Editor editorUser;
    private JUser jUser;
    private String TAG="dFBLoginActivity";
    /**
     * Set from the server's mobile_verified flag in onFacebookLogin, before
     * afterLoginSuccessStartActivity reads it to pick the next screen.
     */
    public boolean isVerified;



    /**
     * Success always ends in getEmailFromFacebook, either at once or after the profile loads.
     * Cancel only closes the progress dialog, while error also shows the exception message in the
     * shared dialog.
     */
    public FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult)
        {
            // Right after login the current profile can still be null, so a tracker waits for it
            // rather than reading names from null.
            if (Profile.getCurrentProfile() == null) {
                // wait for the profile to be loaded before reading it
                profileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile profile) {
                        getEmailFromFacebook(loginResult, profile);
                        Log.v("facebook - profile", profile.getFirstName());
                        // Stopping after the first change means the Graph request is sent only
                        // once for this login.
                        profileTracker.stopTracking();
                    }
                };
            } else {
                Profile profile = Profile.getCurrentProfile();
                getEmailFromFacebook(loginResult, profile);
                Log.v("facebook - profile", profile.getFirstName());

            }
        }


        @Override
        public void onCancel()
        {
            facebookProgress.dismiss();

        }

        @Override
        public void onError(FacebookException exception)
        {
            facebookProgress.dismiss();
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of throwing.
            builder.setErrorMessage(""+exception.getMessage());
            ad.show();
        }

    };

    /**
     * Sends an asynchronous Graph "me" request with the new access token; the callback below runs
     * once the response arrives.
     */
    private void getEmailFromFacebook(LoginResult loginResult, final Profile profile)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // a failed request has no object, only its error
                        if (object == null) {
                            callback.onError(response.getError());
                            return;
                        }
                        String email = "";
                        try
                        {
                            // getString throws when the response has no email field, and the
                            // exception is ignored, so email stays empty and onFacebookLogin
                            // generates an address instead.
                            email = object.getString("email");
                        }catch (JSONException e)
                        { }
                        Log.d("FacebookEmail", "" + email);
                        // The id and names come from the Profile passed in; only the email is read
                        // from the Graph response.
                        onFacebookLogin(profile.getId(),profile.getFirstName(),   profile.getLastName(), email );
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields","id, first_name, last_name, email,gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // JUser is a shared instance that holds the profile state saved later in onFacebookLogin.
        jUser = JUser.getInstance(FBLoginActivity.this);
        spUser = FBLoginActivity.this.getSharedPreferences("user", MODE_PRIVATE);
        editorUser = spUser.edit();
        Log.d(TAG," userData1 "+spUser.getString("user_id",""));
        Log.d(TAG," userData2 "+spUser.getString("user_email",""));
        Log.d(TAG," userData3 "+jUser.isFromLogout());

        // Created before any login starts, because onActivityResult forwards every result to it.
        callbackManager = CallbackManager.Factory.create();
        // Both trackers have empty handlers; they are started here and stopped in onStop.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken accessToken2) {

            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile profile, Profile profile2) {

            }
        };
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
        // The dialog's button only dismisses it, so every message shown through ad is
        // informational.
        builder = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        ad = builder.create();
        // With cancelling disabled, only the button can close the dialog.
        ad.setCancelable(false);
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


    }

    /**
     * A verified mobile number leads to contact sync and an unverified one to phone verification;
     * finish takes the login screen off the back stack in both cases.
     */
    public void afterLoginSuccessStartActivity() {

        if (isVerified){
            Intent intent = new Intent(this, ContactSyncConfigrationScreen.class);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(this, PhoneVerificationActivity.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Opens a chat-service session and calls singup only when it succeeds; on failure a toast is
     * shown and nothing else happens.
     */
    private void createSession() {
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                singup();
            }

            @Override
            public void onError(QBResponseException e) {
                Toast.makeText(FBLoginActivity.this,"Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void singup(){
        Random rand = new Random();
        int random = rand.nextInt(9000);
        String name = "Jordan".replace(" ", "20");

        // Chat credentials are set up before the sign-up request is built.
        new QuickBloxCredential().initCredentials(this);

        // Builds the Basic auth value from "user_id:user_token", for example id 42 and token abc
        // give "42:abc", encoded as "NDI6YWJj"; NO_WRAP keeps a newline out of the header value.
        String auth = spUser.getString("user_id","") + ":" + spUser.getString("user_token","");
        byte[] data = auth.getBytes();
        final String basic = Base64.encodeToString(data, Base64.NO_WRAP);

        final QBUser qbUser = new QBUser();

        qbUser.setPassword(spUser.getString("user_token",""));
        qbUser.setFullName(JUser.getInstance(this).getFirstName() +" "+JUser.getInstance(this).getLastName());
        qbUser.setEmail(spUser.getString("user_id","")+"@gmail.com");
        qbUser.setLogin(spUser.getString("user_id","")+"@gmail.com");

        StringifyArrayList<String> userTags = new StringifyArrayList<String>();
        userTags.add("myChatRoom");
        qbUser.setTags(userTags);

        QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser signedUpUser, Bundle bundle) {

                // After the chat sign-up succeeds, the new chat user id is posted to the backend,
                // authenticated with the Basic header built above.
                Ion.with(FBLoginActivity.this)
                        .load("POST", "https://api.sample-app.example/add_chat_id")
                        .setHeader("Authorization", "Basic " + basic)
                        .setBodyParameter("user_chat_id", "" + signedUpUser.getId())
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {

                                // Any non-null body counts as success, and its content is not
                                // read; the chat id is saved before phone verification opens on a
                                // cleared task.
                                if (result != null){
                                    editorUser.putInt("chat_id", signedUpUser.getId());
                                    editorUser.commit();

                                    Intent intent =new Intent( FBLoginActivity.this, PhoneVerificationActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    // A null result, as from a network failure, shows the
                                    // no-response message and leaves this screen open.
                                    builder.setMessage(getString(R.string.error_no_response));
                                    ad.show();
                                }
                            }
                        });
            }

            @Override
            public void onError(QBResponseException errors) {
                Toast.makeText(FBLoginActivity.this,"Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void onFacebookLogin(String facebookId,String fName,String lName,String email){
        // fall back to a generated address when Facebook gives no email
        final String userEmail = TextUtils.isEmpty(email) ? fName.toLowerCase() + lName.toLowerCase() + "@gmail.com" : email;

        Builders.Any.U any = Ion.with(this)
                .load("POST", "https://api.sample-app.example/user")
                .setBodyParameter("first_name", fName)
                .setBodyParameter("last_name", lName)
                .setBodyParameter("email", userEmail.replace(" ",""))
                .setBodyParameter("facebook_id", facebookId);


        // The S3 key saved in JUser is sent under the "contact_sync/" prefix.
        any.setBodyParameter("contact_s3_key", "contact_sync/" + jUser.getS3Key());



        any.asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String fbResult) {
                        Log.d(TAG," fbResult"+(fbResult != null));
                        // The progress dialog is dismissed before parsing, so it closes on every
                        // outcome, including errors.
                        facebookProgress.dismiss();
                        if (fbResult != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(fbResult);

                                // do_manual_sync is optional and is handled before the success
                                // check, so it is saved even when success is false; when it is
                                // false, a worker is queued to fetch the user.
                                if (jsonObject.has("do_manual_sync")){
                                    jUser.setDoManualSync(jsonObject.getBoolean("do_manual_sync"));
                                    jUser.save(FBLoginActivity.this);
                                    if(!jUser.isDoManualSync()){
                                        callGetIntrozeUser();
                                    }

                                    Log.d(" isDoManualSync", ""+jUser.isDoManualSync());
                                }
                                // A missing success field throws JSONException, which is caught
                                // below and leads to a logout.
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // The whole response is mapped to User and stored as JSON
                                    // under the class name as the key.
                                    User user = new Gson().fromJson(fbResult,User.class);
                                    spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                                    isVerified = data.getBoolean("mobile_verified");
                                    editorUser.putString("user_id", data.getString("id")).putString("user_token", data.getString("unique_token"));
                                    // A present, nonzero user_chat_id is stored as chat_id, while
                                    // a present zero leaves chat_id unchanged; only an absent
                                    // field queues creation of a chat account.
                                    if(data.has("user_chat_id")){
                                        int userChatId = data.getInt("user_chat_id");
                                        if(userChatId!=0){
                                            editorUser.putInt("chat_id", data.getInt("user_chat_id"));
                                        }
                                    } else {
                                        createChatAccount(fName, lName);
                                    }
                                    // Commits user_id, user_token and any chat_id together, before
                                    // the next screen can read them.
                                    editorUser.commit();
                                    jUser.setUserDetail(fName, lName, userEmail.replace(" ",""), facebookId);
                                    // The profile status follows the server's verification flag,
                                    // and JUser is saved once after all its fields are set.
                                    if (isVerified)
                                    {
                                        jUser.setProfileStatus(Constant.STATUS_OTP_VERIFIED);
                                    } else {
                                        jUser.setProfileStatus(Constant.STATUS_SIGNUP_DONE);
                                    }
                                    jUser.setLoginThroughFB(true);
                                    jUser.save(FBLoginActivity.this);
                                    afterLoginSuccessStartActivity();
                                }else {
                                    // Each failure path, whether success is false, the JSON is
                                    // malformed or there is no response, logs out of Facebook so
                                    // the next tap starts a fresh login.
                                    LoginManager.getInstance().logOut();
                                }
                            }catch (JSONException j) {
                                LoginManager.getInstance().logOut();
                            }
                        }else {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the SDK deliver it to callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onStop() {
        super.onStop();
        // The trackers are started only in onCreate, so after the activity returns from onStop
        // they stay stopped.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    public void onClickFB(View v) {
        Log.d("Internet","FBClicked "+JConnectionUtils.isConnectedToInternet(this));

        // When offline, the error dialog is shown and no login is started.
        if (!JConnectionUtils.isConnectedToInternet(this)) {
            builder.setErrorMessage("Please check your Network and try again later");
            ad.show();
        }else {
            // The progress dialog is created right after the login is triggered, and the login
            // callbacks dismiss it later.
            loginButton.performClick();
            facebookProgress = CustomProgress.show(this, "", false, false, null);
        }

    }

    private void callGetIntrozeUser() {
        // The worker gets empty input data; it is queued only when do_manual_sync came back false.
        Data wData = new Data.Builder().build();

        OneTimeWorkRequest getUserRequest = new OneTimeWorkRequest.Builder(WorkerGetIntrozeUser.class)
                .setInputData(wData)
                .build();

        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(getUserRequest);
        }
    }


    // Queues the creation of the user's chat account, which the server does not hold yet
    void createChatAccount(String firstName, String lastName) {
        // The names are passed under key constants defined by the worker.
        Data wData = new Data.Builder()
                .putString(WorkerCreateChatSession.FIRST_NAME, firstName)
                .putString(WorkerCreateChatSession.LAST_NAME, lastName)
                .build();
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(WorkerCreateChatSession.class)
                .setInputData(wData)
                .build());
    }

    /**
     * The "user" preferences are cleared first, so the first-run and contact-sync flags written
     * afterwards are kept; setup_complete is reset in the default preferences before the insert
     * service starts.
     */
    private void insertIntoDBFirstTime(){
        getSharedPreferences("user", MODE_PRIVATE).edit().clear().commit();
        spUser.edit().putBoolean("is_first_time", false).commit();
        spUser.edit().putBoolean("is_contact_sync_db", false).commit();//contact sync complete is false
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setup_complete", false).commit(); //setup complete is false
        Intent introDB= new Intent(this, InsertIntoDBService.class);
        startService(introDB);
    }
}
