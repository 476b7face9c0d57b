package buffers;

import java.util.LinkedHashMap;

/** Collects entries in insertion order for MapUtils.build. */
public final class MapBuffer {
    public final LinkedHashMap map;

    public MapBuffer(int capacity) {
        this.map = new LinkedHashMap(capacity);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }
}
