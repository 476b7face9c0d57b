/*
 * Receives calls from a Flutter MethodChannel and routes each one by the handler's kind. Widget
 * calls store a payload in SharedPreferences and redraw the widgets; launcher icon calls read or
 * change a style kept in its own preferences file; countdown calls start or stop the countdown
 * service. Each handled branch answers exactly once through the Result, with a success or
 * notImplemented; the default branch hands the Result on instead. Style names are checked against
 * LauncherStyles before they are stored or returned, and fall back to followTheme.
 */
package telvotra.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

import com.valnera.telvotra.TelvotraCountdownService;
import com.valnera.telvotra.TelvotraWidgetsKt;
import com.valnera.telvotra.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * kind picks the channel: 0 widget calls, 1 launcher icon style, 2 countdown service. Any other
 * kind goes to MainActivity.handleUpdateCall. Unknown methods answer notImplemented.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Activity used as the Context for preferences, services and the widget helpers.
     */
    public final MainActivity mainActivity;

    /**
     * Fixed at construction; selects which channel's calls this instance serves.
     */
    public final int kind;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        mainActivity = activity;
    }

    @Override
    public final void onMethodCall(final MethodCall methodCall, final MethodChannel.Result result) {
        MainActivity mainActivity = this.mainActivity;

        switch (kind) {
            case 0:
                String widgetMethod = methodCall.method;

                if (widgetMethod != null) {
                    switch (widgetMethod) {
                        case "refreshWidget":
                            // refreshWidget redraws from whatever payload is already stored and
                            // replies with a null success.
                            TelvotraWidgetsKt.refreshAllWidgets(mainActivity);
                            result.success(null);
                            return;
                        case "widgetDiagnostics":
                            result.success(TelvotraWidgetsKt.widgetDiagnostics(mainActivity));
                            return;
                        case "updateWidget": {
                            // Stores the widget payload in the "telvotra_widget" preferences, then
                            // redraws every widget from it.
                            SharedPreferences preferences = mainActivity.getSharedPreferences(TelvotraWidgetsKt.WIDGET_PREFS, Context.MODE_PRIVATE);
                            // Every write below goes through this one editor and is persisted
                            // together at the single commit further down.
                            SharedPreferences.Editor editor = preferences.edit();

                            String schedule = (String) methodCall.argument("schedule");
                            // A missing schedule or periods is stored as an empty string and a
                            // missing week as 0, so these three keys are overwritten on every
                            // update.
                            editor = editor.putString("schedule", schedule == null ? "" : schedule);

                            String periods = (String) methodCall.argument("periods");
                            editor = editor.putString("periods", periods == null ? "" : periods);

                            Integer week = (Integer) methodCall.argument("week");
                            editor = editor.putInt("week", week != null ? week.intValue() : 0);

                            // The style map is optional: when it is absent, every style key keeps
                            // its stored value. Each entry is type-checked with instanceof and
                            // skipped when it is missing or of the wrong type, so a bad value does
                            // not overwrite a stored one; glass, below, is the exception.
                            Map style = (Map) methodCall.argument("style");

                            if (style != null) {
                                Object value = style.get("design");
                                String string = value instanceof String ? (String) value : null;
                                if (string != null) {
                                    editor.putString("design", string);
                                }

                                value = style.get("bg");
                                // Any Number is accepted and narrowed with intValue, so a Double
                                // such as 2.7 is stored as 2.
                                Number number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("bg", number.intValue());
                                }

                                value = style.get("accent");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("accent", number.intValue());
                                }

                                value = style.get("text");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("text", number.intValue());
                                }

                                value = style.get("muted");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("muted", number.intValue());
                                }

                                value = style.get("onAccent");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("onAccent", number.intValue());
                                }

                                value = style.get("courseColors");
                                string = value instanceof String ? (String) value : null;
                                if (string != null) {
                                    editor.putString("courseColors", string);
                                }

                                value = style.get("dark");
                                Boolean bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("dark", bool);
                                }

                                value = style.get("glass");
                                bool = value instanceof Boolean ? (Boolean) value : null;

                                // Unlike the other style keys, glass is written whenever a style
                                // map is present: a missing or non-Boolean value stores false and
                                // so clears an earlier true.
                                editor.putBoolean("glass", bool != null ? bool : false);

                                value = style.get("fontScale");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    // fontScale is stored as a float, so fractional scales such as
                                    // 1.25 are kept.
                                    editor.putFloat("fontScale", number.floatValue());
                                }

                                value = style.get("showDate");
                                bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("showDate", bool);
                                }

                                value = style.get("showRoom");
                                bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("showRoom", bool);
                                }

                                value = style.get("showTime");
                                bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("showTime", bool);
                                }

                                value = style.get("showLogo");
                                bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("showLogo", bool);
                                }

                                value = style.get("showContent");
                                bool = value instanceof Boolean ? (Boolean) value : null;
                                if (bool != null) {
                                    editor.putBoolean("showContent", bool);
                                }

                                value = style.get("maxLessons");
                                number = value instanceof Number ? (Number) value : null;
                                if (number != null) {
                                    editor.putInt("maxLessons", number.intValue());
                                }
                            }

                            // commit writes synchronously, so the payload is persisted before the
                            // read-back, the log line and the widget redraw below.
                            editor.commit();
                            // The schedule is read back from storage, so the logged lesson count,
                            // taken from parseSchedule, reflects what was actually saved.
                            String storedSchedule = preferences.getString("schedule", "");

                            Log.i("TelvotraDiag", "WIDGET payload stored lessons=" + String.valueOf(
                                    storedSchedule != null
                                            ? Integer.valueOf(TelvotraWidgetsKt.parseSchedule(storedSchedule).size())
                                            : null));
                            // Widgets are redrawn only after the payload is stored, and the call
                            // then completes with a null success.
                            TelvotraWidgetsKt.refreshAllWidgets(mainActivity);
                            result.success(null);
                            return;
                        }
                        case "widgetBounds":
                            result.success(TelvotraWidgetsKt.widgetBounds(mainActivity));
                            return;
                        case "requestPinWidget":
                            // size may be null when the caller omits it; it is passed to
                            // requestWidgetPin unchanged, and that call's return value becomes the
                            // reply.
                            result.success(
                                    TelvotraWidgetsKt.requestWidgetPin(
                                            mainActivity, (String) methodCall.argument("size")
                                            )
                                    );
                            return;
                    }
                }
                // Reached for a null method name or for any name not matched above.
                result.notImplemented();
                return;
            case 1:
                String styleMethod = methodCall.method;
                if (styleMethod != null) {
                    // The switch dispatches on the hashCode first, and each case confirms the name
                    // with equals, so a different name with a colliding hash breaks out to
                    // notImplemented.
                    switch (styleMethod.hashCode()) {
                        case -1210612178: {
                            if (styleMethod.equals("getCurrentStyle")) {
                                // The style defaults to followTheme when it has never been set.
                                String storedStyle = mainActivity.getSharedPreferences("telvotra_launcher_icon", Context.MODE_PRIVATE).getString(
                                        "style", "followTheme"
                                );

                                String fallback = "followTheme";

                                String currentStyle;
                                // A stored name that LauncherStyles does not recognise is reported
                                // as followTheme, so callers only see known styles; the stored
                                // value itself is left as it is.
                                if (storedStyle == null) {
                                    currentStyle = "followTheme";
                                } else {
                                    currentStyle = LauncherStyles.isKnownStyle(storedStyle) ? storedStyle : fallback;
                                }

                                result.success(currentStyle);
                                return;
                            }
                            break;
                        }
                        case -53090603:
                            if (styleMethod.equals("getAvailableStyles")) {
                                // The list is fixed: it offers the seven named styles but none of
                                // the custom_i_j keys that LauncherStyles also accepts.
                                result.success(
                                        ArraysKt.asList(
                                                new String[]{"followTheme", "original", "fresh", "glass", "midnight", "sakura", "paper"}
                                        )
                                );
                                return;
                            }
                            break;
                        case 1404493423: {
                            if (styleMethod.equals("setStyle")) {
                                // A missing style becomes followTheme, and an unknown one is also
                                // replaced by followTheme rather than rejected.
                                String requestedStyle = (String) methodCall.argument("style");
                                if (requestedStyle == null) {
                                    requestedStyle = "followTheme";
                                }

                                // resolvedStyle is validated the same way but independently of
                                // style, so the two stored values can differ.
                                String resolvedArgument = (String) methodCall.argument("resolvedStyle");

                                String fallback = "followTheme";

                                String style = LauncherStyles.isKnownStyle(requestedStyle) ? requestedStyle : fallback;

                                String resolvedStyle;
                                if (resolvedArgument == null) {
                                    resolvedStyle = fallback;
                                } else {
                                    resolvedStyle = LauncherStyles.isKnownStyle(resolvedArgument) ? resolvedArgument : fallback;
                                }

                                SharedPreferences.Editor editor = mainActivity.getSharedPreferences(
                                        "telvotra_launcher_icon", Context.MODE_PRIVATE
                                ).edit();

                                // The checked style is written to both style and pendingStyle,
                                // together with pendingResolvedStyle, in one synchronous commit;
                                // the reply is always true.
                                editor.putString("style", style).putString(
                                        "pendingStyle", style).putString("pendingResolvedStyle", resolvedStyle
                                        ).commit();

                                result.success(true);
                                return;
                            }
                            break;
                        }
                    }
                }
                result.notImplemented();
                return;
            case 2:
                String countdownMethod = methodCall.method;

                // areEqual accepts null, so a null method name falls through to notImplemented.
                if (Intrinsics.areEqual(countdownMethod, "start")) {
                    String courseArgument = (String) methodCall.argument("courseName");

                    // Empty strings replace a missing course name or room, so the service receives
                    // non-null extras.
                    String courseName = courseArgument != null ? courseArgument : "";

                    String room = (String) methodCall.argument("room");

                    room = room != null ? room : "";

                    // startMs is cast to Long, and a missing value becomes 0.
                    Long startArgument = (Long) methodCall.argument("startMs");

                    long startMs = startArgument != null ? startArgument.longValue() : 0L;

                    // CountdownStarter chooses between a foreground start and a plain start by SDK
                    // level; the reply is sent right away without waiting for the service.
                    CountdownStarter.startCountdown(mainActivity, courseName, room, startMs);
                    result.success(null);
                } else if (Intrinsics.areEqual(countdownMethod, "stop")) {
                    // This stops the same service class that the start path launches; stopService
                    // returns without effect when that service is not running, and the reply is
                    // always a null success.
                    mainActivity.stopService(new Intent(mainActivity, TelvotraCountdownService.class));
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            default:
                // For every kind other than 0, 1 and 2 the Result is passed on as well, so
                // answering the call is left to handleUpdateCall.
                MainActivity.handleUpdateCall(mainActivity, methodCall, result);
                return;
        }
    }
}
