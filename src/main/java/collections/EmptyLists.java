package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    /** The shared empty, immutable list. */
    public static final List INSTANCE = Collections.emptyList();
}
