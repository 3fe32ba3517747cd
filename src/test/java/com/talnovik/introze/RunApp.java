package com.talnovik.introze;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command: runs {@link LaunchApp} under Robolectric outside surefire. */
public class RunApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "RunApp: OK" : "RunApp: FAILED");
        // Exits with status 1 when any test fails, so a shell script starting the app can tell the
        // launch failed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
