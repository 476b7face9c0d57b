/*
 * Immutable value that groups four line counts, compared and hashed field by field; nothing here
 * checks that the counts are non-negative.
 */
package app.widget2;

/** Line counts for a widget's header, title, subtitle and body. */
public final class WidgetBudget {
    public final int headerLines;
    public final int titleLines;
    public final int subtitleLines;
    public final int bodyLines;

    public WidgetBudget(int headerLines, int titleLines, int subtitleLines, int bodyLines) {
        this.headerLines = headerLines;
        this.titleLines = titleLines;
        this.subtitleLines = subtitleLines;
        this.bodyLines = bodyLines;
    }

    public final String toString() {
        return "WidgetBudget(headerLines=" + this.headerLines + ", titleLines=" + this.titleLines + ", subtitleLines=" + this.subtitleLines + ", bodyLines=" + this.bodyLines + ")";
    }

    public final int hashCode() {
        // Folds headerLines, titleLines, subtitleLines and bodyLines with multiplier 31. For
        // counts 1, 1, 1, 2 it gives ((1*31+1)*31+1)*31+2 = 30785.
        return Integer.hashCode(this.bodyLines) + ((Integer.hashCode(this.subtitleLines) + ((Integer.hashCode(this.titleLines) + (Integer.hashCode(this.headerLines) * 31)) * 31)) * 31);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WidgetBudget)) {
            return false;
        }
        WidgetBudget widgetBudget = (WidgetBudget) obj;
        // All four counts must match for two budgets to be equal.
        return this.headerLines == widgetBudget.headerLines && this.titleLines == widgetBudget.titleLines && this.subtitleLines == widgetBudget.subtitleLines && this.bodyLines == widgetBudget.bodyLines;
    }
}
