/*
 * Refreshes every app widget when the custom periodic-refresh broadcast arrives. It ignores
 * broadcasts with any other action, and it swallows any throwable from the refresh so no failure
 * escapes the receiver.
 */
package com.valnera.telvotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import telvotra.widget.RefreshCompanion;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the periodic widget refresh broadcast and delegates to
 * {@link TelvotraWidgetsKt#refreshAllWidgets}.
 */
public final class WidgetRefreshReceiver extends BroadcastReceiver {
    public static final String ACTION_PERIODIC_REFRESH = "com.valnera.telvotra.action.REFRESH_WIDGETS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // areEqual also copes with a null action, which simply does not match.
        if (Intrinsics.areEqual(action, ACTION_PERIODIC_REFRESH)) {
            try {
                TelvotraWidgetsKt.refreshAllWidgets(context);
            } catch (Throwable e) {
                // Refresh failures are ignored.
            }
        }
    }

    public static final RefreshCompanion Companion = new RefreshCompanion();
}
