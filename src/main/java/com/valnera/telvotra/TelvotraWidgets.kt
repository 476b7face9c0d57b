/*
 * Renders the app's home-screen schedule widgets and supports pinning and diagnosing them.
 * refreshAllWidgets looks up the placed instance ids for each provider class. It renders the small
 * and medium sizes here and hands board and exam-calendar ids to other renderers. Each renderer
 * reads the style and lesson list stored in the widget SharedPreferences file and builds a DayView
 * from them. Then, per instance, it measures the launcher box, derives a line budget with
 * computeBudget and fills a RemoteViews. It passes that through WidgetBitmaps before calling
 * updateAppWidget. A process-wide typeface cache is loaded once and then shared by every text span
 * built here.
 */
package com.valnera.telvotra

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import app.widget.WidgetBitmaps
import widget.BoardWidgets
import app.widget2.WidgetCourseColors as CourseColorSet
import telvotra.widget.DayView
import app.widget2.Row
import app.widget2.RowRole
import app.widget2.RowStyle
import app.widget2.WidgetBudget
import telvotra.widget.Lesson as WidgetLesson
import app.widget2.WidgetStyle
import java.time.LocalDate
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Name of the SharedPreferences file that readSchedule and readStyle read; whatever writes the
 * schedule and style must use the same name.
 */
const val WIDGET_PREFS = "telvotra_widget"

/**
 * Separator that joinParts puts between non-blank pieces of a lesson line.
 */
private const val SEP = " · "

/**
 * Log tag shared by every pin, size and render message in this file.
 */
const val TAG = "TelvotraDiag"

/**
 * Prefix that marks a lesson title as an exam; highlightedTitle and examTitle check for it and
 * paint its three characters as a chip.
 */
const val EXAM_MARK = "【考】"

/**
 * Maps a size key to its provider class; requestWidgetPin, widgetDiagnostics and the board count
 * all read this table, so a new widget size has to be added here to be pinnable or reported.
 */
val widgetProviderClasses: Map<String, Class<out AppWidgetProvider>> = mapOf(
    "small" to TelvotraWidgetProvider::class.java,
    "medium" to TelvotraWidgetMediumProvider::class.java,
    "boardSmall" to TelvotraWidgetBoardProvider::class.java,
    "boardThreeDay" to TelvotraWidgetBoardThreeDayProvider::class.java,
    "boardLarge" to TelvotraWidgetBoardLargeProvider::class.java,
    "examCalendar" to TelvotraExamCalendarWidgetProvider::class.java,
)

/**
 * Maps a shortcut intent action to a size key of widgetProviderClasses, so each action resolves to
 * exactly one provider.
 */
val pinShortcutActions: Map<String, String> = mapOf(
    "com.valnera.telvotra.action.PIN_SMALL" to "small",
    "com.valnera.telvotra.action.PIN_MEDIUM" to "medium",
    "com.valnera.telvotra.action.PIN_BOARD" to "boardSmall",
    "com.valnera.telvotra.action.PIN_BOARD_THREE_DAY" to "boardThreeDay",
    "com.valnera.telvotra.action.PIN_BOARD_LARGE" to "boardLarge",
    "com.valnera.telvotra.action.PIN_EXAM_CALENDAR" to "examCalendar",
)

/**
 * Designs that only the legacy medium layouts still render; every other design name goes down the
 * built-in path.
 */
private val RETIRED_DESIGNS = setOf("card", "hourglass", "ripple", "waterfall")

/**
 * Route value that callers can pass to widgetClickIntent to open the exams screen.
 */
const val widgetRouteExams = "exams"

const val widgetRouteExtra = ""

/**
 * True for any design not in RETIRED_DESIGNS, including unknown names, which then get the built-in
 * rendering.
 */
private fun isCurrentDesign(design: String): Boolean = design !in RETIRED_DESIGNS

/**
 * Slotted designs put body lines into the six separate line views; only ripple and waterfall use
 * the single widget_today text block.
 */
private fun isSlotted(design: String): Boolean = design != "ripple" && design != "waterfall"

/**
 * Every current design except seal counts as lantern, which inverts the widget colors while a
 * lesson is in progress.
 */
private fun isLantern(design: String): Boolean = isCurrentDesign(design) && design != "seal"

private fun isSeal(design: String): Boolean = design == "seal"

/**
 * Returns whether the launcher accepted the pin request; false below Android O, for a size key
 * missing from widgetProviderClasses, when pinning is unsupported, or when the platform throws.
 */
fun requestWidgetPin(context: Context, size: String?): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val target = widgetProviderClasses[size] ?: return false
    return try {
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) {
            Log.i(TAG, "PIN unsupported size=$size")
            return false
        }
        val provider = ComponentName(context, target)
        // The pending intent passed here reports the outcome to TelvotraPinResultReceiver,
        // carrying the size key.
        val accepted = manager.requestPinAppWidget(provider, null, pinResultIntent(context, size))
        Log.i(TAG, "PIN request size=$size accepted=$accepted")
        accepted
    } catch (e: RuntimeException) {
        Log.w(TAG, "PIN request failed size=$size", e)
        false
    }
}

// Entries are separated by ';' and read "color,fill,ink,accent[,titleInk]" in decimal ARGB;
// malformed entries are skipped.
private fun parseCourseColors(raw: String): Map<Int, CourseColorSet> =
    raw.splitToSequence(';').mapNotNull { entry ->
        val parts = entry.split(',').map { it.toLongOrNull()?.toInt() }
        // An entry with fewer than four or more than five fields, or any non-numeric field, maps
        // to null and is dropped by mapNotNull.
        if (parts.size !in 4..5 || parts.any { it == null }) {
            null
        } else {
            // Values go through Long before toInt so unsigned decimal ARGB fits: 4278190080
            // (0xFF000000) wraps to -16777216, the same Int that Color APIs use.
            val name = parts[0]!!
            // The map key is the lesson color; when the fifth field is absent, the title ink falls
            // back to the fourth field. Duplicate keys keep the last entry because toMap
            // overwrites.
            name to CourseColorSet(parts[1]!!, parts[2]!!, parts[3]!!, parts.getOrNull(4) ?: parts[3]!!)
        }
    }.toMap()

/**
 * Falls back to a set whose three ink slots all use inkOn(color), so text stays readable on any
 * lesson color that has no stored palette.
 */
fun courseColors(color: Int, style: WidgetStyle): CourseColorSet =
    style.courseColors[color] ?: CourseColorSet(color, inkOn(color), inkOn(color), inkOn(color))

/**
 * Package of the default home activity, or an empty string when nothing resolves or the lookup
 * throws; it is only used for diagnostics.
 */
private fun launcherPackage(context: Context): String =
    try {
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName.orEmpty()
    } catch (e: Exception) {
        ""
    }

/**
 * Loads the receiver's label from the manifest; returns an empty string if the component cannot be
 * found.
 */
private fun providerLabel(context: Context, cls: Class<*>): String =
    try {
        context.packageManager.getReceiverInfo(ComponentName(context, cls), PackageManager.GET_META_DATA)
            .loadLabel(context.packageManager).toString()
    } catch (e: Exception) {
        ""
    }

/**
 * Builds a snapshot map of placed instances per size, registered providers, today's lessons and
 * pin support, for display outside the widget.
 */
