/*
 * Checks that a schedule and a style sent as the Dart side would, through DartSide on the "widget"
 * channel, are stored, read back by the TelvotraWidgetsKt readers and drawn into placed widgets.
 * Noon.today runs first so that "now" is near local noon and the relative days in each schedule
 * stay fixed. The activity is built before the widgets are placed and the channel is called.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.widget2.WidgetCourseColors;
import app.widget2.WidgetStyle;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telvotra.widget.Lesson;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {
    @Test
    public void storedScheduleIsParsedAndShownJoined() {
        long today = Noon.today();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int small = HomeScreen.place(TelvotraWidgetProvider.class);
        int medium = HomeScreen.place(TelvotraWidgetMediumProvider.class);
        // Four lines: the second has a non-numeric day and is expected to be dropped. The third
        // has only four fields, so it reads as start, name and room with an empty end. The fourth
        // has six, and its last field is expected in the Lesson's seventh slot with the sixth left
        // empty.
        String schedule = (today + 1) + "|08:00|09:35|高数|A101|王老师|<p> </p><p>x &gt; y &amp; z</p>|0|1|2\n"
                + "x|10:00|11:35|坏|B1\n"
                + (today + 1) + "|10:00|物理|B202\n"
                + (today + 2) + "|14:00|16:00|【考】英语|C303|3";
        // showContent turns on the content line. The medium widget shows it with its HTML reduced
        // to text: entities are decoded and the blank paragraph is dropped, giving "x > y & z".
        DartSide.call(activity, "widget", "updateWidget", "schedule", schedule, "style", Map.of("showContent", true));

        assertEquals(List.of(
                new Lesson(today + 1, "08:00", "09:35", "高数", "A101", "王老师", "<p> </p><p>x &gt; y &amp; z</p>", 0, 1, 2),
                new Lesson(today + 1, "10:00", "", "物理", "B202", "", "", 0, 0, 0),
                new Lesson(today + 2, "14:00", "16:00", "【考】英语", "C303", "", "3", 0, 0, 0)),
                TelvotraWidgetsKt.readSchedule(activity));
        String smallText = HomeScreen.description(small);
        // Nothing is scheduled today, so the small widget shows tomorrow's first lesson with its
        // time and room.
        assertTrue(smallText, smallText.contains("高数") && smallText.contains("08:00 · A101"));
        String mediumText = HomeScreen.description(medium);
        assertTrue(mediumText, mediumText.contains("高数") && mediumText.contains("x > y & z · A101")
                && mediumText.contains("10:00 · 物理 · B202"));
    }

    @Test
    public void styleColoursAreReadUnderTheStoredKeys() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide.call(activity, "widget", "updateWidget", "style", Map.of("bg", 0xFF112233L,
                "courseColors", "305419896,1,2,3;7,1;-16776961,5,6,7,8;9,a,b,c"));
        WidgetStyle style = TelvotraWidgetsKt.readStyle(activity);
        // bg is sent as a long and read back equal to the int literal with the same 32 bits.
        assertEquals(0xFF112233, style.bg);
        // Entries are split on ';' and keyed by their first number. "7,1" and the non-numeric
        // "9,a,b,c" are expected to be dropped, and a three-colour entry repeats its last colour,
        // so 1,2,3 becomes (1, 2, 3, 3).
        assertEquals(Map.of(305419896, new WidgetCourseColors(1, 2, 3, 3), -16776961, new WidgetCourseColors(5, 6, 7, 8)),
                style.courseColors);
    }
}
