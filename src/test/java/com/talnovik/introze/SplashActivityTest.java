/*
 * Checks that a first run with permissions granted leads the splash screen to start the intro
 * screen once two seconds of looper time have passed.
 */
package com.talnovik.introze;

import com.talnovik.introze.Introduction.IntroActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void firstRunOpensTheIntro() {
        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        startedBy(splash, IntroActivity.class);
    }
}
