/*
 * Extends MatchModel for chat-dialog rows, adding an unread count and constructors that take
 * ready-made picture URLs instead of building them. The constructors grow step by step: chat id
 * and count only, then the display fields, then the two per-user chat ids, then the first and last
 * name parts. setDetail overwrites the display fields of an existing object.
 */
package com.talnovik.introze.match.chatdialogs;

import com.talnovik.introze.match.MatchModel;

public class DialogModel extends MatchModel{
    /**
     * Hides MatchModel.count: a reference typed as MatchModel reads the inherited field, which
     * none of these constructors set, while DialogAdapter reads this one.
     */
    public int count;



    /**
     * Leaves name, url and the other display fields unset until setDetail or a direct assignment
     * fills them.
     */
    public DialogModel(int chatId,int count) {
        this.chatId=chatId;
        this.count=count;
    }

    /**
     * These constructors never set isRead or count, so such entries read as unread and
     * DialogAdapter hides their badge.
     */
    public DialogModel(int chatId, String name,String url,String byName,String createOn,int relationType,int rel_id,int rel_user_id,int byUserId,String reason,String urlBy){
        this.chatId=chatId;
        this.name=name;
        this.url=url;
        this.byName=byName;
        this.createOn=createOn;

        this.relationType=relationType;
        this.rel_id=rel_id;
        this.rel_user_id=rel_user_id;
        this.byUserId=byUserId;
        this.reason=reason;
        this.urlBy=urlBy;
    }

    public DialogModel(int chatId, String name,String url,String byName,String createOn,int relationType,int rel_id,int rel_user_id,int byUserId,String reason,String urlBy,int user1ChatId,int user2ChatId){
        this.chatId=chatId;
        this.name=name;
        this.url=url;
        this.byName=byName;
        this.createOn=createOn;

        this.relationType=relationType;
        this.rel_id=rel_id;
        this.rel_user_id=rel_user_id;
        this.byUserId=byUserId;
        this.reason=reason;
        this.urlBy=urlBy;
        this.user1ChatId=user1ChatId;
        this.user2ChatId=user2ChatId;

    }

    public DialogModel(int chatId, String name,String url,String byName,String createOn,int relationType,int rel_id,int rel_user_id,int byUserId,String reason,String urlBy,int user1ChatId,int user2ChatId,String nFirstName,String nLastname){
        this.chatId=chatId;
        this.name=name;
        this.url=url;
        this.byName=byName;
        this.createOn=createOn;

        this.relationType=relationType;
        this.rel_id=rel_id;
        this.rel_user_id=rel_user_id;
        this.byUserId=byUserId;
        this.reason=reason;
        this.urlBy=urlBy;
        this.user1ChatId=user1ChatId;
        this.user2ChatId=user2ChatId;
        this.nFirstName=nFirstName;
        this.nLastname=nLastname;

    }

    /**
     * Leaves chatId, count, byUserId, reason, urlBy and both user chat ids as they were.
     */
    public void setDetail(String name,String url,String byName,String createOn,int relationType,int rel_id,int rel_user_id){
        this.name=name;
        this.url=url;
        this.byName=byName;
        this.createOn=createOn;

        this.relationType=relationType;
        this.rel_id=rel_id;
        this.rel_user_id=rel_user_id;
    }
}
