package com.valnera.telvotra;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** Moves the default time zone so that the local time is about noon; widgets read "now" there. */
final class Noon {
    /** Returns today's epoch day in that zone. */
    static long today() {
        int utcMinutes = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        int offset = Math.floorMod(12 * 60 - utcMinutes + 12 * 60, 24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return LocalDate.now().toEpochDay();
    }

    private Noon() {
    }
}
