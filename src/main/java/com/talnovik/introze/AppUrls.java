/*
 * Base server URL from BuildConfig.mainUrl, to which request paths are appended, plus a fixed
 * terms and privacy URL.
 */
package com.talnovik.introze;

public class AppUrls {
    public static final String MAIN = BuildConfig.mainUrl;
    public static final String MAIN_TERM_PRIVACY = "http://dev.appservice.example/";
}
