/*
 * Places the exam calendar widget, sends exam lists through the "widget" channel and checks the
 * widget's content description. The description gives the month header, this month's exam days in
 * ascending order, and the nearest exam on or after today with a relative day label. It then
 * clicks the widget and checks that the launched activity carries the "exams" route.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamCalendarTest {
    @Test
    public void placedCalendarNamesThisMonthsExamDaysAndTheNextExam() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int id = HomeScreen.place(TelvotraExamCalendarWidgetProvider.class);
        LocalDate today = LocalDate.now();
        LocalDate first = today.withDayOfMonth(1);
        LocalDate last = first.plusMonths(1).minusDays(1);
        // Another day this month: the last one, or the first when today is the last.
        LocalDate other = today.equals(last) ? first : last;
        // The first of next month is always after today and outside this month, so it can be the
        // next exam but never one of this month's days.
        LocalDate next = first.plusMonths(1);
        String nextMonth = exam(next, "线性代数", "B202");
        // The last day of the previous month is always before today and must never be named.
        String past = exam(first.minusDays(1), "大学物理", "C303");
        String header = today.getYear() + "年" + today.getMonthValue() + "月";

        // Listed out of order, so the next exam must come from the dates, not the line order.
        update(activity, nextMonth + "\n" + exam(other, "英语", "A102") + "\n" + exam(today, "高等数学", "A101") + "\n" + past);
        // Days are listed ascending whatever the input order; today the 10th with the 31st as the
        // other day gives "10日、31日".
        int a = Math.min(today.getDayOfMonth(), other.getDayOfMonth());
        int b = Math.max(today.getDayOfMonth(), other.getDayOfMonth());
        assertEquals(header + "，本月考试 " + a + "日、" + b + "日，" + today.getMonthValue() + "月" + today.getDayOfMonth()
                + "日 · 09:00 · 高等数学 · A101 · 今天", HomeScreen.description(id));

        update(activity, nextMonth + "\n" + past);
        // The day count is the epoch-day difference; from the 20th of a 30-day month, the 1st is
        // 11 days away and reads "11 天后".
        assertEquals(header + "，" + next.getMonthValue() + "月1日 · 09:00 · 线性代数 · B202 · "
                + (next.toEpochDay() - today.toEpochDay()) + " 天后", HomeScreen.description(id));

        update(activity, past);
        // With only past exams, the header is followed by the fallback text.
        assertEquals(header + "，近期没有考试", HomeScreen.description(id));

        HomeScreen.widgets().getViewFor(id).performClick();
        Intent click = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The click starts an activity whose route extra names the exams screen.
        assertEquals("exams", click.getStringExtra(TelvotraWidgetsKt.widgetRouteExtra));
    }

    private static String exam(LocalDate day, String name, String room) {
        // Every exam is written as day|09:00|11:00|name|room with the epoch day first.
        return day.toEpochDay() + "|09:00|11:00|" + name + "|" + room;
    }

    private static void update(MainActivity activity, String exams) {
        assertEquals("success", DartSide.call(activity, "widget", "updateWidget", "exams", exams).kind);
    }
}
