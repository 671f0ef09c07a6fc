// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): metadata entries, applied on commit and kept for the SDK and tests to read.
package com.unity3d.ads.metadata;

import android.content.Context;

import com.unity3d.services.core.properties.ClientProperties;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> entries = new HashMap<>();

    public MetaData(Context context) {
        ClientProperties.setApplicationContext(context.getApplicationContext());
    }

    public boolean set(String key, Object value) {
        entries.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(entries);
        }
    }

    public Object get(String key) {
        synchronized (committed) {
            return committed.get(key);
        }
    }
}