fun widgetDiagnostics(context: Context): Map<String, Any> {
    val manager = AppWidgetManager.getInstance(context)
    val small = manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetProvider::class.java))
    val medium =
        manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetMediumProvider::class.java))
    // Board instances are summed across every provider whose key starts with "board", so the three
    // board sizes report one combined count.
    val board = widgetProviderClasses.filterKeys { it.startsWith("board") }
        .values.sumOf { manager.getAppWidgetIds(ComponentName(context, it)).size }
    val examCalendar = manager.getAppWidgetIds(
        ComponentName(context, TelvotraExamCalendarWidgetProvider::class.java),
    ).size
    // From Android O the package-scoped query is used; older versions filter the full installed
    // list by package name.
    val installed: List<AppWidgetProviderInfo>? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.getInstalledProvidersForPackage(context.packageName, null)
        } else {
            manager.installedProviders.filter { it.provider.packageName == context.packageName }
        }
    } catch (e: RuntimeException) {
        null
    }
    // -1 signals that the provider list could not be read, as distinct from 0 registered
    // providers.
    val registered = installed?.size ?: -1
    val byClass = installed?.associateBy { it.provider.className }.orEmpty()
    val providers = widgetProviderClasses.map { (key, cls) ->
        val info = byClass[cls.name]
        mapOf(
            "key" to key,
            "label" to providerLabel(context, cls),
            "registered" to (info != null),
            "minWidth" to (info?.minWidth ?: 0),
            "minHeight" to (info?.minHeight ?: 0),
            "hasPreview" to (info != null && (info.previewImage != 0 || info.previewLayout != 0)),
        )
    }

    val day = buildDayView(context)
    val scheduled = (day.today + day.upcoming)
    // Focus order: the lesson in progress, then the next remaining lesson today, and only when
    // today has no lessons at all, the first upcoming one.
    val focus = day.current() ?: day.remaining().firstOrNull()
        ?: if (day.today.isEmpty()) day.upcoming.firstOrNull() else null
    return mapOf(
        "smallPlaced" to small.size,
        "mediumPlaced" to medium.size,
        "boardPlaced" to board,
        "examCalendarPlaced" to examCalendar,
        "registeredProviders" to registered,
        "providers" to providers,
        "launcherPackage" to launcherPackage(context),
        "lessonCount" to scheduled.size,
        "dayCount" to (scheduled.map { it.epochDay }.distinct().size),
        "todayCount" to day.today.size,
        "today" to todayEpochDay(),
        "nextName" to (focus?.name.orEmpty()),
        "nextTime" to (focus?.time.orEmpty()),
        "pinSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported),
        "fontScale" to context.resources.configuration.fontScale,
    )
}

/**
 * Reports the measured box of the first small and first medium instance; (0, 0) means no instance
 * exists or instanceSizeDp rejected the reported size.
 */
fun widgetBounds(context: Context): Map<String, Any> {
    val manager = AppWidgetManager.getInstance(context)
    val smallId = manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetProvider::class.java)).firstOrNull()
    val mediumId = manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetMediumProvider::class.java))
        .firstOrNull()
    val small = smallId?.let { instanceSizeDp(context, manager, it, false) }
        ?: Pair(0f, 0f)
    val medium = mediumId?.let { instanceSizeDp(context, manager, it, true) }
        ?: Pair(0f, 0f)
    return mapOf(
        "smallWidth" to small.first, "smallHeight" to small.second,
        "mediumWidth" to medium.first, "mediumHeight" to medium.second,
        "fontScale" to context.resources.configuration.fontScale,
    )
}

/**
 * Fixed request code, so every pin request reuses one broadcast PendingIntent; FLAG_UPDATE_CURRENT
 * swaps in the latest size extra.
 */
private const val PIN_RESULT_REQUEST_CODE = 4100

/**
 * Returns null below Android O, where requestWidgetPin has already returned before calling this.
 */
private fun pinResultIntent(context: Context, size: String?): PendingIntent? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
    val callback = Intent(context, TelvotraPinResultReceiver::class.java)
        .setAction("com.valnera.telvotra.action.PIN_RESULT")
        .putExtra("size", size.orEmpty())
    return PendingIntent.getBroadcast(
        context,
        PIN_RESULT_REQUEST_CODE,
        callback,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

/**
 * Minutes since local midnight from the device clock, for example 14:05 gives 845; DayView uses it
 * as "now".
 */
fun nowMinutesOfDay(): Int {
    val cal = Calendar.getInstance()
    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
}

/**
 * -1 stands for an unparseable start time; whenLabel and the sort in buildDayView rely on that
 * sentinel.
 */
fun minutesOf(lesson: WidgetLesson): Int = toMinutesOfDay(lesson.time) ?: -1

fun endMinutesOf(lesson: WidgetLesson): Int = toMinutesOfDay(lesson.endTime) ?: -1

// Parses "HH:MM" into minutes since midnight, or null when out of range.
internal fun toMinutesOfDay(text: String): Int? {
    // Needs exactly one colon, so "8:30:00" and "830" both return null. Fields are trimmed, so "
    // 8:05" gives 485.
    val parts = text.split(':')
    if (parts.size != 2) return null
    val hours = parts[0].trim().toIntOrNull() ?: return null
    val minutes = parts[1].trim().toIntOrNull() ?: return null
    // Rejects hours past 23 and minutes past 59, for example "24:00" returns null; the result
    // therefore stays in 0..1439.
    if (hours !in 0..23 || minutes !in 0..59) return null
    return hours * 60 + minutes
}

/**
 * A missing key gives the empty default, and parseSchedule turns that into an empty list.
 */
fun readSchedule(context: Context): List<WidgetLesson> {
    val raw = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        .getString("schedule", "") ?: return emptyList()
    return parseSchedule(raw)
}

// One lesson a line: epochDay|start|end|name|room|teacher|content|color|startPeriod|endPeriod.
fun parseSchedule(raw: String): List<WidgetLesson> {
    // Each line is trimmed and split on '|'. Blank lines, lines with a non-numeric day and lines
    // with an empty name are dropped, so the result keeps stored order.
    val out = mutableListOf<WidgetLesson>()
    for (entry in raw.split('\n')) {
        val p = entry.trim().split('|')
        // Five to nine fields omit the extra field, so content, color and the periods each shift
        // one position left; ten or more fields use the full layout.
        val lesson = if (p.size >= 5) {
            // continue inside the if-expression skips the whole line, including the empty-name
            // check below.
            val day = p[0].toLongOrNull() ?: continue
            val start = p[1].trim()
            val end = p[2].trim()
            val name = p[3].trim()
            val room = p[4].trim()
            // Only the ten-field layout carries the extra field; shorter layouts store an empty
            // string.
            val extra = if (p.size > 9) p[5].trim() else ""
            val content = when {
                p.size > 9 -> p[6].trim()
                p.size > 5 -> p[5].trim()
                else -> ""
            }
            val color = when {
                // Parsed as Long then truncated, like parseCourseColors, so an unsigned ARGB value
                // and its signed Int form give the same color; unparseable values give 0, meaning
                // no lesson color.
                p.size > 9 -> p[7].trim().toLongOrNull()?.toInt() ?: 0
                p.size > 6 -> p[6].trim().toLongOrNull()?.toInt() ?: 0
                else -> 0
            }
            val startPeriod = when {
                p.size > 9 -> p[8].trim().toIntOrNull() ?: 0
                p.size > 7 -> p[7].trim().toIntOrNull() ?: 0
                else -> 0
            }
            val endPeriod = when {
                p.size > 9 -> p[9].trim().toIntOrNull() ?: 0
                p.size > 8 -> p[8].trim().toIntOrNull() ?: 0
                else -> 0
            }
            WidgetLesson(day, start, end, name, room, extra, content, color, startPeriod, endPeriod)
        } else {
            // The four-field form reads day|start|name|room with no end time, content or color.
            // For example "19800|08:00|Math|A101" gives a lesson with an empty endTime.
            if (p.size < 4) continue
            val day = p[0].toLongOrNull() ?: continue
            WidgetLesson(day, p[1].trim(), "", p[2].trim(), p[3].trim(), "", "", 0, 0, 0)
        }
        // A lesson with an empty name is never shown, whichever layout it came from.
        if (lesson.name.isEmpty()) continue
        out += lesson
    }
    return out
}

/**
 * Drops blank pieces before joining, so a hidden time or an empty room never leaves a dangling
 * separator.
 */
internal fun joinParts(parts: List<String>): String =
    parts.filter { it.isNotBlank() }.joinToString(SEP)

/**
 * Every size is refreshed in turn. The small and medium renderers return early on an empty id
 * array, so sizes with no placed instance cost only the id lookup.
 */
fun refreshAllWidgets(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val smallIds = manager.getAppWidgetIds(
        ComponentName(context, TelvotraWidgetProvider::class.java),
    )
    updateSmallWidgets(context, manager, smallIds)
    val mediumIds = manager.getAppWidgetIds(
        ComponentName(context, TelvotraWidgetMediumProvider::class.java),
    )
    updateMediumWidgets(context, manager, mediumIds)
    val boardIds = manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetBoardProvider::class.java))
    // The three board providers share one renderer; the large and threeDay flags select the
    // variant.
    BoardWidgets.update(context, manager, boardIds, large = false, threeDay = false)
    val threeDayIds = manager.getAppWidgetIds(
        ComponentName(context, TelvotraWidgetBoardThreeDayProvider::class.java),
    )
    BoardWidgets.update(context, manager, threeDayIds, large = false, threeDay = true)
    val largeIds = manager.getAppWidgetIds(ComponentName(context, TelvotraWidgetBoardLargeProvider::class.java))
    BoardWidgets.update(context, manager, largeIds, large = true, threeDay = false)
    val examCalendarIds = manager.getAppWidgetIds(
        ComponentName(context, TelvotraExamCalendarWidgetProvider::class.java),
    )
    refreshExamCalendar(context, manager, examCalendarIds)
}

