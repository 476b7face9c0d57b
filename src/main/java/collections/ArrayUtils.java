package collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
    public static List<String> asList(String[] items) {
        return Arrays.asList(items);
    }
}
