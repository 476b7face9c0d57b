/*
 * Orders lessons by TelvotraWidgetsKt.minutesOf in ascending order for kinds 0 and 1, which behave
 * the same; any other kind falls back to the objects' natural ordering.
 */
package telvotra.widget;

import com.valnera.telvotra.TelvotraWidgetsKt;

import java.util.Comparator;

public final class LessonComparator implements Comparator {
  public final int kind;

  public LessonComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public final int compare(Object obj1, Object obj2) {
    switch (this.kind) {
      case 0:
        Integer m1 = TelvotraWidgetsKt.minutesOf((Lesson) obj1);
        Integer m2 = TelvotraWidgetsKt.minutesOf((Lesson) obj2);

        // Equal start minutes compare as 0, so a stable sort keeps lessons that start together in
        // their existing order.
        if (m1 == m2) {
          return 0;
        } else {
          return m1.compareTo(m2);
        }
      case 1:
        Integer x = TelvotraWidgetsKt.minutesOf((Lesson) obj1);
        Integer y = TelvotraWidgetsKt.minutesOf((Lesson) obj2);

        if (x == y) {
          return 0;
        } else {
          return x.compareTo(y);
        }
      default:
        Comparable a = (Comparable) obj1;
        Comparable b = (Comparable) obj2;
        return a.compareTo(b);
    }
  }
}
