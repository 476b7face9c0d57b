/*
 * Turns the stored exam list into a one-month calendar and draws it as a bitmap on each exam
 * calendar widget instance. refreshExamCalendar reads the "exams" preference string and parses it.
 * It passes the result, with today's epoch day, to examMonthOf, which picks the month holding
 * today, each day's earliest exam colour and the next-exam line. drawExamMonth then paints a
 * header, a weekday row, a day grid and a footer onto a background bitmap sized in dp. The same
 * ExamMonth's description becomes each instance's content description.
 */
package com.valnera.telvotra

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.widget.RemoteViews
import app.widget.WidgetBitmaps
import app.widget2.WidgetStyle
import telvotra.widget.Lesson as WidgetLesson
import java.time.LocalDate
import java.time.YearMonth

/**
 * Initials run Monday to Sunday, matching the column offset dayOfWeek.value - 1 used in
 * drawExamMonth.
 */
private val WEEKDAY_INITIALS = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * drawExamMonth compares month.next with this constant to choose the muted colour, so the footer
 * text and that check depend on the same value.
 */
private const val NO_EXAM_AHEAD = "近期没有考试"

/**
 * Margin in dp on every side: left and top in the grid, the right through innerWidth, and the
 * bottom above the footer.
 */
private const val EXAM_PADDING = 12f

/** What the exam calendar shows for the month holding today. */
internal class ExamMonth(
    val first: LocalDate,
    val today: Int,
    // Day of month to the colour of that day's earliest exam.
    val examColors: Map<Int, Int>,
    val header: String,
    val next: String,
    val description: String,
)

// Today's epoch day is a parameter so the month and the days left can be checked on any date.
internal fun examMonthOf(exams: List<WidgetLesson>, today: Long): ExamMonth {
    val date = LocalDate.ofEpochDay(today)
    val month = YearMonth.from(date)
    /**
     * Sorting by day and then by start minutes makes the first exam met for a day its earliest,
     * which putIfAbsent keeps. It also lets firstOrNull below find the soonest upcoming exam.
     */
    val sorted = exams.sortedWith(compareBy<WidgetLesson>({ it.epochDay }, { minutesOf(it) }))
    val examColors = LinkedHashMap<Int, Int>()
    for (exam in sorted) {
        val day = LocalDate.ofEpochDay(exam.epochDay)
        // Only exams in today's month get a dot. An exam in the next month is left out here but
        // can still be the next exam.
        if (YearMonth.from(day) == month) examColors.putIfAbsent(day.dayOfMonth, exam.color)
    }
    /**
     * Only epoch days are compared, so an exam today counts as ahead even after its time has
     * passed.
     */
    val ahead = sorted.firstOrNull { it.epochDay >= today }
    val next = if (ahead == null) {
        NO_EXAM_AHEAD
    } else {
        val day = LocalDate.ofEpochDay(ahead.epochDay)
        // For example, today 20000 and an exam on day 20003 give left 3, shown as "3 天后"; the same
        // day gives "今天".
        val left = ahead.epochDay - today
        joinParts(
            listOf(
                "${day.monthValue}月${day.dayOfMonth}日",
                ahead.time,
                ahead.name,
                ahead.room,
                if (left == 0L) "今天" else "$left 天后",
            ),
        )
    }
    val header = "${date.year}年${date.monthValue}月"
    /**
     * Exams on the 5th and 12th give "本月考试 5日、12日". With none the string is empty and the filter
     * below drops it.
     */
    val days = if (examColors.isEmpty()) "" else "本月考试 " + examColors.keys.joinToString("、") { "${it}日" }
    val description = listOf(header, days, next).filter { it.isNotEmpty() }.joinToString("，")
    return ExamMonth(month.atDay(1), date.dayOfMonth, examColors, header, next, description)
}

fun refreshExamCalendar(context: Context, manager: AppWidgetManager, ids: IntArray) {
    if (ids.isEmpty()) {
        Log.i(TAG, "EXAM skip: no instances")
        return
    }
    // Both a missing preference and a null value become the empty string before parsing.
    val raw = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        .getString("exams", "") ?: ""
    val month = examMonthOf(parseSchedule(raw), todayEpochDay())
    val style = readStyle(context)
    // One click intent is built and shared by every instance.
    val intent = widgetClickIntent(context, widgetRouteExams)
    Log.i(TAG, "EXAM render ids=${ids.toList()} '${month.description}'")
    for (id in ids) {
        try {
            // 250 x 180 dp is used when no size can be found for the instance.
            val box = instanceSizeDp(context, manager, id, true) ?: Pair(250f, 180f)
            val views = RemoteViews(context.packageName, R.layout.telvotra_widget_bitmap)
            views.setImageViewBitmap(R.id.widget_bitmap, drawExamMonth(context, month, style, box.first, box.second))
            views.setContentDescription(R.id.widget_root, month.description)
            views.setOnClickPendingIntent(R.id.widget_root, intent)
            manager.updateAppWidget(id, views)
        } catch (e: Throwable) {
            Log.e(TAG, "EXAM updateAppWidget($id) failed", e)
        }
    }
}

