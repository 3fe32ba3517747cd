/*
 * Holds one feed entry or contact in public fields that the adapters read directly. The long
 * constructors pass the given URL and fb_id through JUtils.getImageUrl. The short ones store the
 * URL as given, and the five-argument short constructor also looks up ActiveAndroid's
 * TableContacts to set isMatched. feedType drives both the label and the drawable: 1 gives
 * Business, 2 Friendship, 3 Dating, and any other value Mutual Interest.
 */
package com.talnovik.introze.feed;

import com.activeandroid.query.Select;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.tables.TableContacts;

import java.util.List;

public class FeedModel {
    public int userid;
    public int feedType;
    public String firstName, lastName;
    public String statusMessage, postedOn, urlProfile,fb_id;
    public String identifier;
    public boolean isUser;
    public boolean isMatched;
    public int chatId;
    public String mobile;

    public FeedModel(int userid, String firstName, String lastName, String statusMessage, String postedOn, int feedType, String urlProfile, boolean isUser, String fb_id, String identifier) {
        this.userid = userid;
        this.feedType = feedType;
        this.firstName = firstName;
        this.lastName = lastName;
        this.statusMessage = statusMessage;
        this.postedOn = postedOn;
        this.isUser=isUser;
        this.fb_id = fb_id;
        // The stored URL is derived from both the given URL and fb_id rather than kept as passed.
        this.urlProfile = JUtils.getImageUrl(urlProfile, fb_id);
        this.identifier = identifier;
    }
    /**
     * Same as the constructor above plus mobile, which the other constructors leave null.
     */
    public FeedModel(int userid, String firstName, String lastName, String statusMessage, String postedOn, int feedType, String urlProfile, boolean isUser, String fb_id, String identifier, String  mobile) {
        this.userid = userid;
        this.feedType = feedType;
        this.firstName = firstName;
        this.lastName = lastName;
        this.statusMessage = statusMessage;
        this.postedOn = postedOn;
        this.isUser=isUser;
        this.fb_id = fb_id;
        this.urlProfile = JUtils.getImageUrl(urlProfile, fb_id);
        this.identifier = identifier;
        this.mobile = mobile;
    }

    /**
     * feedType stays 0 here, so the label is "Mutual Interest", and isUser and isMatched stay
     * false.
     */
    public FeedModel(int userid, String firstName, String lastName,  String urlProfile) {
        this.userid = userid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.urlProfile = urlProfile;
    }
    public FeedModel(int userid, String firstName, String lastName, String urlProfile, String identifier) {
        this(userid, firstName, lastName, urlProfile);
        this.identifier = identifier;
        // Runs a database query on every construction.
        isMatched = isMatchedInContacts(identifier);
    }

    private boolean isMatchedInContacts(String identifier) {
        boolean isMatched = false;
        // Only the first matching row counts: with no match the result is false, and with
        // duplicates the first row returned decides.
        List<TableContacts> tableContactsList = new Select().from(TableContacts.class).where("Identifier =?", identifier).execute();
        if (tableContactsList.size() > 0) {
            isMatched = tableContactsList.get(0).isMatched;
        }
        return isMatched;
    }

    public String getRelationTypeText() {
        String type = "Mutual Interest";
        // For example, feedType 2 gives "Friendship", while 0 or 4 fall through to the "Mutual
        // Interest" default.
        switch (feedType) {
            case 1:
                type = "Business";
                break;
            case 2:
                type = "Friendship";
                break;
            case 3:
                type = "Dating";
                break;
        }
        return type;
    }

    public int getRelationTypeImage() {
        int type = R.drawable.ic_cat_interests_svg;
        // Uses the same numbering as getRelationTypeText, with the interests icon as the default.
        switch (feedType) {
            case 1:
                type = R.drawable.ic_cat_business_svg;
                break;
            case 2:
                type = R.drawable.ic_cat_friendship_svg;
                break;
            case 3:
                type = R.drawable.ic_cat_dating_svg;
                break;
        }
        return type;
    }

    /**
     * Example: "John Smith" gives "JS"; an empty first name gives the last name's initial.
     */
    public String getTwoUpperChar() {
        String initials = "";
        // The split uses single spaces and only the first two parts are used, so "Mary Ann" plus
        // "Lee" gives "MA". If both names are empty the split yields [""], and the method returns
        // "".
        String[] names = (firstName + " " + lastName).trim().split(" ");
        if (names.length >= 2)
            initials = names[0].substring(0, 1) + names[1].substring(0, 1);
        else if (!names[0].isEmpty())
            initials = names[0].substring(0, 1);
        return initials;
    }
}
