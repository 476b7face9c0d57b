/*
 * Immutable value holding everything needed to draw one board: a header, the column labels with
 * the index of today's column, axis labels, the list of BoardCell entries, the text shown when
 * there is nothing to draw, and a three-day flag. Equality, hashing and toString work field by
 * field, so two frames built from equal inputs compare equal.
 */
package telvotra.widget;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class BoardFrame {
  public final String header;
  public final List columnLabels;
  public final int todayColumn;
  public final Object axisLabels;
  public final ArrayList cells;
  public final String emptyText;
  public final boolean threeDay;

  public BoardFrame(
      String header,
      List columnLabels,
      int todayColumn,
      List axisLabels,
      ArrayList cells,
      String emptyText,
      boolean threeDay) {
    this.header = header;
    this.columnLabels = columnLabels;
    this.todayColumn = todayColumn;
    // axisLabels arrives as a List but is stored as Object; equality and hashing still delegate to
    // the list's own equals and hashCode.
    this.axisLabels = axisLabels;
    this.cells = cells;
    this.emptyText = emptyText;
    this.threeDay = threeDay;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BoardFrame)) {
      return false;
    }
    BoardFrame frame = (BoardFrame) o;
    return Intrinsics.areEqual(this.header, frame.header)
        && Intrinsics.areEqual(this.columnLabels, frame.columnLabels)
        && this.todayColumn == frame.todayColumn
        && Intrinsics.areEqual(this.axisLabels, frame.axisLabels)
        && Intrinsics.areEqual(this.cells, frame.cells)
        && Intrinsics.areEqual(this.emptyText, frame.emptyText)
        && this.threeDay == frame.threeDay;
  }

  @Override
  public final int hashCode() {
    // Every reference field is hashed by calling its own hashCode directly, so all of them must be
    // non-null when a frame is hashed; the fields are combined with the 31 multiplier in
    // declaration order.
    int result = this.header.hashCode();
    result = result * 31 + this.columnLabels.hashCode();
    result = result * 31 + Integer.hashCode(this.todayColumn);
    result = result * 31 + this.axisLabels.hashCode();
    result = result * 31 + this.cells.hashCode();
    result = result * 31 + this.emptyText.hashCode();
    return result * 31 + Boolean.hashCode(this.threeDay);
  }

  @Override
  public final String toString() {
    return "BoardFrame(header="
        + this.header
        + ", columnLabels="
        + this.columnLabels
        + ", todayColumn="
        + this.todayColumn
        + ", axisLabels="
        + this.axisLabels
        + ", cells="
        + this.cells
        + ", emptyText="
        + this.emptyText
        + ", threeDay="
        + this.threeDay
        + ")";
  }
}
