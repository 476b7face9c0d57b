package com.valnera.telvotra.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the app in its hosts: StartJob plays Android (Robolectric) and the Dart side.
 * Arguments: the calls file and the output folder, both relative to the project root.
 */
public final class StartMain {
    public static void main(String[] args) {
        // The job runs in Robolectric's own class loader, so the arguments cross over as system properties.
        System.setProperty("start.calls", args[0]);
        System.setProperty("start.out", args[1]);
        Result result = JUnitCore.runClasses(StartJob.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running; exit ends it.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    private StartMain() {
    }
}
