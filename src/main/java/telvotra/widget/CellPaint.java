/*
 * Immutable set of paint values for a cell: fill and ink colors, an optional edge color and an
 * edge width, with value equality over all four fields.
 */
package telvotra.widget;

import kotlin.jvm.internal.Intrinsics;

public final class CellPaint {
  public final int fill;
  public final int ink;
  /**
   * edge may be null; equals treats two nulls as equal, and hashCode maps null to 0.
   */
  public final Integer edge;
  public final float edgeWidth;

  public CellPaint(int fill, int ink, Integer edge, float edgeWidth) {
    this.fill = fill;
    this.ink = ink;
    this.edge = edge;
    this.edgeWidth = edgeWidth;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CellPaint)) {
      return false;
    }
    CellPaint paint = (CellPaint) o;
    if (this.fill != paint.fill) {
      return false;
    }
    if (this.ink != paint.ink) {
      return false;
    }
    if (!Intrinsics.areEqual(this.edge, paint.edge)) {
      return false;
    }
    // Float.compare is used rather than ==, so NaN equals NaN while 0.0f and -0.0f differ, in line
    // with Float.hashCode.
    return Float.compare(this.edgeWidth, paint.edgeWidth) == 0;
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(this.fill);
    result = result * 31 + Integer.hashCode(this.ink);
    Integer edge = this.edge;
    int edgeHash = edge == null ? 0 : edge.hashCode();
    return (result * 31 + edgeHash) * 31 + Float.hashCode(this.edgeWidth);
  }

  @Override
  public final String toString() {
    return "CellPaint(fill="
        + this.fill
        + ", ink="
        + this.ink
        + ", edge="
        + this.edge
        + ", edgeWidth="
        + this.edgeWidth
        + ")";
  }
}
