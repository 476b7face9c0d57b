/*
 * Routes method calls arriving from Flutter to native widget, launcher-icon and countdown actions,
 * and each handler instance serves the one channel number given at construction. The widget
 * channel writes the schedule, exams, periods, week and style sent from Dart into a private
 * preferences file, then asks every widget to refresh, so widget code reads back what is written
 * here. The icon channel only records the chosen style and its resolved style as preferences and
 * changes no icon itself. The countdown channel starts a countdown through CountdownStarter or
 * stops the countdown service. Any other channel number hands the call to the activity's own
 * handler.
 */
package app.widget2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnera.telvotra.TelvotraCountdownService;
import com.valnera.telvotra.TelvotraWidgetsKt;
import com.valnera.telvotra.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import telvotra.widget.CountdownStarter;
import telvotra.widget.LauncherStyles;

/** Handles the Flutter method channels; {@code channel} selects which one this instance serves. */
public final class MainChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction: 0 serves widget calls, 1 launcher-icon calls and 2 countdown calls,
     * and every other value passes calls to MainActivity.handleUpdateCall.
     */
    public final int channel;
    /**
     * Used as the Context for preferences and services, and as the holder of pendingRoute.
     */
    public final MainActivity activity;

    public MainChannelHandler(MainActivity activity, int channel) {
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // The outer switch picks the channel and the inner one the method name; on channels 0 and
        // 1 an unmatched name falls out of the inner switch to result.notImplemented().
        switch (this.channel) {
            case 0:
                String widgetMethod = methodCall.method;
                // A null method name skips the lookup and also ends in notImplemented.
                if (widgetMethod != null) {
                    switch (widgetMethod) {
                        case "requestPinWidget":
                            // The size argument is passed as given, possibly null, and whatever
                            // requestWidgetPin returns goes back to Dart unchanged.
                            result.success(TelvotraWidgetsKt.requestWidgetPin(this.activity, (String) methodCall.argument("size")));
                            return;
                        case "widgetDiagnostics":
                            // The diagnostics value is returned to Dart as it comes back, with no
                            // conversion here.
                            result.success(TelvotraWidgetsKt.widgetDiagnostics(this.activity));
                            return;
                        case "widgetBounds":
                            result.success(TelvotraWidgetsKt.widgetBounds(this.activity));
                            return;
                        case "takeRoute":
                            // The pending route is handed over once: it is read and then cleared,
                            // so a second call returns null until the activity sets a new route.
                            String route = this.activity.pendingRoute;
                            this.activity.pendingRoute = null;
                            result.success(route);
                            return;
                        case "refreshWidget":
                            // Answers null once the refresh call returns, and no stored data
                            // changes.
                            TelvotraWidgetsKt.refreshAllWidgets(this.activity);
                            result.success(null);
                            return;
                        case "updateWidget":
                            // Every value goes into this one editor, so the commit below writes
                            // them together.
                            SharedPreferences sharedPreferences = this.activity.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String schedule = (String) methodCall.argument("schedule");
                            // A missing schedule, exams or periods argument is stored as an empty
                            // string instead of keeping the old value, so each update fully
                            // replaces these three.
                            editor.putString("schedule", schedule != null ? schedule : "");
                            String exams = (String) methodCall.argument("exams");
                            editor.putString("exams", exams != null ? exams : "");
                            String periods = (String) methodCall.argument("periods");
                            editor.putString("periods", periods != null ? periods : "");
                            Integer week = (Integer) methodCall.argument("week");
                            // A missing week is stored as 0.
                            editor.putInt("week", week != null ? week.intValue() : 0);
                            // Style keys are optional. Each is written only when it is present
                            // with the expected type, so an absent or mistyped key leaves the
                            // value from an earlier update in place. Without a style map, no style
                            // key is touched at all.
                            Map map = (Map) methodCall.argument("style");
                            if (map != null) {
                                Object designRaw = map.get("design");
                                // A value of another type, such as a number under design, is
                                // treated as absent.
                                String design = designRaw instanceof String ? (String) designRaw : null;
                                if (design != null) {
                                    editor.putString("design", design);
                                }
                                Object bgRaw = map.get("bg");
                                // Numbers are accepted as any Number and narrowed, so a colour
                                // that arrives as a Long still fits.
                                Number bg = bgRaw instanceof Number ? (Number) bgRaw : null;
                                if (bg != null) {
                                    // intValue keeps the low 32 bits: a Long 0xFF112233 becomes
                                    // the negative int with the same bits, which is the packed
                                    // ARGB int form Android uses.
                                    editor.putInt("bg", bg.intValue());
                                }
                                Object accentRaw = map.get("accent");
                                Number accent = accentRaw instanceof Number ? (Number) accentRaw : null;
                                if (accent != null) {
                                    editor.putInt("accent", accent.intValue());
                                }
                                Object textRaw = map.get("text");
                                Number text = textRaw instanceof Number ? (Number) textRaw : null;
                                if (text != null) {
                                    editor.putInt("text", text.intValue());
                                }
                                Object mutedRaw = map.get("muted");
                                Number muted = mutedRaw instanceof Number ? (Number) mutedRaw : null;
                                if (muted != null) {
                                    editor.putInt("muted", muted.intValue());
                                }
                                Object onAccentRaw = map.get("onAccent");
                                Number onAccent = onAccentRaw instanceof Number ? (Number) onAccentRaw : null;
                                if (onAccent != null) {
                                    editor.putInt("onAccent", onAccent.intValue());
                                }
                                Object courseColorsRaw = map.get("courseColors");
                                // courseColors is kept as a String here, whatever its inner
                                // format.
                                String courseColors = courseColorsRaw instanceof String ? (String) courseColorsRaw : null;
                                if (courseColors != null) {
                                    editor.putString("courseColors", courseColors);
                                }
                                Object darkRaw = map.get("dark");
                                Boolean dark = darkRaw instanceof Boolean ? (Boolean) darkRaw : null;
                                if (dark != null) {
                                    // dark keeps its earlier value when absent, unlike glass
                                    // below.
                                    editor.putBoolean("dark", dark.booleanValue());
                                }
                                Object glassRaw = map.get("glass");
                                Boolean glass = glassRaw instanceof Boolean ? (Boolean) glassRaw : null;
                                // glass is the only style flag with no keep-old branch. When the
                                // style map is sent but holds no Boolean glass, false is stored,
                                // so glass turns off.
                                editor.putBoolean("glass", glass != null ? glass.booleanValue() : false);
                                Object glassStyleRaw = map.get("glassStyle");
                                String glassStyle = glassStyleRaw instanceof String ? (String) glassStyleRaw : null;
                                if (glassStyle != null) {
                                    editor.putString("glassStyle", glassStyle);
                                }
                                Object fontScaleRaw = map.get("fontScale");
                                Number fontScale = fontScaleRaw instanceof Number ? (Number) fontScaleRaw : null;
                                if (fontScale != null) {
                                    // Stored as a float, so a Dart double such as 1.25 is narrowed
                                    // to 1.25f.
                                    editor.putFloat("fontScale", fontScale.floatValue());
                                }
                                Object showDateRaw = map.get("showDate");
                                Boolean showDate = showDateRaw instanceof Boolean ? (Boolean) showDateRaw : null;
                                if (showDate != null) {
                                    editor.putBoolean("showDate", showDate.booleanValue());
                                }
                                Object showRoomRaw = map.get("showRoom");
                                Boolean showRoom = showRoomRaw instanceof Boolean ? (Boolean) showRoomRaw : null;
                                if (showRoom != null) {
                                    editor.putBoolean("showRoom", showRoom.booleanValue());
                                }
                                Object showTimeRaw = map.get("showTime");
                                Boolean showTime = showTimeRaw instanceof Boolean ? (Boolean) showTimeRaw : null;
                                if (showTime != null) {
                                    editor.putBoolean("showTime", showTime.booleanValue());
                                }
                                Object showLogoRaw = map.get("showLogo");
                                Boolean showLogo = showLogoRaw instanceof Boolean ? (Boolean) showLogoRaw : null;
                                if (showLogo != null) {
                                    editor.putBoolean("showLogo", showLogo.booleanValue());
                                }
                                Object showContentRaw = map.get("showContent");
                                Boolean showContent = showContentRaw instanceof Boolean ? (Boolean) showContentRaw : null;
                                if (showContent != null) {
                                    editor.putBoolean("showContent", showContent.booleanValue());
                                }
                                Object maxLessonsRaw = map.get("maxLessons");
                                Number maxLessons = maxLessonsRaw instanceof Number ? (Number) maxLessonsRaw : null;
                                if (maxLessons != null) {
                                    // maxLessons is stored as given, with no range check here.
                                    editor.putInt("maxLessons", maxLessons.intValue());
                                }
                            }
                            // commit writes synchronously before returning, so widget code reading
                            // the file after the refresh below finds the new payload.
                            editor.commit();
                            // The schedule is read back from the file, not taken from the
                            // argument, so the log reflects what was stored; after a missing
                            // argument that is the empty string.
                            String storedSchedule = sharedPreferences.getString("schedule", "");
                            // Logs how many lessons TelvotraWidgetsKt.parseSchedule finds in the
                            // stored text, for diagnosis only; the count is not used otherwise.
                            Log.i("TelvotraDiag", "WIDGET payload stored lessons=" + (storedSchedule != null ? Integer.valueOf(TelvotraWidgetsKt.parseSchedule(storedSchedule).size()) : null));
                            // The refresh runs after the commit so widgets rebuild from the
                            // updated preferences.
                            TelvotraWidgetsKt.refreshAllWidgets(this.activity);
                            result.success(null);
                            return;
                        default:
                            break;
                    }
                }
                // Reached for a null name or one that no case handles.
                result.notImplemented();
                return;
            case 1:
                String iconMethod = methodCall.method;
                if (iconMethod != null) {
                    switch (iconMethod) {
                        case "getAvailableStyles":
                            // These are the names Dart may offer. setStyle checks names separately
                            // with LauncherStyles.isKnownStyle, so a name listed here that
                            // LauncherStyles rejects would be saved as followTheme.
                            result.success(CollectionsKt.listOf(new String[]{"followTheme", "original", "fresh", "glass", "midnight", "sakura", "paper"}));
                            return;
                        case "getCurrentStyle": {
                            String current = "followTheme";
                            // A stored name that LauncherStyles does not know is reported as
                            // followTheme instead of being returned as is.
                            String stored = this.activity.getSharedPreferences("telvotra_launcher_icon", Context.MODE_PRIVATE).getString("style", "followTheme");
                            if (stored != null && LauncherStyles.isKnownStyle(stored)) {
                                current = stored;
                            }
                            result.success(current);
                            return;
                        }
                        case "setStyle": {
                            String style = (String) methodCall.argument("style");
                            // A missing style becomes followTheme, and an unknown one is replaced
                            // the same way just below.
                            if (style == null) {
                                style = "followTheme";
                            }
                            String resolvedArg = (String) methodCall.argument("resolvedStyle");
                            if (!LauncherStyles.isKnownStyle(style)) {
                                style = "followTheme";
                            }
                            // An unknown or missing resolved style falls back to following the theme.
                            String resolved = "followTheme";
                            if (resolvedArg != null && LauncherStyles.isKnownStyle(resolvedArg)) {
                                resolved = resolvedArg;
                            }
                            // style is saved both as the current choice and as pendingStyle, with
                            // pendingResolvedStyle beside it, in one committed edit. This call
                            // only records them, and true is answered whatever commit returns.
                            this.activity.getSharedPreferences("telvotra_launcher_icon", Context.MODE_PRIVATE).edit().putString("style", style).putString("pendingStyle", style).putString("pendingResolvedStyle", resolved).commit();
                            result.success(true);
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            case 2:
                String countdownMethod = methodCall.method;
                // Intrinsics.areEqual compares the method name, so a null name matches neither
                // start nor stop.
                if (Intrinsics.areEqual(countdownMethod, "start")) {
                    String courseNameArg = (String) methodCall.argument("courseName");
                    // Missing courseName or room arguments become empty strings.
                    String courseName = courseNameArg != null ? courseNameArg : "";
                    String roomArg = (String) methodCall.argument("room");
                    String room = roomArg != null ? roomArg : "";
                    Long startMs = (Long) methodCall.argument("startMs");
                    // A missing startMs passes 0 to CountdownStarter.startCountdown.
                    CountdownStarter.startCountdown(this.activity, courseName, room, startMs != null ? startMs.longValue() : 0L);
                    result.success(null);
                    return;
                }
                // Any name other than start and stop, including null, gets notImplemented.
                if (!Intrinsics.areEqual(countdownMethod, "stop")) {
                    result.notImplemented();
                    return;
                } else {
                    // The service is stopped by class. Android's stopService simply returns false
                    // when that service is not running.
                    this.activity.stopService(new Intent(this.activity, TelvotraCountdownService.class));
                    result.success(null);
                    return;
                }
            default:
                // Channel numbers other than 0, 1 and 2 go to the activity's static handler with
                // the same call and result.
                MainActivity.handleUpdateCall(this.activity, methodCall, result);
                return;
        }
    }
}
