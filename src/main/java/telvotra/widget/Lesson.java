/*
 * Immutable record of one lesson as the widget shows it: its day, start and end times, text
 * fields, colour and period span. Equality and hashing cover every field.
 */
package telvotra.widget;

import kotlin.jvm.internal.Intrinsics;

/** One lesson as shown on the widget. */
public final class Lesson {
    /**
     * Held as a long day count and compared first in equals, since it is the cheapest field to
     * check.
     */
    public final long epochDay;
    public final String time;
    public final String endTime;
    public final String name;
    public final String room;
    public final String teacher;
    public final String content;
    public final int color;
    public final int startPeriod;
    /**
     * Plain ints; nothing here requires startPeriod to be at most endPeriod.
     */
    public final int endPeriod;

    public Lesson(
            long epochDay, String time, String endTime, String name, String room,
            String teacher, String content, int color, int startPeriod, int endPeriod
    ) {
        this.epochDay = epochDay;
        this.time = time;
        this.endTime = endTime;
        this.name = name;
        this.room = room;
        this.teacher = teacher;
        this.content = content;
        this.color = color;
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
    }

    public final String toString() {
        return "Lesson(epochDay=" + this.epochDay + ", time=" + this.time + ", endTime=" + this.endTime + ", name=" + this.name + ", room=" + this.room + ", teacher=" + this.teacher + ", content=" + this.content + ", color=" + this.color + ", startPeriod=" + this.startPeriod + ", endPeriod=" + this.endPeriod + ")";
    }

    public final int hashCode() {
        // Folds all ten fields in declaration order with multiplier 31. The string fields are
        // hashed with their own hashCode, so hashing a lesson needs time, endTime, name, room,
        // teacher and content all to be non-null.
        return Integer.hashCode(this.endPeriod) + ((Integer.hashCode(this.startPeriod) + ((Integer.hashCode(this.color) + ((this.content.hashCode() + ((this.teacher.hashCode() + ((this.room.hashCode() + ((this.name.hashCode() + ((this.endTime.hashCode() + ((this.time.hashCode() + (Long.hashCode(this.epochDay) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Lesson)) {
            return false;
        }
        Lesson lesson = (Lesson) obj;
        // Primitive fields use ==, and the strings go through Intrinsics.areEqual.
        return this.epochDay == lesson.epochDay && Intrinsics.areEqual(this.time, lesson.time) && Intrinsics.areEqual(this.endTime, lesson.endTime) && Intrinsics.areEqual(this.name, lesson.name) && Intrinsics.areEqual(this.room, lesson.room) && Intrinsics.areEqual(this.teacher, lesson.teacher) && Intrinsics.areEqual(this.content, lesson.content) && this.color == lesson.color && this.startPeriod == lesson.startPeriod && this.endPeriod == lesson.endPeriod;
    }
}
