package com.miterix;

import com.cynovik.KoreHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The session-wide custom dimensions. The game sets them from its own thread while logs take
 * their snapshot on PhoenixThread, so every access is synchronized. A null value is kept.
 */
public class DimensionMap {
    private final KoreHashMap<String, Object> values = new KoreHashMap<>();

    public synchronized Object put(String key, Object value) {
        return values.put(key, value);
    }

    public synchronized void putAll(Map<String, Object> map) {
        values.putAll(map);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * A copy, so callers may iterate it while dimensions change.
     */
    public synchronized Set<String> keySet() {
        return new HashSet<>(values.keySet());
    }

    public synchronized void release() {
        values.clear();
    }

    /**
     * A pooled copy of the current dimensions for one log; later changes do not reach it.
     */
    public synchronized KoreHashMap<String, Object> makeUntrackedMap() {
        KoreHashMap<String, Object> copy = InternalPools.getMap();
        copy.putAll(values);
        return copy;
    }
}
