/*
 * Holds one ad provider's settings and works out, once in the constructor, three things from the
 * metadata JSON: whether it is a preload entry, whether it has conditions, and its impression
 * limit. Metadata that is null, empty or "-" makes the entry unconditional. Any other string is
 * parsed for a FIRST_IMPRESSION condition whose value holds the limit. isConditionSatisfied then
 * checks a caller-supplied impression count against that stored limit without parsing again.
 */
package com.alvolor.shared.ads;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an individual ad provider configuration entry.
 * Parsed once at construction.
 */
public final class AdProviderConfig {
    private final String id;
    private final String name;
    private final AdType adType;
    private final int priority;
    private final String adUnitId;
    private final String metadataJson;
    private final boolean enabled;
    private final boolean preload;
    private final boolean unconditional; // true if no ConditionalKVs

    private int impressionLimit = -1; // extracted once at construction

    public AdProviderConfig(String id, String name, AdType adType, int priority,
            String adUnitId, String metadataJson, boolean enabled) {
        this.id = id;
        this.name = name;
        this.adType = adType;
        this.priority = priority;
        this.adUnitId = adUnitId;
        this.metadataJson = metadataJson;
        this.enabled = enabled;
        // Preload only when the trimmed metadata is exactly "-", so every preload entry is also
        // unconditional.
        this.preload = metadataJson != null && "-".equals(metadataJson.trim());

        // Parse metadata once at construction
        if (metadataJson == null || metadataJson.isEmpty() || "-".equals(metadataJson.trim())) {
            this.unconditional = true;
            this.impressionLimit = -1;
        } else {
            this.unconditional = false;
            // Stays -1 when there is no FIRST_IMPRESSION entry, when its Value is empty, or when
            // any JSON parsing throws, because the catch below swallows the error.
            int limit = -1;
            try {
                JSONObject metaObj = new JSONObject(metadataJson);
                JSONArray conditionalKVs = metaObj.optJSONArray("ConditionalKVs");
                if (conditionalKVs != null) {
                    for (int i = 0; i < conditionalKVs.length(); i++) {
                        JSONObject kv = conditionalKVs.optJSONObject(i);
                        // Only the first FIRST_IMPRESSION entry counts, since the break below ends
                        // the scan even when its Value is empty.
                        if (kv != null && "FIRST_IMPRESSION".equals(kv.optString("Key"))) {
                            String valueStr = kv.optString("Value");
                            if (!valueStr.isEmpty()) {
                                // Value is itself a JSON string: for example
                                // {"_impressionCount":3} gives a limit of 3, and a missing field
                                // gives -1.
                                JSONObject impressionValue = new JSONObject(valueStr);
                                limit = impressionValue.optInt("_impressionCount", -1);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            this.impressionLimit = limit;
        }
    }

    public AdType getAdType() {
        return adType;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getId() {
        return id;
    }

    public String getMetadataJson() {
        return metadataJson;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * With a limit of 3, counts 0, 1 and 2 pass and 3 or more fail. A conditional entry whose
     * limit is 0 or -1 fails for every count.
     */
    public boolean isConditionSatisfied(int currentImpressionCount) {
        if (unconditional) {
            return true;
        }
        if (impressionLimit <= 0) {
            return false;
        }
        return currentImpressionCount < impressionLimit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPreload() {
        return preload;
    }
}