/**
 * Uses the device's default time zone, so the day boundary moves with the phone's zone.
 */
fun todayEpochDay(): Long = LocalDate.now().toEpochDay()

/**
 * Keeps the RGB channels and forces the alpha to 0x66 (102 of 255), about 40% opacity.
 */
fun muted(color: Int): Int = (color and 0x00FFFFFF) or (0x66 shl 24)

/**
 * Every value has a default, so a fresh install renders with the built-in palette and the lantern
 * design.
 */
internal fun readStyle(context: Context): WidgetStyle {
    val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
    val bg = prefs.getInt("bg", 0xFFFBFCF0.toInt())
    return WidgetStyle(
        prefs.getString("design", "lantern") ?: "lantern",
        bg,
        prefs.getInt("accent", 0xFF6F7D3A.toInt()),
        prefs.getInt("text", 0xFF3E4A1C.toInt()),
        prefs.getInt("muted", 0xFF96A06B.toInt()),
        prefs.getInt("onAccent", 0xFFFFFFFF.toInt()),
        prefs.getInt("focusFill", 0xFFDDE2C8.toInt()),
        prefs.getFloat("fontScale", 1f).coerceIn(0.7f, 1.6f),
        prefs.getBoolean("showDate", true),
        prefs.getBoolean("showRoom", true),
        prefs.getBoolean("showTime", true),
        prefs.getBoolean("showLogo", true),
        prefs.getBoolean("showContent", false),
        prefs.getInt("maxLessons", 6).coerceIn(2, 8),
        parseCourseColors(prefs.getString("courseColors", "") ?: ""),
        // Without a stored flag, dark follows the background's luminance.
        prefs.getBoolean("dark", luminanceOf(bg) < 0.5),
        prefs.getBoolean("glass", false),
        prefs.getString("glassStyle", "frosted") ?: "frosted",
    )
}

/**
 * Trims the room and strips the first matching prefix from a fixed list, but only when some text
 * would remain after it.
 */
private fun compactRoom(room: String): String {
    val trimmed = room.trim().replace(Regex(""), "")
    val prefixes = listOf(
        "", "", "", "", "",
    )
    for (p in prefixes) if (trimmed.startsWith(p) && trimmed.length > p.length) {
        return trimmed.substring(p.length)
    }
    return trimmed
}

/**
 * Applies colors, text sizes and logo padding shared by both sizes. The inverted flag swaps the
 * accent in as background and uses the on-accent ink for every header text.
 */
private fun applyStyle(
    views: RemoteViews,
    context: Context,
    style: WidgetStyle,
    medium: Boolean,
    card: Boolean,
    filledTitle: Boolean,
    inverted: Boolean = false,
    widthDp: Float,
    heightDp: Float,
) {
    // WidgetBitmaps draws the background from the chosen fill, the glass flag and the dark flag.
    val fill = if (inverted) style.accent else style.bg
    WidgetBitmaps.applyBackground(views, context, fill, widthDp, heightDp, style.glass, style.dark, style.accent)

    // The card design turns the logo into an accent-filled tag; other designs clear it to
    // transparent.
    views.setInt(R.id.widget_logo, "setBackgroundColor", if (card) style.accent else 0)
    views.setTextColor(R.id.widget_logo, if (card || inverted) style.onAccent else style.accent)
    val density = context.resources.displayMetrics.density
    // Padding is given in dp and converted here: 9 dp becomes 27 px on a density-3 screen.
    if (card) {
        val px = (9 * density).toInt()
        val py = (2 * density).toInt()
        views.setViewPadding(R.id.widget_logo, px, py, px, py)
    } else {
        views.setViewPadding(R.id.widget_logo, 0, 0, 0, 0)
    }
    views.setTextColor(R.id.widget_title, if (inverted) style.onAccent else style.text)
    views.setTextColor(R.id.widget_subtitle, if (inverted) style.onAccent else style.muted)
    views.setTextViewTextSize(R.id.widget_logo, TypedValue.COMPLEX_UNIT_SP, roundSize(HEADER_SIZE, style.fontScale))
    views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, roundSize(titleSize(medium, style.design), style.fontScale))
    views.setTextViewTextSize(R.id.widget_subtitle, TypedValue.COMPLEX_UNIT_SP, roundSize(subtitleSize(medium), style.fontScale))
    views.setViewVisibility(R.id.widget_logo, if (style.showLogo) View.VISIBLE else View.GONE)

    // widget_today and the filled title exist only in the legacy medium layouts, so built-in
    // designs skip this block.
    if (medium && !isCurrentDesign(style.design)) {
        views.setTextColor(R.id.widget_today, style.text)
        views.setTextViewTextSize(R.id.widget_today, TypedValue.COMPLEX_UNIT_SP, roundSize(BODY_SIZE, style.fontScale))
        if (filledTitle) {
            views.setInt(R.id.widget_title, "setBackgroundColor", style.accent)
            views.setTextColor(R.id.widget_title, style.onAccent)
        }
    }
}

/**
 * Base sizes in sp; every rendered size goes through roundSize with the style's font scale.
 */
const val HEADER_SIZE = 10.5f

private const val BODY_SIZE = 14f

private const val CHIP_PAD = 7f

/**
 * Spare dp taken off the height before lines are counted, so rounding cannot push the last line
 * out of the box.
 */
private const val SLACK = 1f

/**
 * Line-height multiple for text size. A 14 sp body line is budgeted as 17.64 dp at scale 1.
 */
private const val LINE_FACTOR = 1.26f

private const val TITLE_LINE_FACTOR = 1.3f

private const val HEADER_EXTRA = 2f

private const val SUBTITLE_EXTRA = 5f

private const val ROW_GAP = 4f

/**
 * computeBudget drops medium header parts until at least this many body rows fit.
 */
private const val MEDIUM_MIN_BODY_LINES = 2

/**
 * Launcher-reported boxes below these sizes are treated as bogus by instanceSizeDp, and the
 * fallback box is used instead.
 */
private const val MEDIUM_MIN_PLAUSIBLE_WIDTH = 240f

private const val MEDIUM_MIN_PLAUSIBLE_HEIGHT = 120f

private const val SMALL_MIN_PLAUSIBLE_WIDTH = 110f

private const val SMALL_MIN_PLAUSIBLE_HEIGHT = 60f

private const val MEDIUM_SEAL_TITLE_SIZE = 36f

private const val SMALL_SEAL_TITLE_SIZE = 18f

private const val MEDIUM_TITLE_SIZE = 19f

private const val SMALL_TITLE_SIZE = 16f

private const val MEDIUM_SUBTITLE_SIZE = 11.5f

private const val SMALL_SUBTITLE_SIZE = 11f

/**
 * Six line views exist in the layouts, so no more than six body rows are ever shown, whatever the
 * budget says.
 */
private val LINE_SLOT_IDS = intArrayOf(
    R.id.widget_line1, R.id.widget_line2, R.id.widget_line3,
    R.id.widget_line4, R.id.widget_line5, R.id.widget_line6,
)

/**
 * Splits the stored schedule into today's lessons ordered by start time and later days ordered by
 * date then time. Lessons from past days are dropped.
 */
fun buildDayView(context: Context): DayView {
    val day = todayEpochDay()
    val all = readSchedule(context)
    // An unparseable start maps to -1, so such a lesson sorts ahead of every timed lesson on the
    // same day.
    val today = all.filter { it.epochDay == day }.sortedBy { minutesOf(it) }
    val upcoming = all.filter { it.epochDay > day }
        .sortedWith(compareBy<WidgetLesson>({ it.epochDay }, { minutesOf(it) }))
    return DayView(today, upcoming, nowMinutesOfDay())
}

