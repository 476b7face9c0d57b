/*
 * Repeating tick: while startMs is still ahead, it refreshes the service notification and reposts
 * itself after 30 seconds; once that time is reached, it stops the service.
 */
package telvotra.widget;

import com.valnera.telvotra.TelvotraCountdownService;

public final class CountdownTicker implements Runnable {
  public final TelvotraCountdownService service;

  public CountdownTicker(TelvotraCountdownService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    long remainingMs = this.service.startMs - System.currentTimeMillis();

    if (remainingMs <= 0) {
      this.service.stopSelf();
      return;
    }

    this.service.updateNotification();
    this.service.handler.postDelayed(this, 30_000L);
  }
}
