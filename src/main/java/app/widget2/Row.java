/*
 * Immutable value holding a row's text, role and distance, with equality and hashing over all
 * three fields.
 */
package app.widget2;

import kotlin.jvm.internal.Intrinsics;

/** One line of text with its role and its distance from the focus. */
public final class Row {
    public final String text;
    public final RowRole role;
    public final int distance;

    public Row(String text, RowRole role, int distance) {
        this.text = text;
        this.role = role;
        this.distance = distance;
    }

    public final String toString() {
        return "Row(text=" + this.text + ", role=" + this.role + ", distance=" + this.distance + ")";
    }

    public final int hashCode() {
        // Folds text, role and distance in declaration order with multiplier 31. It calls
        // text.hashCode(), so hashing a row needs non-null text.
        return Integer.hashCode(this.distance) + ((this.role.hashCode() + (this.text.hashCode() * 31)) * 31);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Row)) {
            return false;
        }
        Row row = (Row) obj;
        // role is an enum, so it is compared by identity.
        return Intrinsics.areEqual(this.text, row.text) && this.role == row.role && this.distance == row.distance;
    }
}
