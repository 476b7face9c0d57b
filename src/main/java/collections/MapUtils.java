package collections;

import buffers.MapBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class MapUtils {
    /** A map of the pairs, in their order. */
    public static Map ofPairs(KeyValue... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }

    /** The entries put into the buffer, in their order. */
    public static Map build(MapBuffer buffer) {
        return buffer.map;
    }
}
