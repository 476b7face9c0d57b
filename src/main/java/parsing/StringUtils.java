package parsing;

import com.valnera.telvotra.TelvotraWidgetsKt;

import java.util.List;

public final class StringUtils {
    /** The lessons in a stored schedule text. */
    public static List parseList(String schedule) {
        return TelvotraWidgetsKt.parseSchedule(schedule);
    }
}
