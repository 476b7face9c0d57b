package collect;

import java.util.Arrays;
import java.util.List;

public final class ListUtil {
    public static List<String> listOf(String[] items) {
        return Arrays.asList(items);
    }
}
