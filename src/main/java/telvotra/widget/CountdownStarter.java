/*
 * Starts the countdown service with the course name, room and start time as intent extras. It uses
 * startForegroundService on Android O and later, and startService below that.
 */
package telvotra.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.valnera.telvotra.TelvotraCountdownService;

public final class CountdownStarter {
    public static void startCountdown(Context context, String name, String place, long start) {
        Intent intent = new Intent(context, TelvotraCountdownService.class);
        intent.putExtra(TelvotraCountdownService.EXTRA_COURSE_NAME, name);
        intent.putExtra(TelvotraCountdownService.EXTRA_ROOM, place);
        intent.putExtra(TelvotraCountdownService.EXTRA_START_MS, start);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable error) {
            Log.e("TelvotraDiag", "countdown start failed", error);
        }
    }
}
