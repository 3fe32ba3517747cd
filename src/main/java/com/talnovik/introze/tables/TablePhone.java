/*
 * ActiveAndroid row in the "Phones" table. Its Contacts column refers to the owning TableContacts
 * row, so one contact can have several numbers.
 */
package com.talnovik.introze.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One phone number of a locally kept contact.
 */
@Table(name = "Phones")
public class TablePhone extends Model {

    @Column(name = "Phone")
    public String phone;

    @Column(name = "Contacts")
    public TableContacts contacts;

    public TablePhone() {
        super();
    }
}
