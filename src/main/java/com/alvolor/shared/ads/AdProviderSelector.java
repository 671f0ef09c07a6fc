package com.alvolor.shared.ads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Selects an ad provider for a given ad type, checking providers in ascending priority order.
 * Two kinds of selection:
 *  1. KV selection: picks the first enabled, non-preload provider whose conditions are satisfied.
 *  2. Preload selection: picks the first enabled preload provider regardless of impression count.
 */
public final class AdProviderSelector {
    private final List providers;

    public AdProviderSelector(List<AdProviderConfig> providers) {
        // The list is copied, so later changes to the caller's list are not seen. List.sort is
        // stable, so equal priorities keep input order. A null list throws.
        this.providers = new ArrayList(providers);
        this.providers.sort(Comparator.comparingInt(AdProviderConfig::getPriority));
    }

    /**
     * Returns null when nothing matches. Preload entries are never returned here, although they
     * count as unconditional.
     */
    public AdProviderConfig selectKvAdProvider(AdType adType, int currentImpressionCount) {
        for (AdProviderConfig provider : (List<AdProviderConfig>)providers) {
            if (!provider.isEnabled()
                    || provider.getAdType() != adType
                    || provider.isPreload()
                    || !provider.isConditionSatisfied(currentImpressionCount)) {
                continue;
            }
            return provider;
        }
        return null;
    }

    /**
     * Impression count is ignored here. Returns null when nothing matches.
     */
    public AdProviderConfig selectPreloadAdProvider(AdType adType) {
        for (AdProviderConfig provider : (List<AdProviderConfig>)providers) {
            if (!provider.isEnabled()
                    || provider.getAdType() != adType
                    || !provider.isPreload()) {
                continue;
            }
            return provider;
        }
        return null;
    }
}
