/*
 * Holds the signed-in user's profile, social-login id, cloud storage credentials and app flags as
 * one process-wide instance, persisted as a single Gson JSON string. getInstance builds the
 * instance lazily from the JSON stored under the key "user" in the preferences file named after
 * the class. Every setter changes only that in-memory object until save writes the whole object
 * back. A separate preferences file named "user" holds the OTP flag; clear empties that file and
 * drops the cached instance, so the next getInstance reads the stored JSON again.
 */
package com.talnovik.introze.jutil;

import android.content.Context;

public class JUser {
    /**
     * Cached instance shared by all callers; being static, Gson leaves it out of the saved JSON.
     */
    private static JUser jUser;
    public String email;

    public String fbId;
    boolean isForDeepLinking;
    public String firstName;

    public String identity_id;

    public String lastName;

    public String mobile;
    public String s3Key;

    public String s3_bucket_region;

    public String seKeyPath;
    public String token;
    public boolean isLoginThroughFB;
    boolean doManualSync;
    boolean isFromLogout;
    boolean isDeviceRegister;
    boolean isS3FileUploaded;

    boolean isFetchContactFromDB;

    public String identity_pool_id;
    public String bucket;
    public String cloudfront_url;
    /**
     * Starts at 0. A stored JSON without this field leaves it at 0, because Gson builds the object
     * through the no-argument constructor, which runs this initializer.
     */
    public int profileStatus = 0;
    // Kept in memory only (transient): save() writes no password
    public transient String password;
    public transient String cPassword;
    /**
     * Private fields are still written by save, since Gson serializes fields regardless of access.
     */
    private String deepLinkId;
    private String deepLinkScreen;
    private String inviteCode;
    private String resetToken;
    boolean isModelCreated;

    /**
     * Written synchronously with commit into the "user" file rather than into the JSON, so it is
     * read without loading the instance and is untouched by save.
     */
    public static void setIsVerified(Context context,boolean b){
        context.getSharedPreferences("user",0).edit().putBoolean("is_verified_otp",b).commit();
    }
    /**
     * Returns false until setIsVerified(true) has run, and again after clear.
     */
    public static boolean isVerified(Context context){
        return context.getSharedPreferences("user",0).getBoolean("is_verified_otp",false);
    }
    /**
     * The first call per process parses the stored JSON; later calls return the same object until
     * clear resets the cache.
     */
    public static JUser getInstance(Context context) {
        if (jUser == null) {
            jUser = new JUser();
            // Gson returns null for a null string, so a first launch with nothing stored falls
            // through to the empty instance below.
            jUser = Utils.getGson().fromJson(context.getSharedPreferences(JUser.class.getName(), Context.MODE_PRIVATE).getString("user", null), JUser.class);
            if (jUser == null){
                jUser = new JUser();
            }
        }
        return jUser;
    }

    /**
     * Empties the "user" file, which holds the OTP flag and the app-open flag of JUtils, and
     * forgets the cache. The JSON in the class-named file is left as it is, so the next
     * getInstance parses it again.
     */
    public void clear(Context context) {
        context.getSharedPreferences("user",0).edit().clear().commit();
        jUser = null;
    }

    /**
     * Sets the six credential fields in memory only; call save afterwards to persist them.
     */
    public void setSaveS3Credential(String identity_id, String token, String identity_pool_id, String bucket, String cloudfront_url, String s3_bucket_region) {
        this.identity_id = identity_id;
        this.token = token;
        this.identity_pool_id = identity_pool_id;
        this.bucket = bucket;
        this.cloudfront_url = cloudfront_url;
        this.s3_bucket_region = s3_bucket_region;
    }

    /**
     * Both passwords stay in memory only; fbId keeps its current value.
     */
    public void setUserDetail(String firstName, String lastName, String email, String password, String cPassword) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.cPassword = cPassword;
    }


    /**
     * Sets fbId instead of passwords, which keep their current values.
     */
    public void setUserDetail(String firstName, String lastName, String email, String fbID) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.fbId = fbID;
    }

    /**
     * Serializes every non-transient, non-static field, private and package-private ones included,
     * and commits synchronously, replacing the previous JSON.
     */
    public void save(Context context) {
        context.getSharedPreferences(JUser.class.getName(), Context.MODE_PRIVATE).edit().putString("user", Utils.getGson().toJson(this)).commit();
    }

    public int getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(int value) {
        this.profileStatus = value;
    }


    public boolean isLoginThroughFB() {
        return this.isLoginThroughFB;
    }


    public void setLoginThroughFB(boolean value) {
        this.isLoginThroughFB = value;
    }


    public String getMobileNumber() {
        return this.mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }


    public String getFirstName() {
        return this.firstName;
    }


    public void setFirstName(String value) {
        this.firstName = value;
    }


    public String getLastName() {
        return this.lastName;
    }


    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFbId() {
        return this.fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getIdentity_id() {
        return this.identity_id;
    }

    public String getToken() {
        return this.token;
    }

    public String getIdentity_pool_id() {
        return this.identity_pool_id;
    }

    public String getBucket() {
        return this.bucket;
    }

    public String getCloudfront_url() {
        return this.cloudfront_url;
    }

    public String getS3_bucket_region() {
        return this.s3_bucket_region;
    }


    public String getS3Key() {
        return this.s3Key;
    }

    public void setS3Key(String value) {
        this.s3Key = value;
    }

    public String getSeKeyPath(){
        return seKeyPath;
    }

    public void setSeKeyPath(String seKeyPath){
        this.seKeyPath = seKeyPath;
    }

    public boolean isDoManualSync() {
        return this.doManualSync;
    }

    public void setDoManualSync(boolean value) {
        this.doManualSync = value;
    }

    public boolean isFromLogout() {
        return this.isFromLogout;
    }

    public void setFromLogout(boolean value) {
        this.isFromLogout = value;
    }

    public boolean isS3FileUploaded() {
        return this.isS3FileUploaded;
    }

    public void setS3FileUploaded(boolean value) {
        this.isS3FileUploaded = value;
    }


    public boolean isDeviceRegister() {
        return isDeviceRegister;
    }

    public void setDeviceRegister(boolean deviceRegister) {
        isDeviceRegister = deviceRegister;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Filled only by the password overload of setUserDetail and never written by save.
     */
    public String getcPassword() {
        return cPassword;
    }

    public String getDeepLinkId() {
        return deepLinkId;
    }

    public void setDeepLinkId(String deepLinkId) {
        this.deepLinkId = deepLinkId;
    }

    public String getDeepLinkScreen() {
        return deepLinkScreen;
    }

    public void setDeepLinkScreen(String deepLinkScreen) {
        this.deepLinkScreen = deepLinkScreen;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public boolean isForDeepLinking() {
        return isForDeepLinking;
    }

    public void setForDeepLinking(boolean forDeepLinking) {
        isForDeepLinking = forDeepLinking;
    }

    public String getResetToken() {
        return resetToken;
    }

    public void setResetToken(String resetToken) {
        this.resetToken = resetToken;
    }

    public boolean isFetchContactFromDB() {
        return isFetchContactFromDB;
    }

    public void setFetchContactFromDB(boolean fetchContactFromDB) {
        isFetchContactFromDB = fetchContactFromDB;
    }

    public boolean isModelCreated() {
        return isModelCreated;
    }

    public void setModelCreated(boolean modelCreated) {
        isModelCreated = modelCreated;
    }

}
