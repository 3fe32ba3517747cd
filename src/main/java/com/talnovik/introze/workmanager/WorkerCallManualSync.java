/*
 * Asks the backend to sync contacts for the user's S3 key. After a delay it fetches the user list
 * and copies the server's fields onto matching local contact rows. Replies can chain further
 * requests: a list reply that is not "success" or not yet synced either asks for the sync again or
 * polls the list again after a delay. doWork blocks on one latch until a request fails or a reply
 * starts no further request. It reports success only if a "success" list reply said
 * is_contact_sync was true. The callbacks share jUser, the preferences, the latch and the synced
 * flag.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.tables.TableContacts;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkerCallManualSync extends Worker {
    /**
     * This tag equals the one in WorkerGetIntrozeUser, so log lines from both workers appear under
     * the same tag.
     */
    public static final String TAG = "dWorkerGetIntrozeUser";
    private SharedPreferences spUser;
    private SharedPreferences spIntroze;


    JUser jUser;
    /** Counted down when the sync request fails or a user-list reply starts no further request. */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * This is set only by a "success" user-list reply and read after the latch opens, so it stays
     * false when no such reply arrives.
     */
    private boolean synced;
    public WorkerCallManualSync(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        jUser = JUser.getInstance(getApplicationContext());
        // Both fields open the same "user" preferences file, so the header and the user id come
        // from one store.
        spIntroze = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        spUser = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        callApi();
        // The request, its delayed user-list fetch and any sync they ask for again are awaited, so
        // a failure is retried by WorkManager.
        try {
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return synced ? Result.success() : Result.retry();
    }


    /**
     * The sync path is "contact_sync/" followed by the user's S3 key; a key "k1" gives
     * "contact_sync/k1". On a successful sync the latch stays closed, because the delayed list
     * fetch will decide when to open it.
     */
    public void callApi(){
        RFService rfService = RFClient.getClient().create(RFService.class);
        Call<SuccessModelServer> call = rfService.manualSync(JUtils.getHeader(spIntroze), "contact_sync/"+jUser.getS3Key());
        call.enqueue(new Callback<SuccessModelServer>() {
            @Override
            public void onResponse(Call<SuccessModelServer> call, Response<SuccessModelServer> response) {
                if(response.isSuccessful()){
                    Log.d(TAG," responseManual "+new Gson().toJson(response.body()));
                    if(response.body().success){
                        // commit writes synchronously, so the flag is stored before the fetch is
                        // scheduled.
                        spUser.edit().putBoolean("is_first_time_sync", false).commit();
                        // Handler() binds to the looper of the thread running this callback. The
                        // list is fetched 10000 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG," inDelay ");
                                callApiGetIntrozeUser();
                            }
                        }, 10000);
                    }
                }
                // This opens the latch when no list fetch will follow, so doWork returns with
                // synced as it stands.
                if (!response.isSuccessful() || !response.body().success) {
                    done.countDown();
                }
            }

            @Override
            public void onFailure(Call<SuccessModelServer> call, Throwable t) {
                done.countDown();
            }
        });
    }


    /**
     * The flag asked records whether this reply scheduled another request. If it did, the latch
     * stays closed for that request to open.
     */
    public void callApiGetIntrozeUser(){
        final String userId = spUser.getString("user_id", "");
        // The prefix "userId_" is removed from each identifier. For example, with user "42",
        // "42_1001" becomes "1001" and then 1001L. replace removes every occurrence, not only a
        // leading one.
        final String repUserId = userId+"_";

        RFService rfService = RFClient.getClient().create(RFService.class);
        Call<ResponseBody> call = rfService.getIntrozeUser(JUtils.getHeader(spUser));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                boolean asked = false;
                if(response.isSuccessful()){
                    if(response.body()!=null){
                        String bodyString = null;
                        try {
                            bodyString = response.body().string();
                            Log.d(TAG," getIntrozeUserList "+bodyString);
                            JSONObject jsonObject = new JSONObject(bodyString);
                            String result = jsonObject.getString("result");
                            // A missing "result" or "is_contact_sync" throws JSONException before
                            // any branch runs. asked stays false, the latch opens and the work
                            // retries.
                            boolean isContactSync = jsonObject.getBoolean("is_contact_sync");

                            if(TextUtils.equals("success", result)) {
                                synced = isContactSync;
                                jUser.setDoManualSync(false);
                                jUser.save(getApplicationContext());
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                if(jsonArray!=null){
                                    // Any JSONException from a getString, getInt or getBoolean on
                                    // an entry leaves the loop and skips both re-request steps
                                    // below. Rows saved before that entry stay saved.
                                    for(int i=0;i<jsonArray.length();i++){
                                        jsonObject = jsonArray.getJSONObject(i);

                                        String identifier = jsonObject.getString("identifier");
                                        identifier = identifier.replace(repUserId, "");

                                        try {
                                            // An identifier that is not all digits after the
                                            // prefix is removed throws NumberFormatException, and
                                            // only that entry is skipped.
                                            long lIdentifier = Long.parseLong(identifier);
                                            List<TableContacts> tableContactsList =
                                                    new Select()
                                                            .from(TableContacts.class)
                                                            .where("Identifier =?", lIdentifier)
                                                            .execute();
                                            // Only the first matching row is updated. An
                                            // identifier with no local row inserts nothing.
                                            if(tableContactsList.size()>0){
                                                TableContacts tableContacts = tableContactsList.get(0);
                                                // optInt falls back to the row's current id, so an
                                                // absent "contact_id" keeps it unchanged.
                                                tableContacts.contactId = jsonObject.optInt("contact_id", tableContacts.contactId);
                                                tableContacts.introzeUserId = jsonObject.getInt("introze_user_id");
                                                tableContacts.isIntroze = true;
                                                // An absent "matched" reads as 0, so the row becomes
                                                // not matched.
                                                tableContacts.isMatched = jsonObject.optInt("matched")==1;
                                                tableContacts.isBlock = jsonObject.getBoolean("is_block");
                                                tableContacts.isMute = jsonObject.getBoolean("is_mute");


                                                // The picture is chosen in order: a non-empty
                                                // file_url first, then a profile URL when fb_id is
                                                // not "0". Otherwise urlPic keeps its old value.
                                                String fileUrl = jsonObject.optString("file_url");
                                                String fbId = jsonObject.getString("fb_id");
                                                if (TextUtils.isEmpty(fileUrl)) {
                                                    if (!TextUtils.equals("0", fbId)) {
                                                        tableContacts.urlPic = JUtils.getFacebookProfilePictureUrl(fbId);
                                                    }
                                                } else {
                                                    tableContacts.urlPic = fileUrl;
                                                }

                                                // An absent "chat_id" stores 0.
                                                int chatId = jsonObject.optInt("chat_id");
                                                tableContacts.chatId = chatId;
                                                tableContacts.save();
                                            }
                                        }catch (NumberFormatException e){

                                        }



                                    }
                                }
                            } else {
                                // On a non-success result, a reply that says the server has synced
                                // is polled again in 10 s. Otherwise the sync itself is requested
                                // again.
                                asked = true;
                                if(isContactSync){
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            callApiGetIntrozeUser();
                                        }
                                    }, 10000);
                                }else {
                                    callApi();
                                }
                            }
                            // Not yet synced after a success: the sync is requested again (the
                            // branch above already does so for any other result).
                            if(!isContactSync && TextUtils.equals("success", result)){
                                asked = true;
                                callApi();
                            }
                        } catch (IOException e) {

                        } catch (JSONException e) {

                        }
                    }
                }
                // This opens the latch when this reply started nothing further, including when the
                // request failed, the body was null or parsing failed.
                if (!asked) {
                    done.countDown();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                done.countDown();
            }
        });
    }
}
