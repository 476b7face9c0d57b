package checks;

import java.util.Objects;

/** Null-safe equality. */
public final class StringEquality {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
