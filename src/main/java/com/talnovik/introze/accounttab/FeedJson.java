/*
 * Request body for the feeds save: the user id and the list of feeds to store.
 */
package com.talnovik.introze.accounttab;

import java.util.ArrayList;

public class FeedJson {

    int user_id;
    ArrayList<Feeds> feeds;

}
