/*
 * Drives the three-day board widget: every update or options change redraws all instances of this
 * provider through WidgetUpdater.updateBoardWidgets, while enabling, boot and package replacement
 * refresh every widget of every kind.
 */
package com.valnera.telvotra;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import telvotra.widget.WidgetUpdater;

public final class TelvotraWidgetBoardThreeDayProvider extends AppWidgetProvider {
   @Override
   public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle options) {
      // All instance IDs of this provider are redrawn, not just appWidgetId; the flags false and
      // true set this provider apart from the other two board providers.
      int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, TelvotraWidgetBoardThreeDayProvider.class));
      WidgetUpdater.updateBoardWidgets(context, manager, appWidgetIds, false, true);
   }

   @Override
   public final void onEnabled(Context context) {
      // The first instance being placed refreshes widgets of all kinds.
      TelvotraWidgetsKt.refreshAllWidgets(context);
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // The superclass call first dispatches the standard widget actions; boot and package
      // replacement are not among them, so they are handled here.
      super.onReceive(context, intent);
      if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
         || Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
         TelvotraWidgetsKt.refreshAllWidgets(context);
      }
   }

   @Override
   public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
      WidgetUpdater.updateBoardWidgets(context, manager, appWidgetIds, false, true);
   }
}
