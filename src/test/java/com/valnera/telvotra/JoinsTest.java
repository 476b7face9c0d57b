/*
 * Checks small pieces that the widgets and MainActivity rely on. DayView picks the lesson in focus
 * and the lessons after it, LauncherStyles maps style names to launcher activities, and a widget
 * click route reaches Dart once per delivered intent.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import telvotra.widget.DayView;
import telvotra.widget.LauncherStyles;
import telvotra.widget.Lesson;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
    /**
     * Uses the start time as the name and empty or zero for every other field; only the day and
     * times matter here.
     */
    private static Lesson lesson(long day, String start, String end) {
        return new Lesson(day, start, end, start, "", "", "", 0, 0, 0);
    }

    @Test
    public void dayViewPicksTheLessonInFocusAndTheLessonsAfterIt() {
        Lesson first = lesson(1, "08:00", "09:00");
        Lesson second = lesson(1, "10:00", "11:00");
        Lesson sameStart = lesson(1, "10:00", "11:30");
        Lesson tomorrow = lesson(2, "08:00", "09:00");
        List<Lesson> today = List.of(first, second, sameStart);
        // At 08:30 the running lesson is in focus. At 09:00 the lesson ending then no longer
        // counts, so the next one starts focus. With nothing today, tomorrow's first lesson is in
        // focus; after the last lesson with no tomorrow there is none.
        assertSame(first, new DayView(today, List.of(tomorrow), 8 * 60 + 30).focus());
        assertSame(second, new DayView(today, List.of(tomorrow), 9 * 60).focus());
        assertSame(tomorrow, new DayView(List.of(), List.of(tomorrow), 9 * 60).focus());
        assertNull(new DayView(today, List.of(), 12 * 60).focus());

        DayView view = new DayView(today, List.of(tomorrow), 0);
        // after returns today's lessons that start later than the given one: a lesson sharing its
        // start is not "after" it. Tomorrow's lessons and null give an empty list.
        assertEquals(List.of(second, sameStart), view.after(first));
        assertEquals(List.of(), view.after(second));
        assertEquals(List.of(), view.after(tomorrow));
        assertEquals(List.of(), view.after(null));
    }

    @Test
    public void launcherStylesKnowTheBuiltInAndCustomNames() {
        // custom_7_7 is accepted and custom_8_0 is not, so both numeric parts of a custom name are
        // bounded.
        for (String name : new String[]{"original", "followTheme", "fresh", "glass", "midnight", "sakura", "paper", "custom_7_7"}) {
            assertTrue(name, LauncherStyles.isKnownStyle(name));
        }
        assertFalse(LauncherStyles.isKnownStyle("custom_8_0"));
        // custom_a_b maps to an alias ending in "CustomB<a>M<b>".
        assertEquals("com.valnera.telvotra.TelvotraLauncherCustomB3M5", LauncherStyles.styleActivities.get("custom_3_5"));
    }

    @Test
    public void aWidgetClickRouteReachesDartOnce() {
        // Takes the Intent saved in the widget's click PendingIntent and launches the activity
        // with it.
        Intent click = shadowOf(TelvotraWidgetsKt.widgetClickIntent(RuntimeEnvironment.getApplication(),
                TelvotraWidgetsKt.widgetRouteExams)).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, click).setup();
        assertEquals("exams", DartSide.call(controller.get(), "widget", "takeRoute").value);
        // takeRoute hands the route over once and then returns null, until a new intent with a
        // route arrives.
        assertNull(DartSide.call(controller.get(), "widget", "takeRoute").value);
        controller.newIntent(click);
        assertEquals("exams", DartSide.call(controller.get(), "widget", "takeRoute").value);
        assertNull(DartSide.call(controller.get(), "widget", "takeRoute").value);
    }
}
