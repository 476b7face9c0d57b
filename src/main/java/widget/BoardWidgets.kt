/*
 * Builds and draws the timetable board widgets, with a column per day, a row per period and each
 * lesson as a coloured block. update reads the style and builds one BoardFrame for all instances,
 * then renders a bitmap for each instance at that instance's size. frame reads the periods and the
 * week number from the widget preferences, keeps the lessons of the shown days and maps each
 * lesson to period rows and a past, running, upcoming or normal state. paintOf turns that state
 * into colours. draw lays out the header, day labels, period axis and cells in dp.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.widget.RemoteViews
import app.widget.WidgetBitmaps
import app.widget2.WidgetCourseColors as CourseColorSet
import app.widget2.WidgetStyle
import com.valnera.telvotra.R
import com.valnera.telvotra.TAG
import com.valnera.telvotra.WIDGET_PREFS
import com.valnera.telvotra.courseColors
import com.valnera.telvotra.endMinutesOf
import com.valnera.telvotra.instanceSizeDp
import com.valnera.telvotra.joinParts
import com.valnera.telvotra.minutesOf
import com.valnera.telvotra.muted
import com.valnera.telvotra.nowMinutesOfDay
import com.valnera.telvotra.readSchedule
import com.valnera.telvotra.readStyle
import com.valnera.telvotra.todayEpochDay
import com.valnera.telvotra.toMinutesOfDay
import com.valnera.telvotra.todayLabel
import com.valnera.telvotra.widgetClickIntent
import telvotra.widget.BoardCell
import telvotra.widget.BoardFrame
import telvotra.widget.CellPaint
import telvotra.widget.CellState
import telvotra.widget.Lesson as WidgetLesson
import java.time.LocalDate

/**
 * Indexed by dayOfWeek.value - 1, Monday first.
 */
private val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/**
 * Outer margin in dp used throughout draw.
 */
private const val PAD = 10f

/** The week, three-day and large board widgets: a grid of days by periods, drawn as one bitmap. */
object BoardWidgets {
    fun update(context: Context, manager: AppWidgetManager, ids: IntArray, large: Boolean, threeDay: Boolean) {
        if (ids.isEmpty()) {
            Log.i(TAG, "BOARD skip: no instances large=$large threeDay=$threeDay")
            return
        }
        val style = readStyle(context)
        // The frame depends only on the date, the time and the stored data, so it is built once;
        // only the size differs per instance.
        val frame = frame(context, large, threeDay, todayEpochDay(), nowMinutesOfDay())
        for (id in ids) {
            try {
                // The three-day board may be shorter than a medium widget, so it is checked
                // against the small widget's bounds.
                val box = instanceSizeDp(context, manager, id, !threeDay) ?: when {
                    // Fallback sizes in dp when no instance size is found.
                    large -> Pair(320f, 250f)
                    threeDay -> Pair(250f, 110f)
                    else -> Pair(250f, 180f)
                }
                manager.updateAppWidget(id, render(context, frame, style, large, box.first, box.second))
                Log.i(TAG, "BOARD updateAppWidget($id) ok cells=${frame.cells.size}")
            } catch (e: Throwable) {
                Log.e(TAG, "BOARD updateAppWidget($id) failed", e)
            }
        }
    }

    /**
     * The board for [today] (epoch day) at [nowMinutes] past midnight. Rows are the stored
     * periods; without them, the highest period number of the shown lessons sets the row count.
     */
    fun frame(context: Context, large: Boolean, threeDay: Boolean, today: Long, nowMinutes: Int): BoardFrame {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // Each line "start|end" becomes one period, numbered by position; for example
        // "08:00|08:45" on the first line is period 1. Lines with fewer than two fields are
        // dropped.
        val periods = (prefs.getString("periods", "") ?: "").split('\n').map { it.split('|') }
            .filter { it.size >= 2 }.map { it[0].trim() to it[1].trim() }
        // A week of 0 or no stored value makes the header fall back to todayLabel.
        val week = prefs.getInt("week", 0)
        // The week board starts on Monday: a Wednesday (value 3) on epoch day 100 gives first =
        // 98. The three-day board starts today.
        val first = if (threeDay) today else today - LocalDate.ofEpochDay(today).dayOfWeek.value + 1
        val days = if (threeDay) 3 else 7
        val lessons = readSchedule(context).filter { it.epochDay >= first && it.epochDay < first + days }
            .sortedWith(compareBy<WidgetLesson>({ it.epochDay }, { minutesOf(it) }))
        // The soonest lesson today that starts strictly after now; the list is already sorted.
        val next = lessons.firstOrNull { it.epochDay == today && minutesOf(it) > nowMinutes }
        val cells = ArrayList<BoardCell>()
        for (lesson in lessons) {
            // A lesson that maps to no period rows gets no cell.
            val rows = rowsOf(lesson, periods) ?: continue
            // A lesson without an end time counts as ended once it has started.
            val end = endMinutesOf(lesson).takeIf { it >= 0 } ?: minutesOf(lesson)
            val state = when {
                // PAST is checked first. RUNNING needs start <= now while next needs start > now,
                // so only a lesson that has not started can be UPCOMING. It is matched by identity
                // against that single lesson.
                lesson.epochDay < today || (lesson.epochDay == today && end <= nowMinutes) -> CellState.PAST
                lesson.epochDay == today && minutesOf(lesson) <= nowMinutes -> CellState.RUNNING
                lesson === next -> CellState.UPCOMING
                else -> CellState.NORMAL
            }
            // The offset from the first shown day, from 0 to days - 1.
            val column = (lesson.epochDay - first).toInt()
            cells += BoardCell(column, rows.first, rows.last, lesson.name, lesson.room, lesson.time, lesson.endTime, lesson.teacher, lesson.color, state)
        }
        // Covers both the stored periods and any lesson rows beyond them; 8 periods plus a lesson
        // ending in period 10 give 10 rows.
        val rowCount = maxOf(periods.size, cells.maxOfOrNull { it.rowEnd } ?: 0)
        val axis = (1..rowCount).map { n ->
            if (large && n <= periods.size) "$n\n" + periods[n - 1].first else "$n"
        }
        return BoardFrame(
            if (week > 0) "第 $week 周" else todayLabel(),
            (0 until days).map { WEEKDAYS[LocalDate.ofEpochDay(first + it).dayOfWeek.value - 1] },
            (today - first).toInt(),
            axis,
            cells,
            if (cells.isNotEmpty()) "" else if (threeDay) "这三天没有课" else "本周没有课",
            threeDay,
        )
    }

