/*
 * Immutable value that describes how one row is drawn: alpha, indent, size, gap and an accent
 * flag, compared and hashed field by field.
 */
package app.widget2;

public final class RowStyle {

    public final float alpha;

    public final float indent;

    public final float size;

    public final float gap;

    public final boolean accent;

    public RowStyle(float alpha, float indent, float size, float gap, boolean accent) {
        this.alpha = alpha;
        this.indent = indent;
        this.size = size;
        this.gap = gap;
        this.accent = accent;
    }

    public final String toString() {
        return "RowStyle(alpha=" + this.alpha + ", indent=" + this.indent + ", size=" + this.size + ", gap=" + this.gap + ", accent=" + this.accent + ")";
    }

    public final int hashCode() {
        // Folds the five fields in declaration order with multiplier 31, the same fields that
        // equals compares.
        return Boolean.hashCode(this.accent) + ((Float.hashCode(this.gap) + ((Float.hashCode(this.size) + ((Float.hashCode(this.indent) + (Float.hashCode(this.alpha) * 31)) * 31)) * 31)) * 31);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RowStyle)) {
            return false;
        }
        RowStyle that = (RowStyle) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. That matches
        // Float.hashCode, so equal styles always hash alike.
        return Float.compare(this.alpha, that.alpha) == 0 && Float.compare(this.indent, that.indent) == 0 && Float.compare(this.size, that.size) == 0 && Float.compare(this.gap, that.gap) == 0 && this.accent == that.accent;
    }
}
