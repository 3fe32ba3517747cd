package com.talnovik.introze.jutil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JUserTest {
    @Test
    public void onboardingStatusSurvivesAReload() {
        Context context = RuntimeEnvironment.getApplication();
        JUser user = JUser.getInstance(context);
        user.setProfileStatus(5);
        user.save(context);
        user.clear(context);
        assertEquals(5, JUser.getInstance(context).getProfileStatus());
    }
}
