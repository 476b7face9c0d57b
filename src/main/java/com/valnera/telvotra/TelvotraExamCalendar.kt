package com.valnera.telvotra

import android.appwidget.AppWidgetManager
import android.content.Context

fun refreshExamCalendar(context: Context, manager: AppWidgetManager, ids: IntArray) {

}
