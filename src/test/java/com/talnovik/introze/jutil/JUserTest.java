/*
 * Checks what JUser keeps in storage. A profile status that was saved is read back through
 * getInstance after clear, and a sign-up password stays on the object but is left out of the
 * stored user string.
 */
package com.talnovik.introze.jutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import com.talnovik.introze.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JUserTest extends AppTestBase {
    @Test
    public void onboardingStatusSurvivesAReload() {
        Context context = RuntimeEnvironment.getApplication();
        JUser user = JUser.getInstance(context);
        user.setProfileStatus(5);
        user.save(context);
        user.clear(context);
        // Expects 5 after clear, so the status has to come from what save stored.
        assertEquals(5, JUser.getInstance(context).getProfileStatus());
    }

    @Test
    public void signUpPasswordStaysOutOfTheStoredUser() {
        Context context = RuntimeEnvironment.getApplication();
        JUser user = JUser.getInstance(context);
        user.setUserDetail("Dan", "Kim", "dan@mail.example", "secret1", "secret1");
        user.save(context);
        assertEquals("secret1", user.getPassword());
        // Looks for the password inside the raw string saved under the "user" key.
        assertFalse(context.getSharedPreferences(JUser.class.getName(), 0).getString("user", "").contains("secret1"));
    }
}
