/*
 * Immutable value for one board cell: its column, the row span from rowStart to rowEnd, its text
 * lines, a color and a CellState. Equality, hashing and toString cover all ten fields, so two
 * cells built from the same inputs compare equal and can be matched in lists or used as keys.
 */
package telvotra.widget;

import kotlin.jvm.internal.Intrinsics;

public final class BoardCell {
  public final int column;
  public final int rowEnd;
  public final int rowStart;
  public final String text;
  public final String detail;
  public final String time;
  public final String endTime;
  public final String teacher;
  public final int color;
  public final CellState state;

  public BoardCell(
      int column,
      int start,
      int end,
      String text,
      String detail,
      String time,
      String endTime,
      String teacher,
      int color,
      CellState state) {
    // Each getClass call throws NullPointerException for a null argument, so the five strings are
    // guaranteed non-null; state and the ints get no such check.
    text.getClass();
    detail.getClass();
    time.getClass();
    endTime.getClass();
    teacher.getClass();
    this.column = column;
    // Mind the parameter order: start fills rowStart and end fills rowEnd, while the fields are
    // declared the other way round.
    this.rowStart = start;
    this.rowEnd = end;
    this.text = text;
    this.detail = detail;
    this.time = time;
    this.endTime = endTime;
    this.teacher = teacher;
    this.color = color;
    this.state = state;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BoardCell)) {
      return false;
    }
    BoardCell cell = (BoardCell) o;
    return this.column == cell.column
        && this.rowStart == cell.rowStart
        && this.rowEnd == cell.rowEnd
        && Intrinsics.areEqual(this.text, cell.text)
        && Intrinsics.areEqual(this.detail, cell.detail)
        && Intrinsics.areEqual(this.time, cell.time)
        && Intrinsics.areEqual(this.endTime, cell.endTime)
        && Intrinsics.areEqual(this.teacher, cell.teacher)
        && this.color == cell.color
        && this.state == cell.state;
  }

  @Override
  public final int hashCode() {
    // Fields are folded with the 31 multiplier in declaration order, and int overflow simply
    // wraps. The string hashCode calls rely on the constructor's null checks; state has no such
    // check, so a null state throws here.
    int result = Integer.hashCode(this.column) * 31 + Integer.hashCode(this.rowStart);
    result = result * 31 + Integer.hashCode(this.rowEnd);
    result = result * 31 + this.text.hashCode();
    result = result * 31 + this.detail.hashCode();
    result = result * 31 + this.time.hashCode();
    result = result * 31 + this.endTime.hashCode();
    result = result * 31 + this.teacher.hashCode();
    result = result * 31 + Integer.hashCode(this.color);
    return result * 31 + this.state.hashCode();
  }

  @Override
  public final String toString() {
    return "BoardCell(column="
        + this.column
        + ", rowStart="
        + this.rowStart
        + ", rowEnd="
        + this.rowEnd
        + ", text="
        + this.text
        + ", detail="
        + this.detail
        + ", time="
        + this.time
        + ", endTime="
        + this.endTime
        + ", teacher="
        + this.teacher
        + ", color="
        + this.color
        + ", state="
        + this.state
        + ")";
  }
}
