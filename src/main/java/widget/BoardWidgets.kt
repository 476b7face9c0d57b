package widget

import android.appwidget.AppWidgetManager
import android.content.Context

object BoardWidgets {
    fun update(context: Context, manager: AppWidgetManager, ids: IntArray, large: Boolean, threeDay: Boolean) {

    }
}
