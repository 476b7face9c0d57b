/*
 * Drives the countdown channel and the foreground service it starts. A start call queues a service
 * start; run() builds the service from that exact Intent and delivers the start command. The tests
 * then read the foreground notification and whether the service stopped itself. The service's
 * startMs field is checked on the main looper, so moving it into the past and advancing time ends
 * the service.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    @Test
    public void aCountdownShowsTheCourseAndEndsWhenClassStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 630 000 ms is 10.5 minutes ahead, and the text below reads 10 minutes, so the minutes
        // round down.
        long startMs = System.currentTimeMillis() + 630_000L;
        DartSide.call(activity, "countdown", "start", "courseName", "高数", "room", "A101", "startMs", startMs);
        TelvotraCountdownService service = run(activity);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("高数", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("10 分钟后上课 · A101", shown.extras.getString(Notification.EXTRA_TEXT));

        // Running pending main-looper work while class is still ahead must not stop the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // With startMs just past, advancing 30 seconds of looper time lets the service see that
        // class has begun and stop itself.
        service.startMs = System.currentTimeMillis() - 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithoutACourseAndStopEndTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without courseName the service stops at once and never posts a foreground notification.
        DartSide.call(activity, "countdown", "start", "room", "A101", "startMs", System.currentTimeMillis() + 630_000L);
        TelvotraCountdownService service = run(activity);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // stop answers success and issues a stopService for the countdown service class.
        assertEquals("success", DartSide.call(activity, "countdown", "stop").kind);
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(TelvotraCountdownService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Runs the service the way Android would for the start the app asked for. */
    private static TelvotraCountdownService run(MainActivity activity) {
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent started = app.getNextStartedService();
        assertEquals(TelvotraCountdownService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 match a first, ordinary start.
        return Robolectric.buildService(TelvotraCountdownService.class, started).create().startCommand(0, 1).get();
    }
}
