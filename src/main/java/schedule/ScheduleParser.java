package schedule;

import com.valnera.telvotra.TelvotraWidgetsKt;

import java.util.List;

public final class ScheduleParser {
    /** The lessons in a stored schedule text. */
    public static List parseLessons(String schedule) {
        return TelvotraWidgetsKt.parseSchedule(schedule);
    }
}
