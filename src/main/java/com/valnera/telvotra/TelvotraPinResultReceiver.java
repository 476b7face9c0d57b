/*
 * Receives the PIN_RESULT broadcast, logs the reported size and then tries to refresh every
 * widget; any failure in that refresh is ignored and other actions are dropped.
 */
package com.valnera.telvotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class TelvotraPinResultReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if (Intrinsics.areEqual(intent.getAction(), "com.valnera.telvotra.action.PIN_RESULT")) {
         String size = intent.getStringExtra("size");
         // A missing size extra is logged as an empty value.
         if (size == null) {
            size = "";
         }

         Log.i("TelvotraDiag", "PIN result ok size=".concat(size));

         try {
            TelvotraWidgetsKt.refreshAllWidgets(context);
         } catch (Throwable e) {
            // A failed refresh is ignored.
         }
      }
   }
}
