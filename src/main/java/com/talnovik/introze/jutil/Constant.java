/*
 * Shared compile-time constants for the app, grouped as sync progress labels, deep-link type keys,
 * onboarding status codes, broadcast action names, input-field type tags, image source labels,
 * screen origin keys and a colour palette. Implementing or referencing the interface gives every
 * caller the same literal values, so a string changed here must match any receiver or server that
 * compares against it.
 */
package com.talnovik.introze.jutil;

public interface Constant {

    //Sync apis
    String SYNC_STATUS_NOSTARTED = "not_started";
    String SYNC_STATUS_STARTED = "started";
    String SYNC_STATUS_S3_UPLOADED = "s3_uploaded";
    String SYNC_STATUS_TXT_CREATED = "txt_created";
    String SYNC_STATUS_MODEL_CREATED = "model_created";
    String SYNC_STATUS_GET_INTROZE = "get_introze";
    String SYNC_STATUS_COMPLETED = "completed";

    //deeplinking
    String TYPE_DEEPLINKING_INVITE = "invite";
    String TYPE_DEEPLINKING_INTROZE = "introze";

    /**
     * Onboarding status codes run 0 to 6 in the order the steps are declared, so code comparing
     * them numerically depends on this order staying intact.
     */
    int STATUS_FIRST_TIME = 0;
    int STATUS_NOT_FIRST_TIME = 1;
    int STATUS_SIGNUP_DONE = 2;
    int STATUS_PHONE_NUMBER = 3;
    int STATUS_OTP_VERIFIED = 4;
    int STATUS_EMAIL_NOT_VERIFIED = 5;
    int STATUS_SYNC_DONE = 6;

    String TYPE_DEEPLINKING_MATCH = "matches";
    String TYPE_DEEPLINKING_EMAIL_VERIFICATION = "emailverification";
    String TYPE_DEEPLINKING_UPDATE_PASSWORD = "updatepassword";

    String BROADCAST_CALL_GET_INTROZE = "call_get_introze";

    String BROADCAST_USER_DETAILS_UPDATE = "broadcast_user_details_update";

    String TYPE_FIRST_NAME = "type_first_name";
    String TYPE_LAST_NAME = "type_last_name";
    String TYPE_EMAIL = "type_email";
    String TYPE_PASSWORD = "type_password";
    String TYPE_RE_PASSWORD = "type_re_password";

    // Unused by the app: each chat (QuickBlox) account, login "<user_id>@gmail.com", takes the
    // user's "user_token" as its password
    String CHAT_PASSWORD = "introze_chat_password";

    String CAMERA = "CAMERA";
    String GALLERY = "GALLERY";

    /**
     * Request code for an activity result; it only has to differ from the other request codes used
     * by the same caller.
     */
    int CALL_BACK_REFERSH_ACTIVITY = 1101;

    String FROM_HOME = "from_home";
    String FROM_FEED = "from_feed";
    String FROM_INVITATION = "from_invitation";

    String FEED_COMING_FROM = "feed_coming_from";

    /**
     * Ten colour strings made of the same five values listed twice, so an index from 0 to 9 picks
     * a colour and the pattern repeats every five entries.
     */
    String[] BLOG_BG_ARRAY = new String[]{"#77C4BC", "#62A7D9", "#E29D85", "#EFB679", "#9E5D88",
            "#77C4BC", "#62A7D9", "#E29D85", "#EFB679", "#9E5D88"};

}
