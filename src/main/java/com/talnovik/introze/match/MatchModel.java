/*
 * Holds one match or chat entry's data and derives short initials from its names. The two long
 * constructors store the raw fields, build both picture URLs through JUtils.getImageUrl and treat
 * readFlag 1 as read; only the longer one also fills nFirstName and nLastname. The short
 * constructor takes its URL as given. The initials methods read name, or nFirstName and nLastname,
 * at call time, so those fields must be set before they are called.
 */
package com.talnovik.introze.match;

import com.talnovik.introze.jutil.JUtils;

public class MatchModel{
    public String name;
    public boolean isRead;

    public MatchModel() {
    }

    /**
     * Builds up to two initials from the first two space-separated words of name, or returns an
     * empty string when name is null or blank.
     */
    public String getTwoUpperChar(){
        if(name==null)
            return "";
        // Leading, trailing and repeated spaces are skipped, so no word is empty.
        String[] arr=name.trim().split(" +");
        if(arr.length>=2) {
            // Letters keep their original case; for name "  ann   lee smith" the split gives [ann,
            // lee, smith] and the result is "al".
            return arr[0].substring(0, 1) + arr[1].substring(0, 1);
        }else{
            return arr[0].isEmpty() ? "" : arr[0].substring(0, 1);
        }
    }

    /**
     * Returns "" whenever nFirstName is null, as with objects from constructors that do not take
     * it. Spaces inside the first name are removed so it counts as one word: "Ann Marie" with
     * "Lee" becomes "AnnMarie Lee" and gives "AL"; a blank first name with "Lee" trims to "Lee"
     * and gives "L".
     */
    public String getTwoUpperCharFirstlast(){
        if(nFirstName==null)
            return "";
        String first=nFirstName.replace(" ","");
        // A null nLastname counts as empty; empty words are skipped.
        String fullName=first+" "+(nLastname==null ? "" : nLastname);
        String[] arr=fullName.trim().split(" +");
        if(arr.length>=2) {
            return arr[0].substring(0, 1) + arr[1].substring(0, 1);
        }else{
            return arr[0].isEmpty() ? "" : arr[0].substring(0, 1);
        }
    }
    /**
     * Uses the same split as getTwoUpperChar on name, so both return the same initials for the
     * same name.
     */
    public String getTwoUpperCharFirstlastFromChat(){
        if(name==null)
            return "";
        String[] arr=name.trim().split(" +");
        if(arr.length>=2) {
            return arr[0].substring(0, 1) + arr[1].substring(0, 1);
        }else{
            return arr[0].isEmpty() ? "" : arr[0].substring(0, 1);
        }
    }

    // Collects the first character of every space-separated word.
    public String firstLetterWord(String str){
        String first = "";

        boolean flag = true;
        // Only the space character separates words, so tabs or line breaks stay inside a word; for
        // " ab  cd" the flag resets at each space and the result is "ac", and an empty str gives
        // "".
        for(int i=0;i<str.length();i++){
            if(str.charAt(i)==' '){
                flag = true;
            }else if(str.charAt(i)!=' ' && flag){
                flag = false;
                first=first+str.charAt(i);
            }
        }
        return first;
    }

    /**
     * No constructor here sets count; DialogModel declares its own count, which hides this one.
     */
    public int count;
    public String byName;
    public String createOn;
    public int relationType;
    public int rel_id;
    public int rel_user_id;
    public int byUserId;

    public String reason;
    public String url;
    public String urlBy;
    public String firstName;
    public String nFirstName;
    public String nLastname;
    public String relIdentifier;
    public String byIdentifier;
    public int chatId;
    public MatchModel(String name, String firstName,String imageType, int chatId, String byName, String createOn, int relationType, int readFlag, int rel_id, int rel_user_id,int byUserId, String reason, String imageType_By,String imageId_By,String relIdentifier,String byIdentifier,String imageId,int user1ChatId,int user2ChatId) {

        this.firstName=firstName;
        this.name = name;
        this.url = JUtils.getImageUrl(imageType,imageId);
        this.chatId = chatId;
        this.byName = byName;
        this.createOn = createOn;

        this.relationType = relationType;
        // Any readFlag other than exactly 1, such as 0 or 2, leaves the entry unread.
        this.isRead = readFlag==1;

        this.rel_id = rel_id;
        this.rel_user_id = rel_user_id;
        this.byUserId = byUserId;
        this.reason = reason;
        this.urlBy=JUtils.getImageUrl(imageType_By,imageId_By);
        this.relIdentifier=relIdentifier;
        this.byIdentifier=byIdentifier;
        this.user1ChatId=user1ChatId;
        this.user2ChatId=user2ChatId;
    }

    public int user1ChatId;
    public int user2ChatId;

    public MatchModel(String name, String firstName,String imageType, int chatId, String byName, String createOn, int relationType, int readFlag, int rel_id, int rel_user_id,int byUserId, String reason, String imageType_By,String imageId_By,String relIdentifier,String byIdentifier,String imageId,int user1ChatId,int user2ChatId,String nFirstName,String nLastname) {
        this.firstName=firstName;
        this.name = name;
        this.url = JUtils.getImageUrl(imageType,imageId);
        this.chatId = chatId;
        this.byName = byName;
        this.createOn = createOn;

        this.relationType = relationType;
        this.isRead = readFlag==1;

        this.rel_id = rel_id;
        this.rel_user_id = rel_user_id;
        this.byUserId = byUserId;
        this.reason = reason;
        this.urlBy=JUtils.getImageUrl(imageType_By,imageId_By);
        this.relIdentifier=relIdentifier;
        this.byIdentifier=byIdentifier;
        this.user1ChatId=user1ChatId;
        this.user2ChatId=user2ChatId;
        this.nFirstName=nFirstName;
        this.nLastname=nLastname;
    }

    /**
     * Leaves isRead false and stores url as passed instead of building it; nFirstName stays null,
     * so getTwoUpperCharFirstlast returns "" for these objects.
     */
    public MatchModel(String name,String lastChatMessage,int chatId,int rel_user_id,String url,int unreadMessagesCount){
        this.name=name;
        this.lastChatMessage=lastChatMessage;
        this.chatId=chatId;
        this.rel_user_id=rel_user_id;
        this.url=url;
        this.unreadMessagesCount=unreadMessagesCount;
    }
    public String lastChatMessage;
    public int unreadMessagesCount;
}
