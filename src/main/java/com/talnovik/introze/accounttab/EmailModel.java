/*
 * Holds one email address with its id and verified flag, set in the constructor and read through
 * getters.
 */
package com.talnovik.introze.accounttab;

public class EmailModel {

    int id;
    String email;
    boolean isVerified;

    public EmailModel(int id, String email, boolean isVerified) {
        this.id = id;
        this.email = email;
        this.isVerified = isVerified;
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public boolean isVerified() {
        return isVerified;
    }
}
