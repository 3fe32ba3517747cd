package com.talnovik.introze.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A phone-book contact kept locally; identifier is the phone-book contact id, and the Introze
 * fields are filled in once the server reports the contact as an app user.
 */
@Table(name = "Contacts")
public class TableContacts extends Model {

    /**
     * The phone-book id as a number, not the "<user_id>_" string form the sync files use.
     */
    @Column(name = "Identifier")
    public long identifier;

    @Column(name = "FirstName")
    public String firstName;

    @Column(name = "LastName")
    public String lastName;

    @Column(name = "IsIntroze")
    public boolean isIntroze;

    @Column(name = "ChatId")
    public int chatId;

    @Column(name = "ContactId")
    public int contactId;

    @Column(name = "IntrozeUserId")
    public int introzeUserId;

    @Column(name = "IsMatched")
    public boolean isMatched;

    @Column(name = "UrlPic")
    public String urlPic;

    @Column(name = "IsBlock")
    public boolean isBlock;

    @Column(name = "IsMute")
    public boolean isMute;

    public boolean isDuplicate;

    // Row id of the stored contact this unsaved copy was made from.
    private Long uniqueId;

    public TableContacts() {
        super();
    }

    /**
     * Builds an unsaved copy. Pass the stored row's id as uniqueId so getUniqueId still names that
     * row.
     */
    public TableContacts(long identifier, String firstName, String lastName, boolean isIntroze, int chatId,
                         int contactId, int introzeUserId, boolean isMatched, String urlPic, boolean isBlock,
                         boolean isMute, boolean isDuplicate, Long uniqueId) {
        super();
        this.identifier = identifier;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isIntroze = isIntroze;
        this.chatId = chatId;
        this.contactId = contactId;
        this.introzeUserId = introzeUserId;
        this.isMatched = isMatched;
        this.urlPic = urlPic;
        this.isBlock = isBlock;
        this.isMute = isMute;
        this.isDuplicate = isDuplicate;
        this.uniqueId = uniqueId;
    }

    /**
     * For a copy, the row id it came from. Otherwise this object's own row id, so an object
     * without uniqueId must have been saved first.
     */
    public long getUniqueId() {
        return uniqueId != null ? uniqueId : getId();
    }
}