/**
 * Maps a row's role and its distance from the focus to a visual style.
 */
private fun rowStyleOf(role: RowRole, distance: Int): RowStyle = when (role) {
    RowRole.FOCUS -> RowStyle(1f, 4f, BODY_SIZE + 1f, 3f, true)
    RowRole.LESSON -> when {
        // Lessons at distance 0 or 1 keep a near-full look at body size.
        distance <= 1 -> RowStyle(0.92f, 0f, BODY_SIZE, 4f, false)
        else -> {
            // From distance 2 the row fades and shrinks per step. At distance 3 (step 1) the
            // values are 0.68 and 13 sp; at distance 6 they hit the 0.52 and 12 sp floors.
            val step = (distance - 2).toFloat()
            RowStyle(
                (0.8f - 0.12f * step).coerceIn(0.52f, 1f),
                0f,
                (BODY_SIZE - 0.5f - 0.5f * step).coerceIn(12f, BODY_SIZE - 0.5f),
                4f,
                false,
            )
        }
    }
    // Detail rows sit indented under their lesson, at a smaller size and lower opacity.
    RowRole.DETAIL -> RowStyle(0.62f, 12f, BODY_SIZE - 2.5f, 1f, false)
}

/**
 * The seal design shows one glyph: the first CJK unified ideograph (U+4E00 to U+9FFF) in the
 * subject, otherwise the first character after trimming, or an empty string.
 */
private fun sealGlyph(subject: String): String {
    val match = Regex("[\u4e00-\u9fff]").find(subject)
    if (match != null) return match.value
    val trimmed = subject.trim()
    if (trimmed.isEmpty()) return ""
    return trimmed.take(1)
}

private fun dayPrefix(offset: Int): String = when (offset) { 1 -> ""; 2 -> ""; else -> "${offset + 1}" + "" }

/**
 * Lesson colors brighter than 0.7 relative luminance get a fixed dark ink, all others get white.
 * Pure white (luminance 1.0) gets the dark ink.
 */
fun inkOn(c: Int): Int = if (luminanceOf(c) > 0.7) 0xFF24453D.toInt() else 0xFFFFFFFF.toInt()

