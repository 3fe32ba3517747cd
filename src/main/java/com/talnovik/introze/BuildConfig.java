package com.talnovik.introze;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnovik.introze";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "release_f";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0";
  public static final String FILES_AUTHORITY = "com.talnovik.introze.files";
  public static final String facebook_app_id = "YOUR_FACEBOOK_APP_ID";
  public static final String fbfacebook_app_id = "YOUR_FACEBOOK_APP_ID";
  public static final String mainUrl = "https://api.appservice.example/";
}
