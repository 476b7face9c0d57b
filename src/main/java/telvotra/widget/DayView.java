/*
 * Derives which lesson to show from the held lists and minute. current finds the lesson in
 * progress, remaining lists today's lessons not yet started, and focus falls back from current to
 * the next remaining lesson to the first later one. after lists what follows a chosen lesson. Each
 * query returns a new list and leaves the held lists untouched.
 */
package telvotra.widget;

import com.valnera.telvotra.TelvotraWidgetsKt;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of today's lessons, later lessons and the current time. nowMinutes is on the same scale
 * as TelvotraWidgetsKt.minutesOf.
 */
public final class DayView {
  public final List<Lesson> today;
  public final List<Lesson> upcoming;
  public final int nowMinutes;

  public DayView(List<Lesson> today, List<Lesson> upcoming, int nowMinutes) {
    this.today = today;
    this.upcoming = upcoming;
    this.nowMinutes = nowMinutes;
  }

  /**
   * A null anchor yields an empty list. For an anchor found in today's lessons, the result is the
   * other lessons of today that start strictly later: an anchor at 540 keeps a lesson at 600 but
   * not another at 540. Otherwise the result is every later lesson except the anchor itself,
   * matched by identity.
   */
  public final List<Lesson> after(Lesson anchor) {
    if (anchor == null) {
      return CollectionsKt.emptyList();
    }

    List today = this.today;
    if (today.contains(anchor)) {
      int anchorStart = TelvotraWidgetsKt.minutesOf(anchor);
      ArrayList result = new ArrayList();

      for (Object element : today) {
        Lesson lesson = (Lesson) element;
        if (lesson != anchor && TelvotraWidgetsKt.minutesOf(lesson) > anchorStart) {
          result.add(element);
        }
      }

      return result;
    }

    List later = this.upcoming;
    ArrayList result = new ArrayList();

    for (Object element : later) {
      if (element != anchor) {
        result.add(element);
      }
    }

    return result;
  }

  public final Lesson focus() {
    Lesson lesson = this.current();

    if (lesson == null) {
      lesson = CollectionsKt.firstOrNull(this.remaining());
      List later = this.upcoming;

      // Both paths below end the same way: when no lesson remains today, the first later lesson is
      // taken, or null when there is none.
      if (lesson == null) {
        if (this.today.isEmpty()) {
          lesson = (Lesson) CollectionsKt.firstOrNull(later);
        } else {
          lesson = null;
        }
      }

      if (lesson == null) {
        lesson = (Lesson) CollectionsKt.firstOrNull(later);
      }
    }

    return lesson;
  }

  public final Lesson current() {
    for (Object element : this.today) {
      Lesson lesson = (Lesson) element;
      int start = TelvotraWidgetsKt.minutesOf(lesson);
      int end = TelvotraWidgetsKt.endMinutesOf(lesson);
      // A lesson counts only when its start is non-negative and strictly before its end. The
      // window is half-open: a lesson from 540 to 585 is current at 584 but not at 585.
      boolean hasTime = start >= 0 && start <= end && end > start;

      if (hasTime && start <= this.nowMinutes && this.nowMinutes < end) {
        return lesson;
      }
    }

    return null;
  }

  public final ArrayList<Lesson> remaining() {
    ArrayList result = new ArrayList();

    for (Object element : this.today) {
      // A lesson starting exactly at nowMinutes counts as remaining, even though current also
      // returns it.
      if (TelvotraWidgetsKt.minutesOf((Lesson) element) >= this.nowMinutes) {
        result.add(element);
      }
    }

    return result;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof DayView)) {
      return false;
    }

    DayView view = (DayView) o;
    return this.today.equals(view.today)
        && this.upcoming.equals(view.upcoming)
        && this.nowMinutes == view.nowMinutes;
  }

  @Override
  public final int hashCode() {
    int result = this.today.hashCode();
    result = result * 31 + this.upcoming.hashCode();
    return result * 31 + Integer.hashCode(this.nowMinutes);
  }

  @Override
  public final String toString() {
    return "DayView(today="
        + this.today
        + ", upcoming="
        + this.upcoming
        + ", nowMinutes="
        + this.nowMinutes
        + ")";
  }
}