// Relative luminance from sRGB channels.
private fun luminanceOf(c: Int): Double {
    fun linear(ch: Int): Double {
        val v = ch / 255.0
        // Standard sRGB linearisation: values below 0.04045 are divided by 12.92, the rest go
        // through the 2.4 power curve.
        return if (v < 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }
    return 0.2126 * linear(Color.red(c)) + 0.7152 * linear(Color.green(c)) + 0.0722 * linear(Color.blue(c))
}

/**
 * Seal shows a single large glyph, so its title size is about double the regular size for the same
 * widget size.
 */
private fun titleSize(medium: Boolean, design: String): Float = when {
    design == "seal" && medium -> MEDIUM_SEAL_TITLE_SIZE
    design == "seal" -> SMALL_SEAL_TITLE_SIZE
    medium -> MEDIUM_TITLE_SIZE
    else -> SMALL_TITLE_SIZE
}

private fun subtitleSize(medium: Boolean): Float = if (medium) MEDIUM_SUBTITLE_SIZE else SMALL_SUBTITLE_SIZE

/**
 * Built-in designs give one body line to the title chip when a title is shown. bodyLines 3 with
 * titleLines 1 leaves 2 list rows, never fewer than 0.
 */
private fun listRows(s: WidgetBudget, style: WidgetStyle): Int =
    (s.bodyLines - if (s.titleLines > 0 && isCurrentDesign(style.design)) 1 else 0).coerceAtLeast(0)

/**
 * No focus lists all of today. A focus today leads the list, followed by day.after(focus). A focus
 * on a later day lists the upcoming lessons instead.
 */
private fun listFor(day: DayView): List<WidgetLesson> {
    val focus = day.focus() ?: return day.today
    if (focus in day.today) return listOf(focus) + day.after(focus)
    return day.upcoming
}

/**
 * Summary line used as the medium subtitle when there is no focus. It chooses among no lessons
 * today, a lesson in progress, all finished, none started, and some done.
 */
private fun progressLine(day: DayView): String {
    val today = day.today
    if (today.isEmpty()) return "今天没有排课"
    val current = day.current()
    if (current != null) {
        // The current lesson's position is its 1-based index in today's list, reported against
        // today's total.
        return "" + (today.indexOf(current) + 1) + " 节\u2009·\u2009全天 " + today.size + ""
    }
    val left = day.remaining().size
    if (left == 0) return "" + today.size + " 节课已经上完了"
    // Done count is today's total minus remaining; 5 lessons with 2 remaining gives 3 done.
    val done = today.size - left
    if (done == 0) return "" + today.size + " 节\u2009·\u2009第一节还没开始"
    return "" + done + " 节\u2009·\u2009还剩 " + left + ""
}

/**
 * Tail appended to the built-in medium logo. It shows the minutes left in the current lesson when
 * positive, otherwise the count of remaining lessons, otherwise nothing.
 */
private fun progressTail(day: DayView): String {
    val current = day.current()
    if (current != null) {
        val remaining = endMinutesOf(current) - day.nowMinutes
        if (remaining > 0) return "" + remaining + ""
    }
    val left = day.remaining().size
    return if (left > 0) "" + left + "" else ""
}

/**
 * Works out how many header, title, subtitle and body lines fit in a box, in dp. The result holds
 * 0/1 flags for logo, title and subtitle, plus the body row count.
 */
fun computeBudget(
    widthDp: Float,
    heightDp: Float,
    style: WidgetStyle,
    paddingDp: Float,
    fontScale: Float,
    medium: Boolean,
    legacyLineSpacingDp: Float = 0f,
): WidgetBudget {
    // The app's font scale multiplies the system font scale, so both enlarge every budgeted line.
    val scale = style.fontScale * fontScale
    // Padding is removed from both top and bottom; a zero or negative remainder, or zero width,
    // gives an empty budget.
    val availableHeight = heightDp - paddingDp * 2f - SLACK
    if (availableHeight <= 0f || widthDp <= 0f) return WidgetBudget(0, 0, 0, 0)
    // With both scales at 1, the header is 10.5 × 1.26 + 2 = 15.23 dp, and a small title is 16 ×
    // 1.3 = 20.8 dp.
    val header = HEADER_SIZE * scale * LINE_FACTOR + HEADER_EXTRA
    val title = TITLE_LINE_FACTOR * (titleSize(medium, style.design) * scale)
    val subtitle = (if (medium) SUBTITLE_EXTRA else 0f) + subtitleSize(medium) * scale * LINE_FACTOR
    // The per-row spacing is added to each body line. It is also added back once in rows(),
    // because the last row needs no trailing gap.
    val body = scale * BODY_SIZE * LINE_FACTOR + legacyLineSpacingDp
    if (body <= 0f) return WidgetBudget(0, 0, 0, 0)
    var showLogo = style.showLogo
    var showTitle = true
    var showSubtitle = style.showDate
    // Small default box 148×86 with padding 10 leaves 65 dp; the header, title and subtitle take
    // 49.89, and 15.11 / 17.64 gives 0 body rows. Medium default 310×160 with padding 14 and gap 4
    // gives (131 − 59.42 + 4) / 21.64 = 3 rows.
    fun rows(withLogo: Boolean, withTitle: Boolean, withSubtitle: Boolean): Int =
        ((availableHeight - (
            (if (withLogo) header else 0f) +
                (if (withTitle) title else 0f) +
                (if (withSubtitle) subtitle else 0f)
            ) + legacyLineSpacingDp) / body).toInt().coerceIn(0, 99)
    fun currentRows(): Int = rows(showLogo, showTitle, showSubtitle)
    // Medium widgets give up subtitle, then title, then logo until enough body rows fit.
    fun dropUntil(minRows: Int) {
        // Small widgets never drop header parts; they keep what style enables and may end up with
        // zero body rows.
        if (!medium || currentRows() >= minRows) return
        // Each part is dropped only if that yields at least one extra row, and the function stops
        // as soon as the minimum is met.
        if (showSubtitle && rows(showLogo, showTitle, false) > currentRows()) {
            showSubtitle = false
            if (currentRows() >= minRows) return
        }
        if (showTitle && rows(showLogo, false, showSubtitle) > currentRows()) {
            showTitle = false
            if (currentRows() >= minRows) return
        }
        if (showLogo && rows(false, showTitle, showSubtitle) > currentRows()) {
            showLogo = false
        }
    }
    // The budget reports the final visibility, so callers must hide any part whose line count is
    // 0.
    dropUntil(MEDIUM_MIN_BODY_LINES)
    return WidgetBudget(
        if (showLogo) 1 else 0,
        if (showTitle) 1 else 0,
        if (showSubtitle) 1 else 0,
        rows(showLogo, showTitle, showSubtitle),
    )
}

/**
 * Used by the non-slotted legacy layout, whose body goes in widget_today, so no stale slot text
 * stays visible.
 */
private fun hideLineSlots(views: RemoteViews) {
    for (lineId in LINE_SLOT_IDS) views.setViewVisibility(lineId, View.GONE)
}

/**
 * Binds pre-formatted strings to the six line slots for the slotted legacy designs and hides
 * unused slots.
 */
private fun bindLineSlots(views: RemoteViews, context: Context, style: WidgetStyle, entries: List<String>) {
    val density = context.resources.displayMetrics.density
    var slot = 0
    var rank = 0
    for (lineId in LINE_SLOT_IDS) {
        if (slot >= entries.size) {
            views.setViewVisibility(lineId, View.GONE)
            continue
        }
        val entry = entries[slot]
        val header = entry.startsWith("")
        // A header entry steps the rank back, so it shares the fading level of the lesson above
        // it; lesson entries advance the rank after being styled.
        if (header && rank > 0) rank -= 1
        val distance = if (rank < 0) 0 else rank
        val emphasis = style.design == "hourglass" || style.design == "ripple"
        // Only hourglass and ripple fade and indent by rank. At distance 2 the opacity is 0.74
        // (alpha 188), the indent is 22 dp and the size is 12.8 sp.
        val row = if (emphasis) {
            RowStyle(
                (1f - 0.13f * distance).coerceIn(0.35f, 1f),
                8f + 7f * distance,
                (BODY_SIZE - 0.6f * distance).coerceIn(11.5f, BODY_SIZE),
                0f,
                false,
            )
        } else {
            RowStyle(1f, 0f, BODY_SIZE, 0f, false)
        }
        if (!header) rank += 1
        val indentPx = (row.indent * density).toInt()
        // Alpha is clamped to at least 64, so even the faintest row stays about a quarter opaque.
        val alpha = (255 * row.alpha).toInt().coerceIn(64, 255)
        views.setTextViewText(lineId, widgetText(context, entry, if (header) 500 else 700))
        // The style's text color is reused with its alpha replaced by the row's fade.
        views.setTextColor(lineId, (style.text and 0x00FFFFFF) or (alpha shl 24))
        views.setTextViewTextSize(lineId, TypedValue.COMPLEX_UNIT_SP, roundSize(row.size, style.fontScale))
        views.setViewPadding(lineId, indentPx, 0, indentPx, 0)
        views.setViewVisibility(lineId, View.VISIBLE)
        slot += 1
    }
}

/**
 * Binds built-in Row objects to the six line slots, taking style from role and distance. The
 * inverted flag switches all row text to the on-accent color for the lantern look.
 */
private fun bindRowSlots(
    views: RemoteViews,
    context: Context,
    style: WidgetStyle,
    rows: List<Row>,
    inverted: Boolean = false,
) {
    val density = context.resources.displayMetrics.density
    var slot = 0
    for (lineId in LINE_SLOT_IDS) {
        if (slot >= rows.size) {
            views.setViewVisibility(lineId, View.GONE)
        } else {
            val row = rows[slot]
            val rowStyle = rowStyleOf(row.role, row.distance)
            val alpha = (255 * rowStyle.alpha).toInt().coerceIn(64, 255)
            // CHIP_PAD is added to each row's indent so the rows line up with the padded title
            // chip. A focus row gets (4 + 7) dp on both sides.
            val indentPx = ((rowStyle.indent + CHIP_PAD) * density).toInt()
            val weight = when (row.role) {
                RowRole.FOCUS -> 800
                RowRole.LESSON -> 700
                RowRole.DETAIL -> 500
            }
            views.setTextViewText(lineId, widgetText(context, row.text, weight))
            // Inverted wins over the row's accent flag, so on an accent background even the focus
            // row uses the on-accent ink.
            val base = if (inverted) style.onAccent else if (rowStyle.accent) style.accent else style.text
            views.setTextColor(lineId, (base and 0x00FFFFFF) or (alpha shl 24))
            views.setTextViewTextSize(lineId, TypedValue.COMPLEX_UNIT_SP, roundSize(rowStyle.size, style.fontScale))
            // The row's gap becomes top padding only, spacing each row from the one above.
            val gapPx = (rowStyle.gap * density).toInt()
            views.setViewPadding(lineId, indentPx, gapPx, indentPx, 0)
            views.setViewVisibility(lineId, View.VISIBLE)
        }
        slot += 1
    }
}

/**
 * Unknown and current designs share the minimal layout; waterfall reuses the hourglass layout.
 */
private fun mediumLayoutOf(design: String): Int = when (design) {
    "ripple" -> R.layout.telvotra_widget_medium_ripple
    "hourglass", "waterfall" -> R.layout.telvotra_widget_medium_hourglass
    "card" -> R.layout.telvotra_widget_medium_card
    else -> R.layout.telvotra_widget_medium_minimal
}

/**
 * Only ripple uses more padding; every other design, current or legacy, uses 14 dp.
 */
private fun mediumPaddingOf(design: String): Float = when (design) {
    "card" -> 14f
    "ripple" -> 16f
    "hourglass" -> 14f
    else -> 14f
}

/**
 * Extra dp between body lines for legacy designs: 8 for ripple and waterfall, 6 for the rest.
 */
private fun legacyLineSpacingOf(design: String): Float =
    if (design != "ripple" && design != "waterfall") 6f else 8f

// Picks the current-orientation size from the launcher's options and rejects boxes
// smaller than the size class can occupy.
fun instanceSizeDp(context: Context, manager: AppWidgetManager, id: Int, medium: Boolean): Pair<Float, Float>? {
    val opts = runCatching { manager.getAppWidgetOptions(id) }.getOrNull()
    val minW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
    val maxW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) ?: 0
    val minH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
    val maxH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
    val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Portrait reads min width with max height, landscape reads max width with min height. When
    // the preferred value is 0, the smaller positive width or larger positive height is used.
    val width = (if (landscape) maxW else minW).takeIf { it > 0 }
        ?: listOf(minW, maxW).filter { it > 0 }.minOrNull()
        ?: 0
    val height = (if (landscape) minH else maxH).takeIf { it > 0 }
        ?: listOf(minH, maxH).filter { it > 0 }.maxOrNull()
        ?: 0
    if (width > 0 && height > 0) {
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        val minDpW = if (medium) MEDIUM_MIN_PLAUSIBLE_WIDTH else SMALL_MIN_PLAUSIBLE_WIDTH
        val minDpH = if (medium) MEDIUM_MIN_PLAUSIBLE_HEIGHT else SMALL_MIN_PLAUSIBLE_HEIGHT
        // A box passes only if both sides reach the plausible minimum for its size class. Medium
        // 300×190 passes; small 100×80 fails on width, so null is returned and the caller's
        // fallback box is used.
        if (widthF >= minDpW && heightF >= minDpH) {
            return Pair(widthF, heightF)
        }
        Log.i(
            TAG,
            "SIZE id=" + id + " reported " + widthF.roundToInt() + "" + heightF.roundToInt() +
                "dp, which is below the cell this size class occupies \u2014 using the nominal box instead",
        )
    }
    return null
}

/**
 * Empty text is returned unchanged, because a span cannot cover a zero-length range.
 */
fun widgetText(context: Context, text: String, weight: Int = 700): CharSequence {
    if (text.isEmpty()) return text
    val spannable = SpannableString(text)
    setWidgetWeight(spannable, context, weight)
    return spannable
}

/**
 * Weights are clamped to 100..900 before use.
 */