// Header, weekday initials, a Monday-first grid of day numbers and the next exam line, in dp.
private fun drawExamMonth(context: Context, month: ExamMonth, style: WidgetStyle, widthDp: Float, heightDp: Float): Bitmap {
    val bitmap = WidgetBitmaps.createBackgroundBitmap(
        context, style.bg, widthDp, heightDp, style.glass, style.dark, style.accent, style.glassStyle,
    )
    // Maps dp onto bitmap pixels, so every coordinate below is in dp; a 250 dp width on a 750 px
    // bitmap gives a factor of 3.
    val canvas = Canvas(bitmap).apply { scale(bitmap.width / widthDp, bitmap.height / heightDp) }
    // The style's own scale is multiplied by the system font scale.
    val scale = style.fontScale * context.resources.configuration.fontScale
    val base = runtimeTypeface(context) ?: Typeface.DEFAULT
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(base, Typeface.BOLD) }
    val innerWidth = widthDp - EXAM_PADDING * 2f
    // Draws text centred vertically in a band from top with the given height.
    fun text(value: CharSequence, x: Float, top: Float, height: Float) {
        // Puts the baseline so that the midpoint between ascent and descent falls on the band's
        // centre.
        canvas.drawText(value, 0, value.length, x, top + height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }
    val headerHeight = 20f * scale
    val weekdayHeight = 16f * scale
    val footerHeight = 20f * scale
    var top = EXAM_PADDING
    paint.textAlign = Paint.Align.LEFT
    paint.color = style.text
    paint.textSize = 14f * scale
    text(month.header, EXAM_PADDING, top, headerHeight)
    top += headerHeight
    val cellWidth = innerWidth / 7f
    paint.textAlign = Paint.Align.CENTER
    paint.color = style.muted
    paint.textSize = 10.5f * scale
    for ((col, initial) in WEEKDAY_INITIALS.withIndex()) {
        text(initial, EXAM_PADDING + cellWidth * (col + 0.5f), top, weekdayHeight)
    }
    top += weekdayHeight
    // Monday gives 0 and Sunday 6 empty cells before the 1st.
    val offset = month.first.dayOfWeek.value - 1
    val length = month.first.lengthOfMonth()
    // Rounds up to whole weeks: a 31-day month starting on Sunday gives (6 + 31 + 6) / 7 = 6 rows.
    val rows = (offset + length + 6) / 7
    // Rows share the height left between the weekday row and the footer; the value never goes
    // below 1 dp.
    val cellHeight = ((heightDp - EXAM_PADDING - top - footerHeight) / rows).coerceAtLeast(1f)
    // Half the smaller cell side, less 1 dp, so neighbouring dots do not touch.
    val radius = (minOf(cellWidth, cellHeight) / 2f - 1f).coerceAtLeast(0f)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    // The number size follows the dot radius, capped at 13 scaled units, so it fits inside the
    // dot.
    paint.textSize = minOf(radius * 1.1f, 13f * scale).coerceAtLeast(1f)
    for (day in 1..length) {
        val index = offset + day - 1
        // index % 7 gives the column and index / 7 the row; offset 2 and day 10 give index 11,
        // which is column 4, row 1.
        val cx = EXAM_PADDING + cellWidth * (index % 7 + 0.5f)
        val cellTop = top + cellHeight * (index / 7)
        val cy = cellTop + cellHeight / 2f
        val examColor = month.examColors[day]
        if (examColor != null) {
            fill.style = Paint.Style.FILL
            fill.color = examInk(examColor, style)
            canvas.drawCircle(cx, cy, radius, fill)
        }
        if (day == month.today) {
            fill.style = Paint.Style.STROKE
            fill.strokeWidth = 1.5f
            fill.color = style.accent
            // Inset by half the 1.5 dp stroke so the ring stays within the dot's radius.
            canvas.drawCircle(cx, cy, (radius - 0.75f).coerceAtLeast(0f), fill)
        }
        paint.color = when {
            // Text on an exam dot takes the background colour in dark style and white otherwise.
            examColor != null -> if (style.dark) style.bg else Color.WHITE
            day == month.today -> style.accent
            else -> style.text
        }
        text(day.toString(), cx, cellTop, cellHeight)
    }
    paint.textAlign = Paint.Align.LEFT
    paint.color = if (month.next == NO_EXAM_AHEAD) style.muted else style.text
    paint.textSize = 11.5f * scale
    // Cuts the next-exam line with an ellipsis to the width inside the padding.
    val footer = TextUtils.ellipsize(month.next, paint, innerWidth, TextUtils.TruncateAt.END)
    text(footer, EXAM_PADDING, heightDp - EXAM_PADDING - footerHeight, footerHeight)
    return bitmap
}
