/*
 * Holds one introduction between two users made by a third "by" user, and derives display values
 * from it. Both constructors copy the raw fields and turn the status code into a label through
 * setAcceptedStatus. Each then resolves a profile picture with JUtils.getImageUrl, and
 * getCorrectPic falls back to a device contact photo URI when no URL comes back. The first
 * constructor takes separate replacement ids for that fallback and keeps them; the second uses
 * identifier1 and identifier2 instead. The other methods build full names, initials and a relation
 * icon from the public fields, which callers read and may change directly.
 */
package com.talnovik.introze.activities.byu;

import android.content.ContentUris;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

public class ByUModel {

    /**
     * Selects which user getTwoUpperChar reads: 0 for user 1, 1 for user 2.
     */
    public interface TypeUserByU {
        int TYPE_USER_1 = 0;
        int TYPE_USER_2 = 1;
    }

    public String identifier1, identifier2;
    /**
     * Contact ids used for the picture fallback. Only the longer constructor sets them; the other
     * leaves both null.
     */
    public String identifier1Replace, identifier2Replace;

    public int relId;
    public int user1Status, user2Status;
    public String user1firstname, user1lastname, user2firstname, user2lastname;
    public int relationType;
    public int acceptedStatus;
    /**
     * Label derived from acceptedStatus; it stays in step only when the status is changed through
     * setAcceptedStatus.
     */
    public String acceptedStatusName;
    public String reason, by_first_name, by_last_name;

    public String by_user_image, urlProfile1, urlProfile2;

    public ByUModel(String user1firstname, String user1lastname,
                    String user2firstname, String user2lastname, int relationType,
                    int acceptedStatus, String reason, String by_first_name, String by_last_name,
                    String profilePic1,
                    String profilePic2,
                    String by_user_image,
                    String user1ImageId,
                    String user2ImageId,
                    String byUserImageId,
                    int relId, String identifier1, String identifier2, int user1Status, int user2Status, String identifierFirstReplaceId, String identifierSecondReplaceId) {
        this.identifier1 = identifier1;
        this.identifier2 = identifier2;
        this.user1firstname = user1firstname;
        this.user1lastname = user1lastname;
        this.user2firstname = user2firstname;
        this.user2lastname = user2lastname;
        this.relationType = relationType;
        // Called as a method so acceptedStatusName comes from the same mapping used for later
        // changes.
        setAcceptedStatus(acceptedStatus);
        this.reason = reason;
        this.by_first_name = by_first_name;
        this.by_last_name = by_last_name;
        this.by_user_image = JUtils.getImageUrl(by_user_image, byUserImageId);
        String cUrl1 = JUtils.getImageUrl(profilePic1, user1ImageId);
        String cUrl2 = JUtils.getImageUrl(profilePic2, user2ImageId);
        // The fallback uses the replacement ids, not identifier1 and identifier2, so a missing URL
        // resolves to the contact named by the replacement id.
        this.urlProfile1 = getCorrectPic(cUrl1, identifierFirstReplaceId);
        this.urlProfile2 = getCorrectPic(cUrl2, identifierSecondReplaceId);
        Log.d("ByUProf1M", this.urlProfile1 + " fdsdsd");
        Log.d("ByUProf2M", this.urlProfile2 + " dfdds");
        this.relId = relId;
        this.user1Status = user1Status;
        this.user2Status = user2Status;
        this.identifier1Replace = identifierFirstReplaceId;
        this.identifier2Replace = identifierSecondReplaceId;
    }

    public ByUModel(String user1firstname, String user1lastname,
                    String user2firstname, String user2lastname, int relationType,
                    int acceptedStatus, String reason, String by_first_name, String by_last_name,
                    String profilePic1,
                    String profilePic2,
                    String by_user_image,
                    String user1ImageId,
                    String user2ImageId,
                    String byUserImageId,
                    int relId, String identifier1, String identifier2, int user1Status, int user2Status) {
        this.identifier1 = identifier1;
        this.identifier2 = identifier2;
        this.user1firstname = user1firstname;
        this.user1lastname = user1lastname;
        this.user2firstname = user2firstname;
        this.user2lastname = user2lastname;
        this.relationType = relationType;
        setAcceptedStatus(acceptedStatus);
        this.reason = reason;
        this.by_first_name = by_first_name;
        this.by_last_name = by_last_name;
        this.by_user_image = JUtils.getImageUrl(by_user_image, byUserImageId);
        String cUrl1 = JUtils.getImageUrl(profilePic1, user1ImageId);
        String cUrl2 = JUtils.getImageUrl(profilePic2, user2ImageId);
        // Here the identifiers themselves serve as contact ids, so each must be numeric whenever
        // its URL resolves to null, or parseLong throws.
        this.urlProfile1 = getCorrectPic(cUrl1, identifier1);
        this.urlProfile2 = getCorrectPic(cUrl2, identifier2);
        Log.d("ByUProf1M", this.urlProfile1 + " fdsdsd");
        Log.d("ByUProf2M", this.urlProfile2 + " dfdds");
        this.relId = relId;
        this.user1Status = user1Status;
        this.user2Status = user2Status;
    }

