/*
 * Fixed set of four states that a board cell carries.
 */
package telvotra.widget;

public enum CellState {
  PAST,
  NORMAL,
  UPCOMING,
  RUNNING,
}
