/*
 * Exercises the week, three-day and large board widgets. Placed providers must render bitmaps
 * sized from their widget options and describe their first lesson. BoardWidgets.frame turns the
 * schedule, period table and week number sent through the "widget" channel into a BoardFrame
 * holding the header, labels, today's column and cells with a time state. The cells helper
 * flattens cells into "column:rowStart-rowEnd text state" strings, so a whole layout is compared
 * in one assertion.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import telvotra.widget.BoardCell;
import telvotra.widget.BoardFrame;
import widget.BoardWidgets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardWidgetsTest {
    /**
     * Five periods, one "start|end" per line; cell rows are 1-based positions in this list, so
     * 08:00–09:40 covers rows 1-2.
     */
    private static final String PERIODS = "08:00|08:45\n08:55|09:40\n10:00|10:45\n10:55|11:40\n14:00|14:45";

    @Test
    public void placedBoardsDrawTheirLessons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        int board = HomeScreen.place(TelvotraWidgetBoardProvider.class);
        int threeDay = HomeScreen.place(TelvotraWidgetBoardThreeDayProvider.class);
        int large = HomeScreen.place(TelvotraWidgetBoardLargeProvider.class);
        // Before any schedule is sent, each board shows its own empty text.
        assertEquals("本周没有课", HomeScreen.description(board));
        assertEquals("这三天没有课", HomeScreen.description(threeDay));

        long today = LocalDate.now().toEpochDay();
        // The lesson is on today, so every board's description names it.
        DartSide.call(activity, "widget", "updateWidget",
                "schedule", today + "|08:00|09:40|高数|A101|李|||1|2", "periods", PERIODS, "week", 3);
        // Sizes are in dp; the large board is expected at 300×280, the minimum width and the
        // maximum height.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 280);
        manager.updateAppWidgetOptions(large, size);

        // Bitmaps are measured in pixels, so the expected dp sizes are scaled by density. The
        // board and three-day widgets get no options and keep 250×180 and 250×110 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        assertDrawn(board, 250 * density, 180 * density);
        assertDrawn(threeDay, 250 * density, 110 * density);
        assertDrawn(large, 300 * density, 280 * density);
    }

    private static void assertDrawn(int id, float width, float height) {
        Bitmap bitmap = HomeScreen.image(id);
        assertEquals(Math.round(width), bitmap.getWidth());
        assertEquals(Math.round(height), bitmap.getHeight());
        // The description is the first lesson as "start · name · room".
        assertEquals("08:00 · 高数 · A101", HomeScreen.description(id));
    }

    @Test
    public void frameFollowsTheWeekThePeriodsAndNow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed Wednesday makes today's column (2, with Monday as 0) and the past/upcoming split
        // repeatable.
        long wed = LocalDate.of(2025, 3, 12).toEpochDay();
        // Fields are day|start|end|name|room|teacher|?|color|rowStart|rowEnd. A row of 0 is worked
        // out from the lesson times against PERIODS, so 英语 at 09:50–10:45 lands on row 3.
        String schedule = String.join("\n",
                (wed - 2) + "|08:00|09:40|语文|A1|||0|1|2",
                wed + "|08:00|08:45|数学|A2|||0|1|0",
                wed + "|09:50|10:45|英语|A3|王||-16776961|0|0",
                wed + "|10:55|11:40|化学|A4|||0|0|0",
                wed + "|14:00|14:45|物理|A5|||0|5|5",
                wed + "|20:00|21:00|自习|A6|||0|0|0",
                (wed + 1) + "|08:00|09:40|生物|B1|||0|0|0",
                (wed + 3) + "|10:00|11:40|历史|B2|||0|3|4",
                (wed + 5) + "|08:00|08:45|地理|B3|||0|1|1");
        DartSide.call(activity, "widget", "updateWidget", "schedule", schedule, "periods", PERIODS, "week", 3);
        // Minutes after midnight, here 10:10. That is inside 英语, so 数学 (ended 08:45) is PAST, 英语
        // RUNNING, 化学 (next at 10:55) UPCOMING and 物理 NORMAL. Other days are PAST before today and
        // NORMAL after it.
        int now = 10 * 60 + 10;

        BoardFrame week = BoardWidgets.INSTANCE.frame(activity, false, false, wed, now);
        assertEquals("第 3 周", week.header);
        assertEquals(Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日"), week.columnLabels);
        assertEquals(2, week.todayColumn);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), week.axisLabels);
        // 自习 at 20:00 fits no period and gets no cell; cells are ordered by column, then row.
        assertEquals("0:1-2 语文 PAST, 2:1-1 数学 PAST, 2:3-3 英语 RUNNING, 2:4-4 化学 UPCOMING, "
                + "2:5-5 物理 NORMAL, 3:1-2 生物 NORMAL, 5:3-4 历史 NORMAL, ", cells(week));
        // The empty text is blank whenever at least one cell is drawn.
        assertEquals("", week.emptyText);
        // Cells are ordered as listed above, so index 2 is 英语, and its teacher and color come from
        // its own fields.
        BoardCell english = (BoardCell) week.cells.get(2);
        assertEquals(Arrays.asList("A3", "09:50", "10:45", "王", -16776961),
                Arrays.asList(english.detail, english.time, english.endTime, english.teacher, english.color));

        BoardFrame large = BoardWidgets.INSTANCE.frame(activity, true, false, wed, now);
        // The large layout puts the period's start time under the row number on the axis.
        assertEquals("1\n08:00", ((java.util.List<?>) large.axisLabels).get(0));
        // Apart from the axis, the large layout yields exactly the same cells.
        assertEquals(cells(week), cells(large));

        // The three-day frame starts at today, so today is column 0; 历史 on Saturday falls outside
        // the window.
        BoardFrame three = BoardWidgets.INSTANCE.frame(activity, false, true, wed, now);
        assertEquals(Arrays.asList("周三", "周四", "周五"), three.columnLabels);
        assertEquals(0, three.todayColumn);
        assertEquals("0:1-1 数学 PAST, 0:3-3 英语 RUNNING, 0:4-4 化学 UPCOMING, 0:5-5 物理 NORMAL, "
                + "1:1-2 生物 NORMAL, ", cells(three));

        // On Sunday the week still starts on Monday; the three days cross into the next week.
        BoardFrame sunday = BoardWidgets.INSTANCE.frame(activity, false, false, wed + 4, 0);
        // Minute 0 on Sunday still makes every lesson of this week PAST, because they all fall on
        // earlier days.
        assertEquals(6, sunday.todayColumn);
        assertEquals("0:1-2 语文 PAST, 2:1-1 数学 PAST, 2:3-3 英语 PAST, 2:4-4 化学 PAST, "
                + "2:5-5 物理 PAST, 3:1-2 生物 PAST, 5:3-4 历史 PAST, ", cells(sunday));
        BoardFrame sundayThree = BoardWidgets.INSTANCE.frame(activity, false, true, wed + 4, 0);
        assertEquals(Arrays.asList("周日", "周一", "周二"), sundayThree.columnLabels);
        // Only 地理 on the next Monday falls in the window, in column 1, and it is NORMAL because it
        // lies on a later day.
        assertEquals("1:1-1 地理 NORMAL, ", cells(sundayThree));
    }

    @Test
    public void withoutWeekOrPeriodsTheLessonsSetTheRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long wed = LocalDate.of(2025, 3, 12).toEpochDay();
        // No week or periods are sent, so rows come only from the lessons' own row fields. 语文 with
        // rows 2-3 yields axis 1 to 3, and 数学 with zero rows gets no cell.
        DartSide.call(activity, "widget", "updateWidget",
                "schedule", wed + "|08:00|09:40|语文|A1|||0|2|3\n" + wed + "|10:00|10:45|数学|A2|||0|0|0");
        // Without a week number the header falls back to todayLabel(); at minute 0 today's lesson
        // is UPCOMING.
        BoardFrame frame = BoardWidgets.INSTANCE.frame(activity, true, false, wed, 0);
        assertEquals(TelvotraWidgetsKt.todayLabel(), frame.header);
        assertEquals(Arrays.asList("1", "2", "3"), frame.axisLabels);
        assertEquals("2:2-3 语文 UPCOMING, ", cells(frame));

        // One week later no lesson falls in range, so the week's empty text appears; the three-day
        // window from Thursday misses the Wednesday lessons too.
        BoardFrame week = BoardWidgets.INSTANCE.frame(activity, false, false, wed + 7, 0);
        assertEquals("", cells(week));
        assertEquals("本周没有课", week.emptyText);
        assertEquals("这三天没有课", BoardWidgets.INSTANCE.frame(activity, false, true, wed + 1, 0).emptyText);
    }

    /**
     * Appends each cell as "column:rowStart-rowEnd text state, ", keeping the trailing separator,
     * so an empty frame gives "".
     */
    private static String cells(BoardFrame frame) {
        StringBuilder out = new StringBuilder();
        for (Object o : frame.cells) {
            BoardCell c = (BoardCell) o;
            out.append(c.column).append(':').append(c.rowStart).append('-').append(c.rowEnd)
                    .append(' ').append(c.text).append(' ').append(c.state).append(", ");
        }
        return out.toString();
    }
}
