/*
 * Drives the small and medium widgets through schedules set around local noon and reads back what
 * they show. That is their description text, or for exam chips the drawn bitmap. Each test calls
 * Noon.today before start, so the time zone is set before the activity and widgets exist. It then
 * sends updates through show, which passes a whole schedule and a design on each call.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SmallMediumWidgetTest {
    private MainActivity activity;
    private int small;
    private int medium;

    private void show(String schedule, String design) {
        DartSide.call(activity, "widget", "updateWidget", "schedule", schedule, "style", Map.of("design", design));
    }

    /**
     * Each part is checked on its own, so a failure names the missing piece and prints the full
     * text.
     */
    private void assertShown(int id, String... parts) {
        String text = HomeScreen.description(id);
        for (String part : parts) {
            assertTrue(text + " lacks " + part, text.contains(part));
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        small = HomeScreen.place(TelvotraWidgetProvider.class);
        medium = HomeScreen.place(TelvotraWidgetMediumProvider.class);
    }

    @Test
    public void widgetsFollowTheDay() {
        long today = Noon.today();
        start();
        // With the clock near 12:00, these three lessons fall before, across and after now:
        // finished, running and next.
        String done = today + "|08:00|09:00|语文|A1\n";
        String running = today + "|11:00|13:00|数学|A2\n";
        String next = today + "|14:00|15:00|英语|A3\n";
        show(done + running + next, "lantern");
        assertShown(small, "数学", "正在上 · 还剩 ", " · A2");
        // The start and end times appear with nothing between them in the description, as
        // "11:0013:00".
        assertShown(medium, "数学", "11:0013:00 · A2", "14:00 · 英语 · A3");

        show(done + next, "lantern");
        assertShown(small, "英语", "14:00", " · A3");
        assertShown(medium, "英语", "14:0015:00 · A3");

        show(done, "lantern");
        // Only a finished lesson is left. The small widget says nothing is next, while the medium
        // one counts the finished lesson and still lists it.
        assertShown(small, "接下来没有课", "今天没有排课");
        assertShown(medium, "今天的课已经上完了", "1 节课已经上完了", "08:00 · 语文 · A1");

        show("", "lantern");
        assertShown(small, "接下来没有课", "今天没有排课");
        assertShown(medium, "今天没有排课");
        // An empty day must not be reported as finished, which tells it apart from the previous
        // case.
        assertTrue(!HomeScreen.description(medium).contains("上完了"));
    }

    @Test
    public void mediumDesigns() {
        long today = Noon.today();
        start();
        String schedule = today + "|08:00|09:00|语文|A1\n" + today + "|14:00|15:00|英语|A3\n";
        show(schedule, "seal");
        String seal = HomeScreen.description(medium);
        // The seal design is expected to show the next lesson's first character followed by a
        // full-width comma.
        assertTrue(seal, seal.contains("英，") && seal.contains("14:00 · 英语 · A3"));

        show(schedule, "card");
        assertShown(medium, "TELVOTRA · ", "英语", "08:00 · 语文 · A1", "14:00 · 英语 · A3");
    }

    @Test
    public void bootRefreshesEveryKind() {
        long today = Noon.today();
        start();
        // This is written straight to the stored prefs without a channel call, so only the boot
        // broadcast can bring 化学 onto the widgets.
        activity.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, 0).edit()
                .putString("schedule", (today + 1) + "|08:00|09:00|化学|D4").commit();
        // The boot broadcast goes to the board provider only, yet both the small and the medium
        // widgets are expected to redraw.
        new TelvotraWidgetBoardProvider().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertShown(small, "化学");
        assertShown(medium, "化学");
    }

    /**
     * Native graphics mode really draws the widget bitmaps, so pixel colours can be counted. The
     * 【考】 prefix is what marks the lesson as an exam.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExamLessonGetsItsChip() {
        long today = Noon.today();
        start();
        show(today + "|14:00|15:00|【考】英语|A3", "lantern");
        assertTrue(examInkPixels(small) > 0 && examInkPixels(medium) > 0);
        show(today + "|14:00|15:00|英语|A3", "lantern");
        assertEquals(0, examInkPixels(small) + examInkPixels(medium));
    }

    /** Pixels of the exam ink on a light background (examInk(0, style)) in the drawn widget. */
    private static int examInkPixels(int id) {
        Bitmap bitmap = HomeScreen.image(id);
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact colour matches count, so blended edge pixels are ignored. A single
                // exact pixel is enough for the first assertion.
                count += bitmap.getPixel(x, y) == 0xFFB3261E ? 1 : 0;
            }
        }
        return count;
    }
}
