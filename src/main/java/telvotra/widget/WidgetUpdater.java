package telvotra.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import widget.BoardWidgets;

/** Java entry of the board widget providers; BoardWidgets draws them. */
public final class WidgetUpdater {
    public static void updateBoardWidgets(Context context, AppWidgetManager manager, int[] ids, boolean large, boolean threeDay) {
        BoardWidgets.INSTANCE.update(context, manager, ids, large, threeDay);
    }
}
