/*
 * Three roles: the focused row, a lesson row and a detail row.
 */
package app.widget2;

/** The role a row plays in a card. */
public enum RowRole {
    FOCUS,
    LESSON,
    DETAIL
}
