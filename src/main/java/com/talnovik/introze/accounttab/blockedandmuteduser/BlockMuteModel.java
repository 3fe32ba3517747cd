/*
 * Holder for one blocked or muted user row: the user's id, first and last names, and the isBlocked
 * flag, all set once in the constructor with no setters.
 */
package com.talnovik.introze.accounttab.blockedandmuteduser;

/**
 * A blocked or muted user row.
 */
public class BlockMuteModel {
    private int userId;
    private String firstName, lastName;
    private boolean isBlocked;

    public BlockMuteModel(int userId, String firstName, String lastName, boolean isBlocked) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isBlocked = isBlocked;
    }

    public int getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isBlocked() {
        return isBlocked;
    }
}
