/*
 * Integer constants naming four feed categories, numbered zero to three.
 */
package com.talnovik.introze.feed;

public interface FeedType {
    int BUSINESS = 0;
    int DATING = 1;
    int FRIENDSHIP = 2;
    int MUTUAL_FRIEND = 3;
}
