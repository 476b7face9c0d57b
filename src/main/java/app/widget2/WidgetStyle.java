/*
 * Immutable bundle of everything the widget needs to draw a card: design name, colour ints, font
 * scale, visibility flags, lesson limit, per-course colours and glass settings. Most fields share
 * their names with the style keys that MainChannelHandler's updateWidget call stores, but
 * focusFill is not among those keys. All eighteen fields take part in equals and hashCode, so two
 * styles are equal only when every setting matches.
 */
package app.widget2;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** Visual settings of the widget. */
public final class WidgetStyle {
    public final String design;
    public final int bg;
    public final int accent;
    public final int text;
    public final int muted;
    public final int onAccent;
    /**
     * focusFill has no stored key of the same name in updateWidget, unlike the colours around it.
     */
    public final int focusFill;
    /**
     * A float, matching the value updateWidget stores under fontScale.
     */
    public final float fontScale;
    public final boolean showDate;
    public final boolean showRoom;
    public final boolean showTime;
    public final boolean showLogo;
    public final boolean showContent;
    /**
     * Holds whatever int is given; no bounds are applied here.
     */
    public final int maxLessons;
    /**
     * Course colours keyed by the lesson colour. Because it takes part in equals
     * and hashCode, styles are equal only when their maps hold equal entries.
     */
    public final Map<Integer, WidgetCourseColors> courseColors;
    public final boolean dark;
    public final boolean glass;
    /**
     * Together with design and courseColors, this is dereferenced directly by hashCode and equals,
     * so all three must be non-null.
     */
    public final String glassStyle;

    public WidgetStyle(
            String design, int bg, int accent, int text, int muted, int onAccent, int focusFill, 
            float fontScale, boolean showDate, boolean showRoom, boolean showTime, boolean showLogo, 
            boolean showContent, int maxLessons, Map<Integer, WidgetCourseColors> courseColors, boolean dark, boolean glass, String glassStyle
    ) {
        this.design = design;
        this.bg = bg;
        this.accent = accent;
        this.text = text;
        this.muted = muted;
        this.onAccent = onAccent;
        this.focusFill = focusFill;
        this.fontScale = fontScale;
        this.showDate = showDate;
        this.showRoom = showRoom;
        this.showTime = showTime;
        this.showLogo = showLogo;
        this.showContent = showContent;
        this.maxLessons = maxLessons;
        this.courseColors = courseColors;
        this.dark = dark;
        this.glass = glass;
        this.glassStyle = glassStyle;
    }

    public final String toString() {
        return "WidgetStyle(design=" + this.design + ", bg=" + this.bg + ", accent=" + this.accent + ", text=" + this.text + ", muted=" + this.muted + ", onAccent=" + this.onAccent + ", focusFill=" + this.focusFill + ", fontScale=" + this.fontScale + ", showDate=" + this.showDate + ", showRoom=" + this.showRoom + ", showTime=" + this.showTime + ", showLogo=" + this.showLogo + ", showContent=" + this.showContent + ", maxLessons=" + this.maxLessons + ", courseColors=" + this.courseColors + ", dark=" + this.dark + ", glass=" + this.glass + ", glassStyle=" + this.glassStyle + ")";
    }

    public final int hashCode() {
        // Folds all eighteen fields in declaration order with multiplier 31, the same fields that
        // equals compares.
        return this.glassStyle.hashCode() + ((Boolean.hashCode(this.glass) + ((Boolean.hashCode(this.dark) + ((this.courseColors.hashCode() + ((Integer.hashCode(this.maxLessons) + ((Boolean.hashCode(this.showContent) + ((Boolean.hashCode(this.showLogo) + ((Boolean.hashCode(this.showTime) + ((Boolean.hashCode(this.showRoom) + ((Boolean.hashCode(this.showDate) + ((Float.hashCode(this.fontScale) + ((Integer.hashCode(this.focusFill) + ((Integer.hashCode(this.onAccent) + ((Integer.hashCode(this.muted) + ((Integer.hashCode(this.text) + ((Integer.hashCode(this.accent) + ((Integer.hashCode(this.bg) + (this.design.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WidgetStyle)) {
            return false;
        }
        WidgetStyle widgetStyle = (WidgetStyle) obj;
        // design and glassStyle use String.equals, courseColors uses Intrinsics.areEqual, and
        // fontScale uses Float.compare, so a NaN scale matches itself.
        return this.design.equals(widgetStyle.design) && this.bg == widgetStyle.bg && this.accent == widgetStyle.accent && this.text == widgetStyle.text && this.muted == widgetStyle.muted && this.onAccent == widgetStyle.onAccent && this.focusFill == widgetStyle.focusFill && Float.compare(this.fontScale, widgetStyle.fontScale) == 0 && this.showDate == widgetStyle.showDate && this.showRoom == widgetStyle.showRoom && this.showTime == widgetStyle.showTime && this.showLogo == widgetStyle.showLogo && this.showContent == widgetStyle.showContent && this.maxLessons == widgetStyle.maxLessons && Intrinsics.areEqual(this.courseColors, widgetStyle.courseColors) && this.dark == widgetStyle.dark && this.glass == widgetStyle.glass && this.glassStyle.equals(widgetStyle.glassStyle);
    }
}
