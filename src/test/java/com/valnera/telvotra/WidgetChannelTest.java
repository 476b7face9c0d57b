/*
 * Tests the "widget" channel as the Dart side uses it. updateWidget stores the schedule, exams,
 * periods, week and style in the WIDGET_PREFS preferences and redraws placed widgets, and
 * refreshWidget redraws from what is stored. widgetDiagnostics and widgetBounds describe the
 * widgets on the home screen, and requestPinWidget asks the launcher to pin a widget kind. On a
 * later update, the schedule and week are cleared when absent, style keys are kept unless sent,
 * and glass is reset. Each test fixes the zone with Noon.today before the activity is built.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetChannelTest {
    @Test
    public void updateWidgetStoresThePayloadAndRedraws() {
        long today = Noon.today();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int id = HomeScreen.place(TelvotraWidgetProvider.class);
        // The lesson is tomorrow, so it is the next one the small widget shows. The style map
        // carries the design, glass, room and lesson-count keys that are checked after the second
        // call.
        DartSide.call(activity, "widget", "updateWidget", "schedule", (today + 1) + "|08:00|09:00|化学|D4",
                "exams", (today + 3) + "|09:00|11:00|物理|E1", "periods", "08:00|08:45", "week", 3,
                "style", Map.of("design", "seal", "glass", true, "showRoom", false, "maxLessons", 4));
        SharedPreferences prefs = activity.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, 0);
        assertEquals((today + 3) + "|09:00|11:00|物理|E1", prefs.getString("exams", null));
        assertEquals("08:00|08:45", prefs.getString("periods", null));
        assertEquals(3, prefs.getInt("week", 0));
        assertTrue(prefs.getBoolean("glass", false));
        assertTrue(HomeScreen.description(id).contains("化学"));

        // A second update replaces the schedule; absent style keys keep their values, glass resets.
        assertEquals("success", DartSide.call(activity, "widget", "updateWidget", "style", Map.of("accent", 5)).kind);
        assertEquals("seal", prefs.getString("design", null));
        assertFalse(prefs.getBoolean("showRoom", true));
        assertEquals(4, prefs.getInt("maxLessons", 0));
        assertFalse(prefs.getBoolean("glass", true));
        // The week was not sent in the second call and reads back as 0.
        assertEquals(0, prefs.getInt("week", -1));
        // The redraw after the second call runs on an empty schedule.
        assertFalse(HomeScreen.description(id).contains("化学"));

        // refreshWidget redraws from what is stored.
        prefs.edit().putString("schedule", (today + 1) + "|08:00|09:00|生物|D4").commit();
        DartSide.call(activity, "widget", "refreshWidget");
        assertTrue(HomeScreen.description(id).contains("生物"));
    }

    @Test
    public void diagnosticsAndBoundsDescribeThePlacedWidgets() {
        long today = Noon.today();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int small = HomeScreen.place(TelvotraWidgetProvider.class);
        // A second small widget is placed, since the counts go by placed widgets rather than by
        // kinds.
        HomeScreen.place(TelvotraWidgetProvider.class);
        int medium = HomeScreen.place(TelvotraWidgetMediumProvider.class);
        HomeScreen.place(TelvotraWidgetBoardProvider.class);
        // The board and the large board are counted together under boardPlaced, which gives 2.
        HomeScreen.place(TelvotraWidgetBoardLargeProvider.class);
        HomeScreen.place(TelvotraExamCalendarWidgetProvider.class);
        DartSide.call(activity, "widget", "updateWidget", "schedule", today + "|08:00|09:00|语文|A1\n"
                + today + "|14:00|15:00|英语|A3\n" + (today + 2) + "|08:00|09:00|化学|D4");
        Map<?, ?> diagnostics = (Map<?, ?>) DartSide.call(activity, "widget", "widgetDiagnostics").value;
        assertEquals(2, diagnostics.get("smallPlaced"));
        assertEquals(1, diagnostics.get("mediumPlaced"));
        assertEquals(2, diagnostics.get("boardPlaced"));
        assertEquals(1, diagnostics.get("examCalendarPlaced"));
        assertEquals(3, diagnostics.get("lessonCount"));
        assertEquals(2, diagnostics.get("dayCount"));
        assertEquals(2, diagnostics.get("todayCount"));
        assertEquals("英语", diagnostics.get("nextName"));
        assertEquals("14:00", diagnostics.get("nextTime"));

        // The current orientation's box; a box below the size class reads as none.
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // Sizes are given as min and max width, then min and max height. The expected 180 by 120
        // is the minimum width with the maximum height, the portrait box.
        manager.updateAppWidgetOptions(small, size(180, 200, 100, 120));
        manager.updateAppWidgetOptions(medium, size(100, 120, 50, 60));
        Map<?, ?> bounds = (Map<?, ?>) DartSide.call(activity, "widget", "widgetBounds").value;
        assertEquals(180f, bounds.get("smallWidth"));
        assertEquals(120f, bounds.get("smallHeight"));
        // The medium box, 100 wide by 60 high in portrait, falls below its class and so reads 0.
        assertEquals(0f, bounds.get("mediumWidth"));
    }

    @Test
    public void pinRequestsPlaceKnownKindsAndTheirResultRefreshes() {
        long today = Noon.today();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pinning is turned on before any request is made.
        HomeScreen.widgets().setRequestPinAppWidgetSupported(true);
        assertEquals(true, DartSide.call(activity, "widget", "requestPinWidget", "size", "boardLarge").value);
        // An unknown kind name is refused with false.
        assertEquals(false, DartSide.call(activity, "widget", "requestPinWidget", "size", "huge").value);
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // Only the boardLarge request placed a widget.
        assertEquals(1, manager.getAppWidgetIds(new android.content.ComponentName(activity, TelvotraWidgetBoardLargeProvider.class)).length);

        int id = HomeScreen.place(TelvotraWidgetProvider.class);
        activity.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, 0).edit()
                .putString("schedule", (today + 1) + "|08:00|09:00|化学|D4").commit();
        // The pin-result broadcast is limited to this package. The refresh it triggers reads the
        // schedule just stored.
        activity.sendBroadcast(new Intent("com.valnera.telvotra.action.PIN_RESULT").setPackage(activity.getPackageName()));
        // The broadcast is delivered on the main looper, so the looper is run before the widget is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeScreen.description(id).contains("化学"));
    }

    /**
     * Builds the options bundle that carries a widget's size range, as min and max width and
     * height.
     */
    private static Bundle size(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        return options;
    }
}
