/*
 * Immutable set of four int colour values for one course, compared and hashed field by field.
 */
package app.widget2;

/** Colors for a course: fill, ink, accent and title ink. */
public final class WidgetCourseColors {
    public final int fill;
    public final int ink;
    public final int accent;
    public final int titleInk;

    public WidgetCourseColors(int fill, int ink, int accent, int titleInk) {
        this.fill = fill;
        this.ink = ink;
        this.accent = accent;
        this.titleInk = titleInk;
    }

    public final String toString() {
        return "WidgetCourseColors(fill=" + this.fill + ", ink=" + this.ink + ", accent=" + this.accent + ", titleInk=" + this.titleInk + ")";
    }

    public final int hashCode() {
        // Folds fill, ink, accent and titleInk in that order with multiplier 31, so swapping two
        // colours usually changes the hash.
        return Integer.hashCode(this.titleInk) + ((Integer.hashCode(this.accent) + ((Integer.hashCode(this.ink) + (Integer.hashCode(this.fill) * 31)) * 31)) * 31);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WidgetCourseColors)) {
            return false;
        }
        WidgetCourseColors widgetCourseColors = (WidgetCourseColors) obj;
        // Two instances are equal only when all four ints match exactly.
        return this.fill == widgetCourseColors.fill && this.ink == widgetCourseColors.ink && this.accent == widgetCourseColors.accent && this.titleInk == widgetCourseColors.titleInk;
    }
}
