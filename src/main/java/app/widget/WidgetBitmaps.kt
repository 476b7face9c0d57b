/*
 * Draws widget backgrounds into bitmaps and flattens a RemoteViews tree into one image.
 * applyBackground reads the glass style preference, strips the root view's own background and
 * shows the bitmap from createBackgroundBitmap in the background image view.
 * createBackgroundBitmap draws either a plain rounded rectangle or a layered glass effect, using
 * blend, withAlpha and the shared noiseTexture cache. buildBitmapViews inflates the given
 * RemoteViews locally and draws it into a size-capped bitmap. It returns new RemoteViews that show
 * that bitmap, with spoken text from collectSpokenText and a click intent. getCornerInfo and
 * setAuthenticationNotRequired are standalone wrappers around platform calls.
 */
package app.widget

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.RoundedCorner
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView

import com.valnera.telvotra.R
import com.valnera.telvotra.WIDGET_PREFS
import com.valnera.telvotra.widgetClickIntent

import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Widget background drawing and RemoteViews rasterizing helpers. */
object WidgetBitmaps {
    /**
     * Pixel cap for buildBitmapViews: 400,000 × 4 = 1,600,000 pixels. Larger widgets are scaled
     * down to fit it.
     */
    private const val BITMAP_PIXEL_BUDGET = 400_000f * 4f

    /** Cached grain texture drawn over the glass background. */
    var noiseTexture: Bitmap? = null

