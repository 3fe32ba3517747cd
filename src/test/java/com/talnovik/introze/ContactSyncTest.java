package com.talnovik.introze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import backend.Backend;

import com.activeandroid.query.Select;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.tables.TableContacts;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactSyncTest extends PhoneBookTestBase {

    private static TableContacts row(long phoneBookId) {
        return new Select().from(TableContacts.class).where("Identifier =?", phoneBookId).execute().get(0);
    }

    @Test
    public void firstSyncMarksAppUsersAndOpensHome() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        grantPermissions();
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        Backend.Account cara = backend.registerUser("Cara", "Lane", "cara@mail.example", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        JUser.getInstance(context()).setProfileStatus(6);
        JUser.getInstance(context()).save(context());
        long bobId = contact("Bob Stone", "+1 (555) 123-0001");
        long caraId = contact("Cara Lane", "cara@mail.example");
        long danId = contact("Dan Ray", "555-777-8888");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        Intent next = startedBy(splash, ContactSyncConfigrationScreen.class);
        waitFor(() -> JUser.getInstance(context()).getBucket() != null);
        ContactSyncConfigrationScreen screen = Robolectric.buildActivity(ContactSyncConfigrationScreen.class, next).setup().get();
        runStartedServices();
        until(screen::isFinishing);

        startedBy(screen, HomeActivity.class);
        assertEquals(4, JUser.getInstance(context()).getProfileStatus());
        assertTrue(row(bobId).isIntroze);
        assertEquals(bob.id, row(bobId).introzeUserId);
        assertEquals(cara.id, row(caraId).introzeUserId);
        assertFalse(row(danId).isIntroze);
        String uploaded = new String(backend.object("contact_sync/" + JUser.getInstance(context()).getS3Key()));
        assertTrue(uploaded, uploaded.contains("\"first_name\":\"Dan\",\"last_name\":\"Ray\",\"phone\":[\"5557778888\"]"));
        String matched = backend.call(ann.id, "GET", "get_introze_user", "");
        assertTrue(matched, matched.contains("\"introze_user_id\":" + bob.id) && matched.contains("\"introze_user_id\":" + cara.id));
    }
}
