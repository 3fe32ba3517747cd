/*
 * ActiveAndroid row in the "Emails" table. Its Contacts column refers to the owning TableContacts
 * row, so one contact can have several emails.
 */
package com.talnovik.introze.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One e-mail address of a locally kept contact.
 */
@Table(name = "Emails")
public class TableEmail extends Model {

    @Column(name = "Email")
    public String email;

    @Column(name = "Contacts")
    public TableContacts contacts;

    public TableEmail() {
        super();
    }
}
