/*
 * A one-argument transform whose kind selects the mapping. Kind 0 gives a lesson's key and 1 its
 * start minutes; 2 parses a string with parseText; 3 and 4 give a label and a summary. Kind 5
 * narrows a scope element to a TaskElement or null, and any other kind reports whether the input
 * is null.
 */
package telvotra.widget;

import com.valnera.telvotra.TelvotraWidgetsKt;

import functions.Transform;

import scope.ScopeElement;

import tasks.TaskElement;

public final class LessonFunction implements Transform {
  public final int kind;

  public LessonFunction(int i) {
    this.kind = i;
  }

  @Override
  public final Object apply(Object obj) {
    switch (this.kind) {
      case 0:
        Lesson lesson0 = (Lesson) obj;
        // getClass throws on a null lesson, so kinds 0 and 1 reject null input.
        lesson0.getClass();
        return lesson0.key;
      case 1:
        Lesson lesson1 = (Lesson) obj;
        lesson1.getClass();
        return TelvotraWidgetsKt.minutesOf(lesson1);
      case 2:
        return TelvotraWidgetsKt.parseText((String) obj);
      case 3:
        return TelvotraWidgetsKt.labelOf((Lesson) obj);
      case 4:
        return TelvotraWidgetsKt.summaryOf((Lesson) obj);
      case 5:
        ScopeElement task = (ScopeElement) obj;
        return task instanceof TaskElement ? (TaskElement) task : null;
      default:
        return Boolean.valueOf(obj == null);
    }
  }
}
