/*
 * Holds one activity record between a "by" user and a related user, filled by a single constructor
 * and read through public fields. Some values are derived during construction: isPersonOne comes
 * from person, and two image URLs come from JUtils.getImageUrl using a base URL and an fb id.
 * Helper methods map relationType to an icon and a label and build full names and initials. The
 * TypeUser constants choose which person getTwoUpperChar reads.
 */
package com.talnovik.introze.activities;

import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

public class ActivityModel {
    /**
     * The only constructor reassigns every field, so these defaults never survive construction,
     * and a null argument is stored as null.
     */
    public String introzId="";

    public int byUserId=-1;
    public int relUserId=-1;

    public String byIdentifier="";
    public String relIdentifier="";

    public String byFBId="";
    public String rel_fb_id="";
    public String urlByUser="";
    public String urlProfile="";

    public String byFirstName="";
    public String byLastName="";

    public boolean isPersonOne=false;
    public String relFirstName="";
    public String relLastName="";

    public int relationType=-1;
    public String reason="";
    public int acceptedStatus=-1;


    public int user_1_status =0;
    public int user_2_status =0;

    public String createdOn="";

    public int relId=-1;
    public int person=-1;

    /**
     * The argument order differs from the field order. urlProfileBase pairs with fb_id for the
     * related user, and urlByBase pairs with byFBId for the by user.
     */
    public ActivityModel(String introzId, String byFirstName,String byLastName, int relationType, String relFirstName, String relLastName, String reason, String urlProfileBase, String urlByBase, int acceptedStatus, int person, String fb_id, String byFBId, int user_1_status, int user_2_status, int byUserId, int relUserId, int relId, String createdOn, String relIdentifier, String byIdentifier) {
        this.introzId = introzId;
        this.byFirstName = byFirstName;
        this.byLastName = byLastName;
        this.relationType = relationType;
        this.relFirstName = relFirstName;
        this.relLastName = relLastName;
        this.reason = reason;
        this.acceptedStatus = acceptedStatus;

        this.person=person;
        // Any value other than 1, including -1, sets isPersonOne to false.
        if(person==1)
            isPersonOne=true;
        else
            isPersonOne=false;

        this.rel_fb_id=fb_id;
        // fb_id is stored in rel_fb_id and also used to build the related user's image URL, which
        // ActivityAdapter loads.
        this.urlProfile= JUtils.getImageUrl(urlProfileBase,fb_id);
        this.byFBId=byFBId;
        this.urlByUser=JUtils.getImageUrl(urlByBase,byFBId);

        this.user_1_status = user_1_status;
        this.user_2_status = user_2_status;
        this.byUserId=byUserId;
        this.relUserId=relUserId;
        this.relId=relId;
        this.createdOn=createdOn;
        this.relIdentifier=relIdentifier;
        this.byIdentifier=byIdentifier;
    }

    public int getRelationTypeIcon() {
        int icon;
        // 1 is business, 2 friendship and 3 dating; every other value, including the default -1,
        // falls back to mutual interest.
        switch (relationType) {
            case 1:
                icon = R.drawable.ic_business_round;
                break;
            case 2:
                icon = R.drawable.ic_friendship_round;
                break;
            case 3:
                icon = R.drawable.ic_dating_round;
                break;
            default:
                icon = R.drawable.ic_mutual_interest_round;
        }
        return icon;
    }

    public String getRelationTypeText() {
        String text;
        // Same mapping as getRelationTypeIcon, giving fixed English labels.
        switch (relationType) {
            case 1:
                text = "Business";
                break;
            case 2:
                text = "Friendship";
                break;
            case 3:
                text = "Dating";
                break;
            default:
                text = "Mutual Interest";
        }
        return text;
    }

    /**
     * Spaces are removed inside each name before the two are joined, so the split yields the first
     * and last name as two parts. For example, "Mary Ann" and "Lee" become "MaryAnn Lee", which
     * gives "ML". An empty first name gives the last name's initial, and two empty names give "".
     * The argument should be a TypeUser constant.
     */
    public String getTwoUpperChar(int typeUser){
        String nameArray[]=null;
        // Any value other than the two TypeUser constants leaves nameArray null, and reading its
        // length below then throws a NullPointerException.
        switch (typeUser){
            case TypeUser.TYPE_BY_USER:
                nameArray = (byFirstName.replace(" ","")+" "+byLastName.replace(" ","")).trim().split(" ");
                break;
            case TypeUser.TYPE_REL_USER:
                nameArray = (relFirstName.replace(" ","")+" "+relLastName.replace(" ","")).trim().split(" ");
                break;
        }


        // When there are two parts, both are non-empty. Inner spaces were stripped, and trim
        // removed any leading or trailing separator, so substring(0, 1) always has a character to
        // take.
        if (nameArray.length >= 2) {
            return nameArray[0].substring(0, 1) + nameArray[1].substring(0, 1);
        }


        // Only one part is present, so a single initial is returned (none when it is empty).
        return nameArray[0].isEmpty() ? "" : nameArray[0].substring(0, 1);
    }

    public String getByFullName(){
        // An empty part leaves a stray space; for example, "" and "Lee" give " Lee".
        return byFirstName+" "+byLastName;
    }

    public String getRelFullName(){
        return relFirstName+" "+relLastName;
    }



    /**
     * Interface fields are implicitly public static final, so these act as plain int constants for
     * getTwoUpperChar.
     */
    public interface TypeUser{
        public int TYPE_BY_USER=0;
        public int TYPE_REL_USER=1;
    }



}
