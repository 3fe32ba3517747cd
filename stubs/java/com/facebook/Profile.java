// Stand-in for the Facebook SDK's Profile.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** The signed-in account's public profile; the current one is told to every tracking ProfileTracker. */
public final class Profile {

    private static Profile current;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Kept only in memory, trackers called at once; the SDK also caches the profile and notifies
     * by broadcast.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            List<ProfileTracker> trackers = new ArrayList<>(ProfileTracker.TRACKING);
            for (ProfileTracker tracker : trackers) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
