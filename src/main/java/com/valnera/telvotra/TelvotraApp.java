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

      try {
         Context context = this.getApplicationContext();
         AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
         if (alarmManager != null) {
            // Fifteen minutes both to the first run and between runs; the inexact alarm lets the
            // system shift them.
            long firstTrigger = System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            Intent intent = new Intent(context, WidgetRefreshReceiver.class);
            intent.setAction(WidgetRefreshReceiver.ACTION_PERIODIC_REFRESH);
            // An equal PendingIntent replaces the alarm set on an earlier process start instead of
            // adding another.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 19075, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, firstTrigger,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, broadcast);
         }
      } catch (Throwable e) {
         // Scheduling the widget refresh is best effort.
      }
   }
}