    /** Past cells are faded; running and upcoming ones are edged in the accent. */
    fun paintOf(cell: BoardCell, style: WidgetStyle): CellPaint {
        // A colour of 0 means the lesson has no course colour, so the style's focus fill and text
        // colours are used.
        val colors = if (cell.color != 0) {
            courseColors(cell.color, style)
        } else {
            CourseColorSet(style.focusFill, style.text, style.accent, style.text)
        }
        return when (cell.state) {
            CellState.PAST -> CellPaint(muted(colors.fill), muted(colors.ink), null, 0f)
            CellState.RUNNING -> CellPaint(colors.fill, colors.ink, style.accent, 2f)
            CellState.UPCOMING -> CellPaint(colors.fill, colors.ink, style.accent, 1f)
            else -> CellPaint(colors.fill, colors.ink, null, 0f)
        }
    }

    // A lesson's own periods, else the periods its start..end overlaps; null when none.
    private fun rowsOf(lesson: WidgetLesson, periods: List<Pair<String, String>>): IntRange? {
        // Stored periods win. An endPeriod below startPeriod is raised to it, so 3 and 0 give
        // 3..3.
        if (lesson.startPeriod > 0) return lesson.startPeriod..maxOf(lesson.endPeriod, lesson.startPeriod)
        val start = minutesOf(lesson)
        // A missing end, or one not after the start, makes the lesson last one minute.
        val end = endMinutesOf(lesson).takeIf { it > start } ?: (start + 1)
        // A period overlaps when it starts before the lesson ends and ends after it starts.
        // Unparsable times become -1, so an unparsable period end never overlaps a lesson starting
        // at minute 0 or later.
        val hit = periods.indices.filter {
            (toMinutesOfDay(periods[it].first) ?: -1) < end && (toMinutesOfDay(periods[it].second) ?: -1) > start
        }
        // Indices are 0-based and rows 1-based: hits at indices 2 and 3 give rows 3..4.
        return if (hit.isEmpty()) null else (hit.first() + 1)..(hit.last() + 1)
    }

    private fun render(
        context: Context,
        frame: BoardFrame,
        style: WidgetStyle,
        large: Boolean,
        widthDp: Float,
        heightDp: Float,
    ): RemoteViews {
        val bitmap = WidgetBitmaps.createBackgroundBitmap(
            context, style.bg, widthDp, heightDp, style.glass, style.dark, style.accent, style.glassStyle,
        )
        val canvas = Canvas(bitmap).apply { scale(bitmap.width / widthDp, bitmap.height / heightDp) }
        draw(canvas, frame, style, large, widthDp, heightDp)
        val cells = frame.cells.filterIsInstance<BoardCell>()
        // The spoken description lists each cell's time, text and detail, or the frame's empty
        // text when there are no cells.
        val spoken = if (cells.isEmpty()) {
            frame.emptyText
        } else {
            cells.joinToString("，") { joinParts(listOf(it.time, it.text, it.detail)) }
        }
        return RemoteViews(context.packageName, R.layout.telvotra_widget_bitmap).apply {
            setImageViewBitmap(R.id.widget_bitmap, bitmap)
            setContentDescription(R.id.widget_root, spoken)
            setOnClickPendingIntent(R.id.widget_root, widgetClickIntent(context))
        }
    }