private fun setWidgetWeight(text: SpannableString, context: Context, weight: Int) {
    val clamped = weight.coerceIn(100, 900)
    // From Android P the exact weight is applied to the bundled font when it loads, otherwise to
    // the default typeface.
    val span = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val base = runtimeTypeface(context) ?: Typeface.DEFAULT
        TypefaceSpan(Typeface.create(base, clamped, false))
    } else {
        // Older versions only have bold or normal, so weights of 600 and above become bold.
        StyleSpan(if (clamped >= 600) Typeface.BOLD else Typeface.NORMAL)
    }
    text.setSpan(span, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Cached font shared by every widget render in the process.
 */
private var widgetTypeface: Typeface? = null

private var widgetTypefaceLoaded = false

fun runtimeTypeface(context: Context): Typeface? {
    if (widgetTypefaceLoaded) return widgetTypeface
    // The flag is set before loading, so a failed or restricted load is not retried; later calls
    // return null and callers fall back to Typeface.DEFAULT.
    widgetTypefaceLoaded = true
    widgetTypeface = runCatching {
        if (context.isRestricted) null
        else ResourcesCompat.getFont(
            context,
            R.font.baloo2,
        )
    }.getOrNull()
    return widgetTypeface
}

/**
 * Scales a size and rounds to one decimal: 14 at scale 1.15 gives 16.1.
 */
fun roundSize(value: Float, scale: Float): Float =
    Math.rint((value * scale * 10f).toDouble()).toFloat() / 10f

/**
 * Chooses the ink for an exam chip. With no subject color it uses the style's text color in dark
 * mode and a fixed red otherwise.
 */
fun examInk(subjectColor: Int, style: WidgetStyle? = null): Int {
    val panDeep = 0xFF1C1B1F.toInt()
    if (subjectColor == 0) {
        return if (style != null && style.dark) style.text else 0xFFB3261E.toInt()
    }
    // Dark mode takes the ink from the course palette rather than darkening the subject color.
    if (style != null && style.dark) return courseColors(subjectColor, style).ink
    // Light mode blends 58% of a fixed dark base with 42% of the subject color. Pure red gives
    // roughly rgb(123, 16, 18).
    return Color.rgb(
        (Color.red(panDeep) * 0.58f + Color.red(subjectColor) * 0.42f).roundToInt(),
        (Color.green(panDeep) * 0.58f + Color.green(subjectColor) * 0.42f).roundToInt(),
        (Color.blue(panDeep) * 0.58f + Color.blue(subjectColor) * 0.42f).roundToInt(),
    )
}

private fun examTitle(context: Context, subject: String, subjectColor: Int, style: WidgetStyle): CharSequence {
    val chip = examInk(subjectColor, style)
    // The mark is stripped and put back, so a title that already carries it is not marked twice.
    val raw = EXAM_MARK + subject.removePrefix(EXAM_MARK)
    val spannable = SpannableString(raw)
    setWidgetWeight(spannable, context, 800)
    // The first three characters are the exam mark: they get a filled background in the chip ink
    // and a contrasting foreground. The rest of the title is drawn in the chip ink.
    spannable.setSpan(BackgroundColorSpan(chip), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.setSpan(
        ForegroundColorSpan(if (style.dark) style.bg else Color.WHITE),
        0,
        3,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    spannable.setSpan(ForegroundColorSpan(chip), 3, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}

/**
 * Exam titles get the chip treatment unless inverted. Otherwise a nonzero lesson color paints the
 * whole title in that course's title ink.
 */
private fun highlightedTitle(context: Context, title: String, subjectColor: Int, inverted: Boolean, style: WidgetStyle): CharSequence {
    if (title.startsWith(EXAM_MARK) && !inverted) {
        return examTitle(context, title, subjectColor, style)
    }
    // Inverted widgets and uncolored lessons keep the plain weight-800 title, so the lantern
    // colors and the style's title color are not overridden.
    if (title.isEmpty() || inverted || subjectColor == 0) return widgetText(context, title, 800)
    val colors = courseColors(subjectColor, style)
    val spannable: SpannableString = SpannableString(title)
    setWidgetWeight(spannable, context, 800)
    spannable.setSpan(
        ForegroundColorSpan(colors.titleInk),
        0,
        spannable.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    return spannable
}

// First non-blank line of the content, with a few entities decoded.
private fun firstContentLine(raw: String): String {
    // The listed entities are decoded before splitting, so escaped tags become real tags that the
    // split then removes.
    val text = raw.replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
    // Splits on tags and line breaks. For example "<p></p>\n<p>Read ch.3</p>" gives "Read ch.3";
    // content with no text gives an empty string.
    return text.split(Regex("<[^>]*>|\r?\n"))
        .firstOrNull { it.trim().isNotEmpty() }?.trim().orEmpty()
}

/**
 * Without an end time only the start is shown.
 */
private fun timeRange(lesson: WidgetLesson): String =
    if (lesson.endTime.isEmpty()) lesson.time else lesson.time + "" + lesson.endTime

/**
 * One list row made of the time (when enabled), the name and the shortened room (when enabled and
 * present).
 */
private fun lessonText(lesson: WidgetLesson, style: WidgetStyle): String =
    joinParts(
        listOfNotNull(
            if (style.showTime) lesson.time else null,
            lesson.name,
            if (style.showRoom && lesson.room.isNotEmpty()) compactRoom(lesson.room) else null,
        ),
    )

/**
 * Label for when the focus lesson happens. In progress, it shows minutes remaining when positive.
 * On another day, it combines dayPrefix with the start time. Today, it uses the minutes until
 * start.
 */
private fun whenLabel(lesson: WidgetLesson, day: DayView, inProgress: Boolean): String {
    if (inProgress) {
        val remaining = endMinutesOf(lesson) - day.nowMinutes
        return if (remaining > 0) "正在上 · 还剩 " + remaining + "" else ""
    }
    val date = lesson.epochDay
    val time = lesson.time
    // The offset is counted in whole days from today, so tomorrow gives 1.
    val offset = (date - todayEpochDay()).toInt()
    if (offset != 0) return "${dayPrefix(offset)} $time"
    val minutes = minutesOf(lesson)
    // An unparseable start time falls back to the raw time text.
    if (minutes < 0) return "" + time
    val away = minutes - day.nowMinutes
    return when {
        away == 0 -> ""
        // A lesson 1 to 999 minutes away shows the countdown; one already past or further away
        // shows only the time.
        away > 0 && away <= 999 -> "" + time + "" + away + ""
        else -> "" + time
    }
}

fun todayLabel(): String {
    val date = LocalDate.now()
    // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so subtracting 1 indexes the seven-entry
    // list.
    val dow = listOf("", "", "", "", "", "", "")[date.dayOfWeek.value - 1]
    return "${date.monthValue}" + "" + date.dayOfMonth + "" + dow
}

/**
 * Renders every small instance. The schedule, style and focus are computed once; each instance is
 * then measured, budgeted and bound separately.
 */
fun updateSmallWidgets(context: Context, manager: AppWidgetManager, ids: IntArray) {
    if (ids.isEmpty()) {
        Log.i(TAG, "SMALL skip: no instances")
        return
    }
    val style = readStyle(context)
    val view = buildDayView(context)
    val fontScale = context.resources.configuration.fontScale
    val focus = view.focus()
    // Identity comparison with current(): the focus counts as in progress only when it is the very
    // lesson DayView reports as current.
    val inProgress = focus != null && focus === view.current()
    val title = focus?.name ?: "接下来没有课"
    val subtitle = if (focus == null) "今天没有排课"
    else {
        val r = focus.room
        joinParts(
            listOfNotNull(
                if (style.showTime) whenLabel(focus, view, inProgress) else null,
                if (style.showRoom && r.isNotEmpty()) compactRoom(r) else null,
            ),
        )
    }
    val intent = widgetClickIntent(context)
    val design = style.design
    val today = view.today.size
    Log.i(
        TAG,
        "SMALL render ids=${ids.toList()} design=$design today=$today " +
            "title='$title' subtitle='$subtitle'",
    )
    for (id in ids) {
        // 148×86 dp is the assumed box whenever the launcher gives no usable size.
        val box = instanceSizeDp(context, manager, id, false)
            ?: Pair(148f, 86f)
        val widthDp = box.first
        val heightDp = box.second
        // The small widget uses 10 dp padding and no extra row spacing, so its budget usually has
        // no body rows.
        val budget = computeBudget(widthDp, heightDp, style, 10f, fontScale, false)
        val showLogo = style.showLogo && budget.headerLines > 0
        val logo = when {
            !showLogo -> ""
            style.showDate -> todayLabel() + "" + (if (inProgress) "" else "")
            inProgress -> ""
            else -> ""
        }
        // When the logo is hidden, its state text moves into the title as a prefix.
        val smallTitle = if (!showLogo && focus != null) {
            (if (inProgress) "" else "") + "" + focus.name
        } else {
            title
        }
        val lantern = isLantern(design) && inProgress
        val seal = isSeal(design)
        // Seal shows the lesson's glyph as the title and moves the full name into the subtitle,
        // along with the time and room.
        val finalTitle = if (seal && focus != null) sealGlyph(focus.name) else smallTitle
        val finalSubtitle = if (seal && focus != null) {
            joinParts(
                listOfNotNull(
                    focus.name,
                    if (style.showTime) whenLabel(focus, view, inProgress) else null,
                    if (style.showRoom && focus.room.isNotEmpty()) compactRoom(focus.room) else null,
                ),
            )
        } else {
            subtitle
        }
        val views = RemoteViews(context.packageName, R.layout.telvotra_widget)
        views.setOnClickPendingIntent(R.id.widget_root, intent)
        applyStyle(views, context, style, medium = false, card = design == "card", filledTitle = false, inverted = lantern, widthDp = widthDp, heightDp = heightDp)
        views.setTextViewText(R.id.widget_logo, widgetText(context, logo))
        // The title is colored only for an upcoming lesson shown under a visible logo; in-progress
        // and seal titles stay uncolored.
        val smallColor = if (focus != null && !inProgress && showLogo && !seal) focus.color else 0
        views.setTextViewText(R.id.widget_title, highlightedTitle(context, finalTitle, smallColor, lantern, style))
        val density = context.resources.displayMetrics.density
        if (smallColor != 0) {
            val px = (4 * density).toInt()
            val py = (1 * density).toInt()
            views.setViewPadding(R.id.widget_title, px, py, px, py)
        } else {
            views.setViewPadding(R.id.widget_title, 0, 0, 0, 0)
        }
        views.setTextViewText(R.id.widget_subtitle, widgetText(context, finalSubtitle, 600))
        views.setViewVisibility(R.id.widget_logo, if (logo.isNotEmpty()) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_title, if (budget.titleLines > 0) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_subtitle, if (budget.subtitleLines > 0 && finalSubtitle.isNotEmpty()) View.VISIBLE else View.GONE)
        // Each instance is updated in its own try, so one failing instance is logged without
        // stopping the others.
        try {
            manager.updateAppWidget(id, WidgetBitmaps.buildBitmapViews(context, views, widthDp, heightDp))
            Log.i(TAG, "SMALL updateAppWidget($id) ok budget=$budget")
        } catch (e: Throwable) {
            Log.e(TAG, "SMALL updateAppWidget($id) failed", e)
        }
    }
}

/**
 * Renders every medium instance. Texts shared by all instances are prepared first. The loop then
 * budgets each box and picks built-in rows, slotted lines or a text block according to the design.
 */
fun updateMediumWidgets(context: Context, manager: AppWidgetManager, ids: IntArray) {
    if (ids.isEmpty()) {
        Log.i(TAG, "MEDIUM skip: no instances")
        return
    }
    val style = readStyle(context)
    val view = buildDayView(context)
    val today = view.today
    val limit = style.maxLessons
    val showContent = style.showContent
    val showRoom = style.showRoom
    val showTime = style.showTime
    val showDate = style.showDate
    val design = style.design
    // The style's lesson cap applies to the legacy lists; built-in rows apply the same cap inside
    // the loop.
    val today8 = today.take(limit)
    val fontScale = context.resources.configuration.fontScale
    val card = design == "card"
    val slotted = isSlotted(design)
    val builtIn = isCurrentDesign(design)
    val dateLabel = todayLabel()
    val focus = view.focus()
    // Starts as the lessons after the focus so the ripple and hourglass subtitle can count them;
    // it is reassigned before the loop.
    var entries: List<WidgetLesson> = view.after(focus)
    val inProgress = focus != null && focus === view.current()
    val showLogo = style.showLogo
    // Precomputed logo for legacy designs; built-in designs rebuild theirs per instance once the
    // budget is known.
    val logo = when {
        !showLogo -> ""
        builtIn -> {
            val state = if (focus == null) {
                if (today.isNotEmpty()) "今天的课上完了" else ""
            } else {
                val day = focus.epochDay
                if (inProgress) ""
                else if (day > todayEpochDay()) dayPrefix((day - todayEpochDay()).toInt())
                else ""
            }
            joinParts(listOfNotNull(if (showDate) dateLabel else "TELVOTRA", state))
        }
        else -> when (design) {
            "card" -> if (showDate) "TELVOTRA · " + dateLabel else "TELVOTRA"
            "waterfall" -> if (showDate) dateLabel + "" else ""
            "ripple" -> if (showDate) dateLabel + "" else ""
            else -> if (showDate) dateLabel + "" else ""
        }
    }
    var title = "今天的课已经上完了"
    val subtitle: String
    val titleFilled: Boolean
    // Built-in designs leave the subtitle empty here and compute it per instance from the focus
    // and budget.
    if (builtIn) {
        if (focus == null) {
            if (today.isEmpty()) title = ""
        } else {
            title = focus.name
        }
        subtitle = ""
        titleFilled = false
    } else if (design == "ripple" || design == "hourglass") {
        if (focus == null) {
            subtitle = "今天没有排课"
            title = ""
        } else {
            val room = focus.room
            val left = entries.size
            title = focus.name
            val whenText = if (showTime) whenLabel(focus, view, inProgress) else null
            val roomText = if (showRoom && room.isNotEmpty()) compactRoom(room) else null
            val leftText = if (left > 0) "" + left + "" else null
            subtitle = joinParts(listOfNotNull(whenText, roomText, leftText))
        }
        titleFilled = true
    } else {
        if (focus != null) {
            val room = focus.room
            title = focus.name
            subtitle = joinParts(
                listOfNotNull(
                    if (showTime) whenLabel(focus, view, inProgress) else null,
                    if (showRoom && room.isNotEmpty()) compactRoom(room) else null,
                ),
            )
        } else if (today8.isNotEmpty()) {
            subtitle = "" + today8.size + ""
            title = "今天的课已经上完了"
        } else {
            subtitle = "今天没有排课"
            title = ""
        }
        titleFilled = false
    }
    // Built-in designs list from listFor. Slotted legacy designs list today's lessons up to the
    // cap. Ripple and waterfall keep the lessons after the focus.
    entries = if (builtIn) listFor(view) else if (slotted) today8 else entries
    val pending = widgetClickIntent(context)
    for (id in ids) {
        // 310×160 dp is the fallback medium box.
        val box = instanceSizeDp(context, manager, id, true)
            ?: Pair(310f, 160f)
        val widthDp = box.first
        val heightDp = box.second
        // Built-in designs space rows by ROW_GAP; legacy designs use their per-design line
        // spacing.
        val budget = computeBudget(
            widthDp,
            heightDp,
            style,
            mediumPaddingOf(design),
            fontScale,
            true,
            if (builtIn) ROW_GAP else legacyLineSpacingOf(design),
        )
        // The colored title chip only appears for a focus that is today and when the budget shows
        // a title.
        val chipLesson = if (focus != null && focus in today) focus else null
        val chip = builtIn && chipLesson != null && budget.titleLines > 0
        val listBudget = if (builtIn) listRows(budget, style) else budget.bodyLines
        val chipName = if (chip) chipLesson!!.name else ""
        var finalTitle = when {
            chip -> chipName
            builtIn && focus != null -> focus.name
            else -> title
        }
        val seal = isSeal(design)
        val lantern = isLantern(design) && inProgress
        // Seal always shows the focus glyph, replacing whatever title was chosen above.
        if (seal && focus != null) finalTitle = sealGlyph(focus.name)
        val focusToday = focus != null && focus in today
        // The built-in subtitle combines the time range, the first content line (when enabled) and
        // the room, but only when the budget has a subtitle line.
        var finalSubtitle = if (builtIn && focus != null) {
            val room = focus.room
            val content = focus.content
            if (budget.subtitleLines > 0) {
                val timeText = if (showTime) timeRange(focus) else null
                val contentText = if (showContent && content.isNotEmpty()) {
                    firstContentLine(content).takeIf { it.isNotEmpty() }
                } else {
                    null
                }
                joinParts(
                    listOfNotNull(
                        timeText,
                        contentText,
                        if (showRoom && room.isNotEmpty()) compactRoom(room) else null,
                    ),
                )
            } else {
                ""
            }
        } else {
            ""
        }
        // Without a focus, non-seal widgets show the progress line instead; seal clears the
        // subtitle here and may fill it below.
        if (!seal) {
            if (focus == null) {
                finalSubtitle = if (budget.subtitleLines > 0) progressLine(view) else ""
            }
        } else {
            finalSubtitle = ""
        }
        // The built-in logo combines the date or brand, the focus state and, for a focus today,
        // the progress tail, and only when a header line fits.
        val finalLogo = if (!builtIn) {
            logo
        } else if (showLogo && budget.headerLines > 0) {
            val state = if (focus == null) {
                if (today.isNotEmpty()) "今天的课上完了" else ""
            } else {
                val day = focus.epochDay
                if (inProgress) ""
                else if (day > todayEpochDay()) dayPrefix((day - todayEpochDay()).toInt())
                else ""
            }
            joinParts(
                listOfNotNull(
                    if (showDate) dateLabel else "TELVOTRA",
                    state,
                    if (focusToday) progressTail(view) else null,
                ),
            )
        } else {
            ""
        }
        // Seal shows a subtitle only with a focus and a subtitle line. Others need non-empty text,
        // built-in or legacy, plus a subtitle line.
        val subtitleShown = if (seal) {
            focus != null && budget.subtitleLines > 0
        } else {
            (if (builtIn) finalSubtitle else subtitle).isNotEmpty() && budget.subtitleLines > 0
        }
        // Seal's subtitle becomes the focus's full lesson text. Legacy designs, and built-in ones
        // with no subtitle shown, fall back to the precomputed subtitle or empty.
        if (seal && subtitleShown) {
            finalSubtitle = lessonText(focus!!, style)
        } else if (!builtIn || !subtitleShown) {
            finalSubtitle = if (subtitleShown) subtitle else ""
        }
        val density = context.resources.displayMetrics.density
        // Rows are only filled for built-in designs, so legacy designs bind an empty list.
        val rows = ArrayList<Row>(listBudget)
        if (builtIn) {
            for ((index, lesson) in entries.withIndex()) {
                // When a title shows and there is a focus, the first entry is skipped because it
                // is already displayed as the title.
                if (budget.titleLines > 0 && index == 0 && focus != null) continue
                if (rows.size >= listBudget) break
                // Detail rows do not count toward maxLessons, only toward the row budget.
                if (rows.count { it.role != RowRole.DETAIL } >= style.maxLessons) {
                    break
                }
                rows.add(Row(lessonText(lesson, style), RowRole.LESSON, index))
                if (showContent && lesson.content.isNotEmpty()) {
                    val line = firstContentLine(lesson.content)
                    if (line.isNotEmpty() && rows.size < listBudget) {
                        rows.add(Row("" + line, RowRole.DETAIL, 0))
                    }
                }
            }
        }
        // Plain-text lines for legacy designs, each lesson followed by its first content line when
        // enabled, with both capped at bodyLines.
        val freeLines = buildList {
            for (lesson in entries) {
                if (this.size >= budget.bodyLines) break
                val timeText = if (showTime) lesson.time else null
                add(
                    joinParts(
                        listOfNotNull(
                            timeText,
                            lesson.name,
                            if (showRoom && lesson.room.isNotEmpty()) compactRoom(lesson.room) else null,
                        ),
                    ),
                )
                if (!showContent || lesson.content.isEmpty()) continue
                if (this.size >= budget.bodyLines) break
                add("" + firstContentLine(lesson.content))
            }
        }
        // The non-slotted legacy layout shows all lines in one text view, separated by newlines.
        val detail = if (freeLines.isNotEmpty()) freeLines.joinToString("\n") else ""
        val views = RemoteViews(context.packageName, mediumLayoutOf(design))
        views.setOnClickPendingIntent(R.id.widget_root, pending)
        applyStyle(views, context, style, medium = true, card = card, filledTitle = titleFilled, inverted = lantern, widthDp = widthDp, heightDp = heightDp)
        views.setTextViewText(R.id.widget_logo, widgetText(context, if (builtIn) finalLogo else logo))
        val titleColor = if (chip && !seal && !lantern) chipLesson!!.color else 0
        views.setTextViewText(R.id.widget_title, highlightedTitle(context, finalTitle, titleColor, lantern, style))
        views.setTextViewText(R.id.widget_subtitle, widgetText(context, finalSubtitle, 600))
        // A chip title clears the accent background. A colored lesson gets padding around its
        // tinted text; an uncolored one falls back to accent text with no padding.
        if (chip && !seal && !lantern) {
            views.setInt(R.id.widget_title, "setBackgroundColor", 0)
            if (titleColor != 0) {
                val px = (CHIP_PAD * density).toInt()
                val py = (2 * density).toInt()
                views.setViewPadding(R.id.widget_title, px, py, px, py)
            } else {
                views.setTextColor(R.id.widget_title, style.accent)
                views.setViewPadding(R.id.widget_title, 0, 0, 0, 0)
            }
        } else if (builtIn) {
            views.setInt(R.id.widget_title, "setBackgroundColor", 0)
            views.setViewPadding(R.id.widget_title, 0, 0, 0, 0)
        }
        // Exactly one body mechanism is visible per design: row slots, line slots, or the
        // widget_today block with the slots hidden.
        if (builtIn) {
            bindRowSlots(views, context, style, rows, lantern)
            views.setTextViewText(R.id.widget_today, "")
            views.setViewVisibility(R.id.widget_today, View.GONE)
        } else if (slotted) {
            bindLineSlots(views, context, style, freeLines)
            views.setTextViewText(R.id.widget_today, "")
            views.setViewVisibility(R.id.widget_today, View.GONE)
        } else {
            views.setTextViewText(R.id.widget_today, widgetText(context, detail))
            views.setViewVisibility(R.id.widget_today, if (detail.isNotEmpty() && budget.bodyLines > 0) View.VISIBLE else View.GONE)
            hideLineSlots(views)
        }
        val shownLogo = if (builtIn) finalLogo else logo
        views.setViewVisibility(R.id.widget_logo, if (shownLogo.isNotEmpty() && budget.headerLines > 0) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_title, if (finalTitle.isNotEmpty() && budget.titleLines > 0) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_subtitle, if (finalSubtitle.isNotEmpty()) View.VISIBLE else View.GONE)
        val widthRounded = widthDp.roundToInt()
        val heightRounded = heightDp.roundToInt()
        Log.i(
            TAG,
            "MEDIUM render id=$id design=$design box=" + widthRounded + "" + heightRounded +
                " budget=$budget rows=${rows.size} chip='$chipName' title='$title'",
        )
        // Each instance is updated in its own try, so a failure on one is logged and the loop
        // continues.
        try {
            manager.updateAppWidget(id, WidgetBitmaps.buildBitmapViews(context, views, widthDp, heightDp))
            Log.i(TAG, "MEDIUM updateAppWidget(" + id + "")
        } catch (e: Throwable) {
            Log.e(TAG, "MEDIUM updateAppWidget($id) failed", e)
        }
    }
}

/**
 * Opens MainActivity in a new task, clearing any activities above an existing instance.
 */
fun widgetClickIntent(context: Context, route: String? = null): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The route is stored under the widgetRouteExtra key only when one is given.
        if (route != null) putExtra(widgetRouteExtra, route)
    }
    // The request code comes from the route's hash, so each route gets its own PendingIntent while
    // calls without a route share code 0; FLAG_UPDATE_CURRENT refreshes the extras of an existing
    // one.
    return PendingIntent.getActivity(context, route?.hashCode() ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
