/*
 * Keeps an ongoing foreground notification that counts down to the start of a class.
 * onStartCommand reads the course name, room and start time from the intent extras and stops the
 * service unless a name and a non-zero start are both present. Otherwise it makes sure the channel
 * exists, promotes the service with the notification from buildNotification, then posts the ticker
 * on the main-thread handler. updateNotification rebuilds the same notification under the same ID
 * so the minute count stays current, and onDestroy removes the ticker from the handler. The ticker
 * is built with this service, and startMs and handler are public fields.
 */
package com.valnera.telvotra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import telvotra.widget.CountdownStarter;
import telvotra.widget.CountdownTicker;

public final class TelvotraCountdownService extends Service {
   public static final String CHANNEL_ID = "telvotra_countdown";
   public static final CountdownStarter Companion = new CountdownStarter();
   public static final String EXTRA_COURSE_NAME = "course_name";
   public static final String EXTRA_ROOM = "room";
   public static final String EXTRA_START_MS = "start_epoch_ms";
   public static final int NOTIFICATION_ID = 19074;
   public long startMs;
   private String courseName = "";
   public final Handler handler = new Handler(Looper.getMainLooper());
   private final CountdownTicker ticker = new CountdownTicker(this);
   private String room = "";

   private final Notification buildNotification() {
      // Remaining minutes are floored by integer division and never negative, e.g. a start 125000
      // ms away gives 2 and a start already passed gives 0.
      long remaining = this.startMs - System.currentTimeMillis();
      long minutes = (remaining < 0L ? 0L : remaining) / 60000L;
      String roomSuffix;
      // The room is appended after a middle dot only when it is non-empty, so a notification
      // without a room ends right after the fixed text.
      if (this.room.length() > 0) {
         roomSuffix = " \u00b7 " + this.room;
      } else {
         roomSuffix = "";
      }

      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Tapping the notification brings MainActivity forward, clearing anything above it;
      // FLAG_IMMUTABLE is needed for PendingIntents on newer platforms.
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      int sdk = Build.VERSION.SDK_INT;
      Notification.Builder builder;
      // From Android O a notification must name a channel; ensureChannel creates that channel
      // before startForeground calls this method.
      if (sdk >= Build.VERSION_CODES.O) {
         builder = new Notification.Builder(this, CHANNEL_ID);
      } else {
         builder = new Notification.Builder(this);
      }

      // setWhen uses the class start time, so together with the count-down chronometer the system
      // shows a live countdown between rebuilds.
      builder.setContentTitle(this.courseName)
         .setContentText(minutes + " \u5206\u949f\u540e\u4e0a\u8bfe" + roomSuffix)
         .setSmallIcon(android.R.drawable.ic_menu_recent_history)
         .setContentIntent(contentIntent)
         .setOngoing(true)
         .setShowWhen(true)
         .setWhen(this.startMs);
      builder.setUsesChronometer(true);
      builder.setChronometerCountDown(true);
      // On Android S and later this asks the system to show the foreground notification at once
      // instead of deferring it.
      if (sdk >= Build.VERSION_CODES.S) {
         builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      }

      return builder.build();
   }

   private final void ensureChannel() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationManager manager = this.getSystemService(NotificationManager.class);
         // The channel is only created when it is absent, so an existing channel keeps its name
         // and importance.
         if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "\u4e0a\u8bfe\u5012\u8ba1\u65f6", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("\u8bfe\u524d\u5012\u8ba1\u65f6\uff0c\u81ea\u52a8\u5728\u4e0a\u8bfe\u540e\u6d88\u5931");
            manager.createNotificationChannel(channel);
         }
      }
   }

   /**
    * Reposting under NOTIFICATION_ID replaces the foreground notification rather than adding a
    * second one.
    */
   public final void updateNotification() {
      NotificationManager manager = this.getSystemService(NotificationManager.class);
      manager.notify(NOTIFICATION_ID, this.buildNotification());
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onDestroy() {
      // Removing pending ticker posts stops the ticker from running after the service is gone.
      this.handler.removeCallbacks(this.ticker);
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent leaves every field at its empty or zero default, which makes the check below
      // stop the service.
      String extra;
      if (intent != null) {
         extra = intent.getStringExtra(EXTRA_COURSE_NAME);
      } else {
         extra = null;
      }

      if (extra == null) {
         extra = "";
      }

      this.courseName = extra;
      if (intent != null) {
         extra = intent.getStringExtra(EXTRA_ROOM);
      } else {
         extra = null;
      }

      if (extra == null) {
         extra = "";
      }

      this.room = extra;
      long start;
      if (intent != null) {
         start = intent.getLongExtra(EXTRA_START_MS, 0L);
      } else {
         start = 0L;
      }

      this.startMs = start;
      // A zero start time is what getLongExtra returns when the extra is missing, so it counts as
      // no class.
      if (this.courseName.length() != 0 && this.startMs != 0L) {
         this.ensureChannel();

         try {
            this.startForeground(NOTIFICATION_ID, this.buildNotification());
         } catch (Throwable e) {
            Log.e("TelvotraDiag", "countdown foreground failed", e);
            this.stopSelf();
            return START_NOT_STICKY;
         }

         // Removing before posting keeps a single ticker in the queue when the service is started
         // again with new extras.
         this.handler.removeCallbacks(this.ticker);
         this.handler.post(this.ticker);
         return START_NOT_STICKY;
      } else {
         this.stopSelf();
         return START_NOT_STICKY;
      }
   }
}
