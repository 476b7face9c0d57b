package equality;

import java.util.Objects;

/** Null-safe equality. */
public final class StringEquality {
    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