    // Coordinates are in dp: header, then the day labels, then the grid beside the period axis.
    private fun draw(canvas: Canvas, frame: BoardFrame, style: WidgetStyle, large: Boolean, w: Float, h: Float) {
        val scale = style.fontScale
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.text
            textSize = 12f * scale
            isFakeBoldText = true
        }
        // The baseline sits one text size below the top margin.
        canvas.drawText(frame.header, PAD, PAD + text.textSize, text)
        val labels = frame.columnLabels.map { it.toString() }
        val axis = (frame.axisLabels as List<*>).map { it.toString() }
        val labelH = 14f * scale
        // Leaves room for the header above and the day-label row, whose baselines sit just above
        // gridTop.
        val gridTop = PAD + 18f * scale + labelH
        // The large board's axis is wider to hold the two-line period labels.
        val gridLeft = PAD + if (large) 30f else 16f
        // For example, w = 250, PAD = 10 and gridLeft = 26 give (250 - 10 - 26) / 7, about 30.6 dp
        // per day.
        val colW = (w - PAD - gridLeft) / labels.size
        val gridH = h - PAD - gridTop
        // The divisor is at least 1, so with no rows one row spans the whole grid.
        val rowH = gridH / axis.size.coerceAtLeast(1)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        fill.color = WidgetBitmaps.withAlpha(0.1f, style.accent)
        val todayLeft = gridLeft + frame.todayColumn * colW
        // Today's highlight spans its day label and the full grid height of its column.
        canvas.drawRoundRect(RectF(todayLeft, gridTop - labelH, todayLeft + colW, gridTop + gridH), 6f, 6f, fill)
        val small = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9.5f * scale
            textAlign = Paint.Align.CENTER
        }
        for ((index, label) in labels.withIndex()) {
            small.color = if (index == frame.todayColumn) style.accent else style.muted
            small.isFakeBoldText = index == frame.todayColumn
            canvas.drawText(label, gridLeft + (index + 0.5f) * colW, gridTop - 4f, small)
        }
        small.color = style.muted
        small.isFakeBoldText = false
        for ((index, label) in axis.withIndex()) {
            val lines = label.split('\n')
            // Centres the lines on the row: a two-line label puts its first baseline on the row
            // centre, and a single line moves down by half a text size.
            var y = gridTop + (index + 0.5f) * rowH - (lines.size - 2) * small.textSize / 2f
            for (line in lines) {
                // With centre alignment, the labels sit midway between the outer margin and the
                // grid's left edge.
                canvas.drawText(line, (PAD + gridLeft) / 2f, y, small)
                y += small.textSize
            }
        }
        if (frame.emptyText.isNotEmpty()) {
            text.color = style.muted
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(frame.emptyText, gridLeft + colW * labels.size / 2f, gridTop + gridH / 2f, text)
        }
        val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.style = Paint.Style.STROKE }
        val name = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10f * scale
            isFakeBoldText = true
        }
        val detail = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8.5f * scale }
        for (cell in frame.cells.filterIsInstance<BoardCell>()) {
            val paint = paintOf(cell, style)
            // Each block is inset 1 dp on every side. Because rowStart is 1-based, row 1 begins at
            // gridTop.
            val rect = RectF(
                gridLeft + cell.column * colW + 1f,
                gridTop + (cell.rowStart - 1) * rowH + 1f,
                gridLeft + (cell.column + 1) * colW - 1f,
                gridTop + cell.rowEnd * rowH - 1f,
            )
            fill.color = paint.fill
            canvas.drawRoundRect(rect, 4f, 4f, fill)
            if (paint.edge != null) {
                edge.color = paint.edge
                edge.strokeWidth = paint.edgeWidth
                canvas.drawRoundRect(rect, 4f, 4f, edge)
            }
            // The clip trims text that overflows the block, and restore also undoes the
            // translation before the next cell.
            canvas.save()
            canvas.clipRect(rect)
            canvas.translate(rect.left + 2f, rect.top + 2f)
            name.color = paint.ink
            // The layout width is kept at least 1 so a very narrow block still gets a positive
            // width.
            val width = (rect.width() - 4f).toInt().coerceAtLeast(1)
            val nameLayout = StaticLayout.Builder.obtain(cell.text, 0, cell.text.length, name, width).build()
            nameLayout.draw(canvas)
            if (large) {
                // Shows start–end when an end time exists, otherwise only the start.
                val time = if (cell.endTime.isEmpty()) cell.time else cell.time + "–" + cell.endTime
                val lines = listOf(cell.detail, time).filter { it.isNotEmpty() }.joinToString("\n")
                detail.color = paint.ink
                // Moves the details below the wrapped name, however many lines it took.
                canvas.translate(0f, nameLayout.height.toFloat())
                StaticLayout.Builder.obtain(lines, 0, lines.length, detail, width).build().draw(canvas)
            }
            canvas.restore()
        }
    }
}
