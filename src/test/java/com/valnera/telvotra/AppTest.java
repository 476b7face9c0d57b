/*
 * Checks that application start-up schedules a repeating RTC alarm every fifteen minutes that
 * broadcasts the periodic-refresh action. It also checks that firing that alarm redraws a placed
 * widget with freshly stored schedule data, while an unrelated broadcast does not. The alarm is
 * peeked before anything in the test schedules one, so it must come from start-up itself.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startingTheAppSchedulesTheRefreshThatRedrawsWidgets() {
        // Day numbers in the stored schedule are counted from this value; the lesson below is put
        // one day after it.
        long today = Noon.today();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(15 * 60_000L, alarm.getIntervalMs());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        // The first trigger must lie about one interval after start-up rather than immediately;
        // the one-minute margin absorbs time spent before the assertion.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 14 * 60_000L);
        assertEquals(WidgetRefreshReceiver.ACTION_PERIODIC_REFRESH, shadowOf(alarm.operation).getSavedIntent().getAction());

        int id = HomeScreen.place(TelvotraWidgetProvider.class);
        // Writes straight into the widget preferences in the day|start|end|name|room form.
        // commit() writes synchronously, so the data is stored before the receiver reads it.
        app.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, 0).edit()
                .putString("schedule", (today + 1) + "|08:00|09:00|化学|D4").commit();
        // An intent with any other action must leave the widget as it was, so the receiver redraws
        // only for the refresh action.
        new WidgetRefreshReceiver().onReceive(app, new Intent("com.valnera.telvotra.action.OTHER"));
        assertTrue(!HomeScreen.description(id).contains("化学"));
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the work the alarm's broadcast posted; without it the
        // description would still be stale.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeScreen.description(id).contains("化学"));
    }
}
