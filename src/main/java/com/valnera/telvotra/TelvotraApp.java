package com.valnera.telvotra;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TelvotraApp extends Application {
   @Override
   public void onCreate() {
      super.onCreate();
      this.getApplicationContext();

      try {
         Context context = this.getApplicationContext();
         AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
         if (alarmManager != null) {
            // 900000 ms is 15 minutes, both to the first run and between runs; the inexact alarm
            // lets the system shift them.
            long firstTrigger = System.currentTimeMillis() + 900000L;
            Intent intent = new Intent(context, WidgetRefreshReceiver.class);
            intent.setAction("com.valnera.telvotra.action.REFRESH_WIDGETS");
            // An equal PendingIntent replaces the alarm set on an earlier process start instead of
            // adding another.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 19075, intent, 201326592);
            alarmManager.setInexactRepeating(1, firstTrigger, 900000L, broadcast);
         }
      } catch (Throwable e) {
         // Scheduling the widget refresh is best effort.
      }
   }
}
