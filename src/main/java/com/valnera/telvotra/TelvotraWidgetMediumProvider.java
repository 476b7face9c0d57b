/*
 * Drives the medium widget: every update or options change redraws all instances of this provider
 * through updateMediumWidgets, while enabling, boot and package replacement refresh every widget
 * of every kind.
 */
package com.valnera.telvotra;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class TelvotraWidgetMediumProvider extends AppWidgetProvider {
   @Override
   public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle options) {
      // An options change for one widget redraws every instance of this provider, not just
      // appWidgetId.
      int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, TelvotraWidgetMediumProvider.class));
      TelvotraWidgetsKt.updateMediumWidgets(context, manager, appWidgetIds);
   }

   @Override
   public void onEnabled(Context context) {
      // The first instance being placed refreshes widgets of all kinds.
      TelvotraWidgetsKt.refreshAllWidgets(context);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // The superclass call first dispatches the standard widget actions; boot and package
      // replacement are not among them, so they are handled here.
      super.onReceive(context, intent);
      if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
         || Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
         TelvotraWidgetsKt.refreshAllWidgets(context);
      }
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
      TelvotraWidgetsKt.updateMediumWidgets(context, manager, appWidgetIds);
   }
}
