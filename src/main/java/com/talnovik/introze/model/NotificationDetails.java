/*
 * Gson model of an invitation-notification reply. It holds a success flag and an invitation_detail
 * object with ids, statuses, names, images and contact fields for the sides tagged by_, rel_, cur_
 * and user1/user2 in the JSON keys. Most getters return their field unchanged, and two getters
 * join first and last names. All number and flag fields are boxed, so any of them can be null when
 * a key is missing.
 */
package com.talnovik.introze.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationDetails {
    @SerializedName("success")
    public Boolean success;
    @SerializedName("invitation_detail")
    public InvitationDetail invitationDetail;

    /**
     * Returns the boxed Boolean. Using it directly in an if unboxes it and throws
     * NullPointerException when "success" was absent.
     */
    public Boolean isSuccess() {
        return success;
    }

    public InvitationDetail getInvitationDetail() {
        return invitationDetail;
    }

    public class InvitationDetail {
        @SerializedName("rel_id")
        public Integer relId;
        @SerializedName("relation_type")
        public Integer relationType;
        @SerializedName("reason")
        public String reason;
        @SerializedName("accepted_status")
        public Integer acceptedStatus;
        @SerializedName("by_fb_id")
        public String byFbId;
        @SerializedName("by_user_id")
        public Integer byUserId;
        @SerializedName("person")
        public Integer person;
        @SerializedName("rel_user_id")
        public Integer relUserId;
        @SerializedName("rel_chat_id")
        public Integer relChatId;
        @SerializedName("rel_user_first_name")
        public String relUserFirstName;
        @SerializedName("rel_user_last_name")
        public String relUserLastName;
        @SerializedName("rel_fb_id")
        public String relFbId;
        @SerializedName("rel_user_image")
        public String relUserImage;
        @SerializedName("rel_identifier")
        public String relIdentifier;
        @SerializedName("rel_user_mobile")
        public String relUserMobile;
        /**
         * Null when "rel_user_email" is absent; otherwise it holds one entry per email object in
         * the JSON array.
         */
        @SerializedName("rel_user_email")
        public List<RelUserEmail> relUserEmail = null;
        @SerializedName("user1_email")
        public String user1Email;
        @SerializedName("user2_email")
        public String user2Email;
        @SerializedName("cur_user_first_name")
        public String curUserFirstName;
        @SerializedName("cur_user_last_name")
        public String curUserLastName;
        @SerializedName("cur_user_image")
        public String curUserImage;
        @SerializedName("cur_fb_id")
        public String curFbId;
        /**
         * Gson matches keys case-sensitively, so this mixed-case "userBy_" prefix must match the
         * server's key exactly.
         */
        @SerializedName("userBy_first_name")
        public String userByFirstName;
        @SerializedName("userBy_last_name")
        public String userByLastName;
        @SerializedName("by_user_image")
        public String byUserImage;
        /**
         * These two status fields have no getters and are read through the public fields.
         */
        @SerializedName("user_1_status")
        public Integer user1Status;
        @SerializedName("user_2_status")
        public Integer user2Status;
        @SerializedName("by_identifier")
        public String byIdentifier;

        public List<RelUserEmail> getRelUserEmail() {
            return relUserEmail;
        }

        public String getUser1Email() {
            return user1Email;
        }

        public String getUser2Email() {
            return user2Email;
        }

        public String getUserByFirstName() {
            return userByFirstName;
        }

        public String getUserByLastName() {
            return userByLastName;
        }

        /**
         * Plain concatenation turns null into the text "null". For example, first name "Ann" with
         * a null last name gives "Ann null", and two empty names give a single space.
         */
        public String getUserByFullName() {
            return userByFirstName + " " + userByLastName;
        }

        public Integer getByUserId() {
            return byUserId;
        }

        public Integer getRelationType() {
            return relationType;
        }

        public Integer getAcceptedStatus() {
            return acceptedStatus;
        }

        public Integer getRelId() {
            return relId;
        }

        public String getReason() {
            return reason;
        }

        public String getByFbId() {
            return byFbId;
        }

        public Integer getPerson() {
            return person;
        }

        public Integer getRelUserId() {
            return relUserId;
        }

        public Integer getRelChatId() {
            return relChatId;
        }

        public String getRelUserFirstName() {
            return relUserFirstName;
        }

        public String getRelUserLastName() {
            return relUserLastName;
        }

        /**
         * Joins the names the same way as getUserByFullName, including the "null" text for a
         * missing part.
         */
        public String getRelUserFullName() {
            return relUserFirstName + " " + relUserLastName;
        }

        public String getRelFbId() {
            return relFbId;
        }

        public String getRelUserImage() {
            return relUserImage;
        }

        public String getRelIdentifier() {
            return relIdentifier;
        }

        public String getRelUserMobile() {
            return relUserMobile;
        }

        public String getCurUserFirstName() {
            return curUserFirstName;
        }

        public String getCurUserLastName() {
            return curUserLastName;
        }

        public String getCurUserImage() {
            return curUserImage;
        }

        public String getCurFbId() {
            return curFbId;
        }

        public String getByUserImage() {
            return byUserImage;
        }

        public String getByIdentifier() {
            return byIdentifier;
        }

        /**
         * One email entry of the related user, with its id, its address and a verified flag.
         */
        public class RelUserEmail {

            @SerializedName("id")
            public Integer id;
            @SerializedName("email")
            public String email;
            @SerializedName("is_verified")
            public Boolean isVerified;

            public String getEmail() {
                return email;
            }

            public Integer getId() {
                return id;
            }

            /**
             * Returns the boxed flag, which is null when "is_verified" was absent.
             */
            public Boolean isVerified() {
                return isVerified;
            }
        }
    }

}