    /**
     * The drawn bitmap alone gives the widget its shape and fill, because the root's own
     * background is cleared first.
     */
    fun applyBackground(
        views: RemoteViews,
        context: Context,
        backgroundColor: Int,
        widthDp: Float,
        heightDp: Float,
        glass: Boolean,
        softWhiteTheme: Boolean,
        accentColor: Int,
    ) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // Only the exact value "clear" changes the drawing later. Any other stored value, or a
        // missing one, renders as frosted.
        val glassStyle = prefs.getString("glassStyle", "frosted") ?: "frosted"
        // Resource id 0 removes any background drawable on the root, so it paints nothing under
        // the bitmap.
        views.setInt(R.id.widget_root, "setBackgroundResource", 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later, the tint is also cleared and outline clipping is turned off, so
            // the root adds no tint or clip of its own over the drawn image.
            views.setColorStateList(R.id.widget_root, "setBackgroundTintList", null)
            views.setBoolean(R.id.widget_root, "setClipToOutline", false)
        }
        views.setImageViewBitmap(
            R.id.widget_background,
            createBackgroundBitmap(
                context = context,
                backgroundColor = backgroundColor,
                cellWidthDp = widthDp,
                cellHeightDp = heightDp,
                glass = glass,
                softWhiteTheme = softWhiteTheme,
                accentColor = accentColor,
                styleMode = glassStyle,
            ),
        )
    }

    /**
     * Lays the content out at its full pixel size, so text and spacing match the live widget, then
     * draws it into a bitmap reduced to fit BITMAP_PIXEL_BUDGET. The returned RemoteViews holds
     * only that image, a content description and a click intent.
     */
    fun buildBitmapViews(context: Context, views: RemoteViews, widthDp: Float, heightDp: Float): RemoteViews {
        val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
        val rawWidth = (widthDp * density).roundToInt()
            .coerceAtLeast(1)
        val rawHeight = (heightDp * density).roundToInt()
            .coerceAtLeast(1)
        val rawPixels = rawWidth.toFloat() * rawHeight.toFloat()
        // The factor is a square root, so both sides shrink evenly and the area lands at the
        // budget. Example: 500×300 dp at density 3.5 gives 1750×1050 = 1,837,500 pixels, so the
        // scale is about 0.933 and the bitmap comes out about 1632×979.
        val scale = if (rawPixels > BITMAP_PIXEL_BUDGET) {
            sqrt(BITMAP_PIXEL_BUDGET / rawPixels)
        } else {
            1f
        }
        // toInt truncates, so the bitmap may be a pixel under the exact scaled size. coerceAtLeast
        // keeps each side at least 1.
        val width = (rawWidth * scale).toInt()
            .coerceAtLeast(1)
        val height = (rawHeight * scale).toInt()
            .coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .apply { setDensity(context.resources.displayMetrics.densityDpi) }
        // Inflates the RemoteViews into a real local view tree with no parent, which is needed to
        // measure, draw and read its text.
        val content = views.apply(context, null)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(rawWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(rawHeight, View.MeasureSpec.EXACTLY),
        )
        // Layout must follow measure at the same raw size, or draw has no valid bounds.
        content.layout(0, 0, rawWidth, rawHeight)
        Canvas(bitmap).run {
            // Maps the raw layout coordinates onto the smaller bitmap. Each axis uses its own
            // ratio, because truncation can make the two ratios differ slightly.
            scale(width.toFloat() / rawWidth, height.toFloat() / rawHeight)
            content.draw(this)
        }
        return RemoteViews(context.packageName, R.layout.telvotra_widget_bitmap).apply {
            setImageViewBitmap(R.id.widget_bitmap, bitmap)
            // An image carries no readable text. The visible text lines are therefore joined with
            // a full-width comma and set as the root's description for accessibility services.
            setContentDescription(
                R.id.widget_root,
                collectSpokenText(content).joinToString("，"),
            )
            setOnClickPendingIntent(R.id.widget_root, widgetClickIntent(context))
        }
    }

    /**
     * Returns null below API 31, or when the display reports no rounded corner at that position.
     * Otherwise the position becomes 0–3, running clockwise from top-left, and any other value
     * throws.
     */
    fun getCornerInfo(display: Display, cornerPosition: Int): CornerInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null
        }
        val corner = display.getRoundedCorner(cornerPosition) ?: return null
        val type = when (corner.position) {
            RoundedCorner.POSITION_TOP_LEFT -> 0

            RoundedCorner.POSITION_TOP_RIGHT -> 1

            RoundedCorner.POSITION_BOTTOM_RIGHT -> 2

            RoundedCorner.POSITION_BOTTOM_LEFT -> 3

            else -> throw IllegalArgumentException("Invalid position: ${corner.position}")
        }
        return CornerInfo(type, corner.radius, corner.center)
    }

    /** Returns [color] with its alpha replaced by [alpha] (0..1). */
    fun withAlpha(alpha: Float, color: Int): Int =
        Color.argb(
            (255 * alpha).roundToInt().coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )

    /**
     * Coordinates are drawn in dp after the canvas is scaled. Glass layers go in this order: body
     * fill, then top sheen, accent tint, grain and bottom shade clipped to the rounded shape, then
     * an unclipped border.
     */
    fun createBackgroundBitmap(
        context: Context,
        backgroundColor: Int,
        cellWidthDp: Float,
        cellHeightDp: Float,
        glass: Boolean,
        softWhiteTheme: Boolean,
        accentColor: Int,
        styleMode: String,
    ): Bitmap {
        val widthDp = cellWidthDp.coerceAtLeast(1f)
        val heightDp = cellHeightDp.coerceAtLeast(1f)
        val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
        val raw = widthDp * heightDp * density * density
        // A separate 240,000-pixel cap. Example: 300×150 dp at density 3 is 405,000 raw pixels, so
        // bitmapScale is about 0.770, the scale is about 2.309 and the bitmap is 693×346.
        val bitmapScale = if (raw > 240_000f) sqrt(240_000f / raw) else 1f
        val scale = bitmapScale * density
        val bitmap = Bitmap.createBitmap(
            (widthDp * scale).roundToInt()
                .coerceAtLeast(1),
            (heightDp * scale).roundToInt()
                .coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        ).apply { setDensity(context.resources.displayMetrics.densityDpi) }
        val canvas = Canvas(bitmap).apply { scale(bitmap.width / widthDp, bitmap.height / heightDp) }
        val rect = RectF(0f, 0f, widthDp, heightDp)
        // The corner radius is 22 dp, or half the shorter side if that is smaller. A widget 30 dp
        // tall gets a 15 dp radius, which makes a pill shape.
        val radius = minOf(
            22f,
            min(widthDp / 2f, heightDp / 2f),
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (!glass) {
            paint.color = backgroundColor
            canvas.drawRoundRect(rect, radius, radius, paint)
            return bitmap
        }
        val clearStyle = styleMode == "clear"
        val base = if (softWhiteTheme) 0xff1b2029.toInt() else 0xffe8e8e2.toInt()
        // Mixes 18% or 22% of the caller's colour into the theme base. The later fill alpha then
        // decides how see-through the body is, with the clear style far more transparent.
        val glassColor = blend(backgroundColor, base, if (softWhiteTheme) 0.18f else 0.22f)
        paint.color = withAlpha(
            if (!clearStyle) {
                if (softWhiteTheme) 0.9f else 0.92f
            } else {
                if (softWhiteTheme) 0.34f else 0.30f
            },
            glassColor,
        )
        canvas.drawRoundRect(rect, radius, radius, paint)
        val shape = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        // The save/clipPath pair keeps the rectangular gradient and grain fills inside the rounded
        // corners. The restore before the border stroke lets the outline draw unclipped.
        canvas.save()
        canvas.clipPath(shape)
        paint.style = Paint.Style.FILL
        // A white sheen that fades to transparent over the top 62% of the height.
        paint.shader = LinearGradient(
            0f,
            0f,
            0f,
            heightDp * 0.62f,
            intArrayOf(
                withAlpha(
                    if (softWhiteTheme) {
                        0.1f
                    } else if (!clearStyle) {
                        0.2f
                    } else {
                        0.12f
                    },
                    Color.WHITE,
                ),
                Color.TRANSPARENT,
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)
        // An accent tint rising from transparent at 55% of the height to full strength at the
        // bottom edge.
        paint.shader = LinearGradient(
            0f,
            heightDp * 0.55f,
            0f,
            heightDp,
            intArrayOf(
                Color.TRANSPARENT,
                withAlpha(
                    if (softWhiteTheme) 0.18f else 0.10f,
                    accentColor,
                ),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)
        // Built once and kept in the shared field, so later calls reuse the same texture.
        if (noiseTexture == null) {
            // Fixed seed so the grain looks the same on every render.
            val pixels = IntArray(96 * 96)
            val random = Random(1265590885L)
            for (i in pixels.indices) {
                // Adding two uniform values gives a triangle-shaped spread centred on 128. It
                // stays within 66..190, so the clamp never changes it.
                val value = (
                    (62.0 * (random.nextDouble() + random.nextDouble() - 1.0)).roundToInt() +
                        128
                    ).coerceIn(0, 255)
                pixels[i] = Color.argb(255, value, value, value)
            }
            noiseTexture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                .apply { setPixels(pixels, 0, 96, 0, 0, 96, 96); setDensity(DisplayMetrics.DENSITY_DEFAULT) }
        }
        paint.shader = BitmapShader(noiseTexture!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        // With a shader set, the paint alpha scales the texture, leaving the grain only faintly
        // visible.
        paint.alpha = (
            255f *
                (
                    if (!clearStyle) {
                        if (softWhiteTheme) 0.075f else 0.06f
                    } else {
                        if (softWhiteTheme) 0.05f else 0.04f
                    }
                    )
            )
            .roundToInt()
            .coerceIn(0, 255)
        canvas.drawRect(rect, paint)
        // The alpha must go back to 255 before the next gradient. Otherwise the bottom shade would
        // be drawn at grain opacity.
        paint.alpha = 255
        paint.shader = null
        // A darkening band across the bottom 22% of the height.
        paint.shader = LinearGradient(
            0f,
            heightDp * 0.78f,
            0f,
            heightDp,
            intArrayOf(
                Color.TRANSPARENT,
                withAlpha(if (softWhiteTheme) 0.2f else 0.075f, Color.BLACK),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)
        paint.shader = null
        canvas.restore()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.shader = LinearGradient(
            0f,
            0f,
            widthDp * 0.35f,
            heightDp,
            intArrayOf(
                withAlpha(
                    if (!clearStyle) {
                        if (softWhiteTheme) 0.5f else 0.78f
                    } else {
                        0.92f
                    },
                    Color.WHITE,
                ),
                withAlpha(
                    if (!clearStyle) {
                        if (softWhiteTheme) 0.06f else 0.08f
                    } else {
                        0.16f
                    },
                    Color.WHITE,
                ),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        // A stroke straddles its path, so a 0.5 dp inset with a matching radius keeps the 1 dp
        // border inside the bitmap.
        val borderRect = RectF(rect).apply { inset(0.5f, 0.5f) }
        canvas.drawRoundRect(
            borderRect,
            max(0f, radius - 0.5f),
            max(0f, radius - 0.5f),
            paint,
        )
        paint.shader = null
        // The clear style adds a thinner contrasting outline, white on the soft white theme and
        // black otherwise.
        if (clearStyle) {
            paint.color = withAlpha(
                0.1f,
                if (softWhiteTheme) {
                    Color.WHITE
                } else {
                    Color.BLACK
                },
            )
            paint.strokeWidth = 0.8f
            canvas.drawRoundRect(
                borderRect,
                max(0f, radius - 0.5f),
                max(0f, radius - 0.5f),
                paint,
            )
        }
        return bitmap
    }

    /**
     * Mixes each channel linearly. Example: foreground red 100, background red 200 and fraction
     * 0.2 give 20 + 160 = 180. The result is always opaque.
     */
    private fun blend(
        foreground: Int,
        background: Int,
        foregroundFraction: Float,
    ): Int {
        val keep = 1f - foregroundFraction
        return Color.rgb(
            (
                Color.red(foreground) *
                    foregroundFraction +
                    Color.red(background) * keep
                ).roundToInt(),
            (
                Color.green(foreground) *
                    foregroundFraction +
                    Color.green(background) * keep
                ).roundToInt(),
            (
                Color.blue(foreground) *
                    foregroundFraction +
                    Color.blue(background) * keep
                ).roundToInt(),
        )
    }

    fun setAuthenticationNotRequired(builder: Notification.Action.Builder) {
        builder.setAuthenticationRequired(false)
    }

    /** Collects the non-blank visible text lines of [view] and its children. */
    fun collectSpokenText(view: View): List<String> {
        // Both INVISIBLE and GONE views are skipped, and so is every child of a hidden group.
        if (view.visibility != View.VISIBLE) {
            return emptyList()
        }
        // TextView is tested before ViewGroup, so a text view's text is used and its content
        // description is ignored.
        if (view is TextView) {
            return view.text.toString().lines().filter { !it.isBlank() }
        }
        if (view is ViewGroup) {
            val parts = ArrayList<String>()
            for (index in 0 until view.childCount) {
                parts.addAll(collectSpokenText(view.getChildAt(index)))
            }
            return parts
        }
        // A view that is neither text nor a group contributes its content description, split into
        // lines with blanks dropped.
        val description = view.contentDescription?.toString()
        val lines = if (description != null) description.lines() else emptyList()
        return lines.filter { !it.isBlank() }
    }
}
