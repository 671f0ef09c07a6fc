package com.cynovik;

import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's map: a HashMap with conditional puts and JSON output. Logs, batches and their nested
 * maps are all KoreHashMaps.
 */
public class KoreHashMap<K, V> extends java.util.HashMap<K, V> {

    public KoreHashMap() {
        super();
    }

    /**
     * With overwrite false an existing key keeps its value.
     */
    public V put(K key, V value, boolean overwrite) {
        if (!overwrite && containsKey(key)) {
            return get(key);
        }
        return put(key, value);
    }

    /**
     * Replaces the value of a key that is already there; an absent key is not added.
     */
    public V remap(K key, V value) {
        if (!containsKey(key)) {
            return null;
        }
        return put(key, value);
    }

    public V unmap(Object key) {
        return remove(key);
    }

    public void unmapNulls() {
        Iterator<Map.Entry<K, V>> i = entrySet().iterator();
        while (i.hasNext()) {
            if (i.next().getValue() == null) {
                i.remove();
            }
        }
    }

    public KoreHashMap<K, V> union(Map<? extends K, ? extends V> other) {
        return union(other, true);
    }

    public KoreHashMap<K, V> union(Map<? extends K, ? extends V> other, boolean overwrite) {
        for (Map.Entry<? extends K, ? extends V> entry : other.entrySet()) {
            put(entry.getKey(), entry.getValue(), overwrite);
        }
        return this;
    }

    /**
     * JSON text of the map, nested maps and lists included; null values are left out.
     */
    public String serialize() {
        return GsonUtility.gson.toJson(this);
    }
}
