/*
 * Gson model of one chat dialog record. Each field is filled from the JSON key named in its
 * @SerializedName, and each getter returns its field unchanged. The nested Sdf, Calendar and
 * NumberFormat classes mirror a nested "sdf" object that holds date parts. Number fields are boxed
 * and stay null when their key is absent, so callers must check for null before unboxing.
 */
package com.talnovik.introze.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatModelQuickBlox {

    /**
     * "_id" (a string) and "id" (an integer) are separate JSON keys, and both are kept.
     */
    @SerializedName("_id")
    public String _id;
    @SerializedName("last_message_date_sent")
    public Integer lastMessageDateSent;
    @SerializedName("name")
    public String name;
    @SerializedName("occupants_ids")
    public List<Integer> occupantsIds = null;
    @SerializedName("photo")
    public String photo;
    @SerializedName("xmpp_room_jid")
    public String xmppRoomJid;
    @SerializedName("type")
    public Integer type;
    @SerializedName("unread_messages_count")
    public Integer unreadMessagesCount;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("id")
    public Integer id;
    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("sdf")
    public Sdf sdf;

    public String get_id() {
        return _id;
    }

    public Integer getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getOccupantsIds() {
        return occupantsIds;
    }

    public String getPhoto() {
        return photo;
    }

    public String getXmppRoomJid() {
        return xmppRoomJid;
    }

    public Integer getType() {
        return type;
    }

    public Integer getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Integer getId() {
        return id;
    }

    public Sdf getSdf() {
        return sdf;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Has no fields, so Gson drops any content under "numberFormat"; only whether the object is
     * present survives.
     */
    public class NumberFormat {

    }

    public class Sdf {
        @SerializedName("calendar")
        public Calendar calendar;
        @SerializedName("numberFormat")
        public NumberFormat numberFormat;

        public Calendar getCalendar() {
            return calendar;
        }

        public NumberFormat getNumberFormat() {
            return numberFormat;
        }
    }

    /**
     * Inside this class the name Calendar means this nested type, not java.util.Calendar. It keeps
     * each date part exactly as sent, with no conversion.
     */
    public class Calendar {

        @SerializedName("year")
        public Integer year;
        @SerializedName("month")
        public Integer month;
        @SerializedName("dayOfMonth")
        public Integer dayOfMonth;
        @SerializedName("hourOfDay")
        public Integer hourOfDay;
        @SerializedName("minute")
        public Integer minute;
        @SerializedName("second")
        public Integer second;

        public Integer getYear() {
            return year;
        }

        public Integer getMonth() {
            return month;
        }

        public Integer getDayOfMonth() {
            return dayOfMonth;
        }

        public Integer getHourOfDay() {
            return hourOfDay;
        }

        public Integer getMinute() {
            return minute;
        }

        public Integer getSecond() {
            return second;
        }
    }
}
