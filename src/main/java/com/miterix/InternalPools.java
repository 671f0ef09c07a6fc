/*
 * Recycles KoreHashMap instances through a static stack: getMap pops one or creates one, and the
 * return methods clear each map before pushing it back. returnChildren also returns the nested
 * custom and custom_dimension maps, then empties the list.
 */
package com.miterix;

import com.cynovik.KoreHashMap;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class InternalPools {
    private static final Stack pool = new Stack();

    public static KoreHashMap<String,Object> getMap() {
        if (pool.empty()) {
            return new KoreHashMap<String,Object>();
        } else {
            return (KoreHashMap<String,Object>) pool.pop();
        }
    }

    public static void maybeReturn(Map<String,Object> m) {
        // Maps of other types are ignored, so the stack holds only KoreHashMaps; a map must not be
        // used after it is returned, since getMap may hand it out again.
        if (m instanceof KoreHashMap) {
            m.clear();
            pool.push(m);
        }
    }

    public static void returnChildren(List<? extends Map<String,Object>> children) {
        for (Map<String,Object> d : children) {
            Object c = d.get("custom");
            if (c instanceof KoreHashMap) {
               returnMap(((KoreHashMap)c));
            }
            c = d.get("custom_dimension");
            if (c instanceof KoreHashMap) {
                returnMap(((KoreHashMap)c));
            }
            maybeReturn(d);
        }
        children.clear();
    }

    public static void returnMap(KoreHashMap<String,Object> m) {
        m.clear();
        pool.push(m);
    }

}