    private String getCorrectPic(String cUrl, String cId) {
        if (cUrl == null) {
            // First check if id is valid
            if (cId == null || TextUtils.isEmpty(cId)) {
                return null;
            }
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(cId)).toString();
        }
        return cUrl;
    }

    /**
     * Codes 1 and 8 map to "MATCHED" and codes 0 and 2 to 7 map to "PENDING". Any other code
     * leaves the previous label, which is null on a fresh object.
     */
    public void setAcceptedStatus (int acceptedStatus) {
        this.acceptedStatus = acceptedStatus;
        switch (acceptedStatus) {
            case 0:
                acceptedStatusName = "PENDING";
                break;
            case 1:
                acceptedStatusName = "MATCHED";
                break;
            case 2:
                acceptedStatusName = "PENDING";
                break;
            case 3:
                acceptedStatusName = "PENDING";
                break;
            case 4:
                acceptedStatusName = "PENDING";
                break;
            case 5:
                acceptedStatusName = "PENDING";
                break;
            case 6:
                acceptedStatusName = "PENDING";
                break;
            case 7:
                acceptedStatusName = "PENDING";
                break;
            case 8:
                acceptedStatusName = "MATCHED";
                break;
        }
    }

    /**
     * For example "Ann Lee" gives "AL". A null first name becomes the text "null", and an empty
     * first name gives the last name's initial.
     */
    public String getShortFullName() {
        String name = by_first_name + " " + by_last_name;
        // Splitting on single spaces means a first name with an inner space, such as "Mary Ann"
        // with "Lee", gives "MA". Two spaces in a row leave an empty token whose substring throws.
        String names[] = name.trim().split(" ");
        String shortName = "";
        if (names.length >= 2) {
            shortName = names[0].substring(0, 1) + names[1].substring(0, 1);
        } else {
            shortName = names[0].isEmpty() ? "" : names[0].substring(0, 1);
        }
        return shortName;
    }

    /**
     * True only for code 1; every other code, listed or not, returns false.
     */
    public boolean isMatched() {
        switch (acceptedStatus) {
            case 1: return true;
            case 0: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
            case 5: return false;
            case 6: return false;
            case 7: return false;
            case 8: return false;
        }
        return false;
    }

    /**
     * Codes 0, 1 and 2 pick the business, friendship and dating icons; any other value gets the
     * mutual-interest icon.
     */
    public int getRelationTypeIcon() {
        switch (relationType) {
            case 0:
                return R.drawable.ic_business_round;
            case 1:
                return R.drawable.ic_friendship_round;
            case 2:
                return R.drawable.ic_dating_round;
            default:
                return R.drawable.ic_mutual_interest_round;
        }
    }

    /**
     * Spaces inside each name are removed first, so "Mary Ann" "Lee" gives "ML". An empty or null
     * first name gives the last name's initial, and two empty names give "". If typeUser is
     * neither type, shortName stays null and split throws.
     */
    public String getTwoUpperChar(int typeUser) {
        String shortName = null;

        if (typeUser == TypeUserByU.TYPE_USER_1) {
            // The last name is used without a null check, so it must be non-null for the chosen
            // user.
            shortName = (user1firstname == null ? "" : user1firstname.replace(" ", "")) + " " + user1lastname.replace(" ", "");
        } else if (typeUser == TypeUserByU.TYPE_USER_2) {
            shortName = (user2firstname == null ? "" : user2firstname.replace(" ", "")) + " " + user2lastname.replace(" ", "");
        }

        String[] names = shortName.trim().split(" ");
        if (names.length >= 2) {
            shortName = names[0].substring(0, 1) + names[1].substring(0, 1);
        } else {
            shortName = names[0].isEmpty() ? "" : names[0].substring(0, 1);
        }
        return shortName;
    }

    /**
     * A null or empty first name returns the last name alone, which may itself be null; otherwise
     * first and last are joined by one space. getFullName2 applies the same rule to user 2.
     */
    public String getFullName1() {
        String fullName = "";
        if (user1firstname != null && !TextUtils.isEmpty(user1firstname)) {
            fullName = user1firstname + " " + user1lastname;
        } else {
            fullName = user1lastname;
        }
        return fullName;
    }

    public String getFullName2() {
        String fullName = "";
        if (user2firstname != null && !TextUtils.isEmpty(user2firstname)) {
            fullName = user2firstname + " " + user2lastname;
        } else {
            fullName = user2lastname;
        }
        return fullName;
    }

    /**
     * Collects the first character after each run of spaces, so "Mary Ann  Lee" gives "MAL", and
     * an empty or all-space string gives "". A null str throws.
     */
    public String firstLetterWord(String str) {
        String result = "";
        boolean flag = true;
        for (int i = 0; i < str.length(); i++) {
            // Checking whether the current character is space or not
            if (str.charAt(i) == ' ')
                flag = true;

                // We will execute this if current
                // character is not space
            else if (str.charAt(i) != ' ' && flag == true) {
                result = result + str.charAt(i);
                flag = false;
            }
        }
        return result;
    }
}
