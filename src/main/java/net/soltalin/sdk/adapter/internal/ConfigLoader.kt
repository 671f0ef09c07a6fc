package net.soltalin.sdk.adapter.internal

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import net.soltalin.sdk.adapter.SoltaLinAdapter

/**
 * Loads ad configuration from cache or via [ConfigApi] with retries; falls back to an expired cache entry when all attempts fail.
 */
internal object ConfigLoader {
    private val retryDelays = longArrayOf(1000, 2000)
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    /** Attempt to obtain config for [adUnitId] using cache and network. */
    suspend fun loadConfig(adUnitId: String, context: Context): AdConfig? {
        val cached = cache[adUnitId]
        if (cached != null && !cached.isExpired()) {
            SoltaLinAdapter.logDebug("Cache HIT for adunit: $adUnitId")
            return cached.config
        }
        for (attempt in 0 until 3) {
            if (attempt > 0) {
                delay(retryDelays[attempt - 1])
                SoltaLinAdapter.logDebug("Retry attempt $attempt for adunit: $adUnitId")
            }
            val response = ConfigApi.fetchConfigAsync(adUnitId, context)
            if (response.status == "success" && response.data != null) {
                cache[adUnitId] = CacheEntry(response.data, System.currentTimeMillis())
                return response.data
            }
        }
        if (cached != null) {
            SoltaLinAdapter.logDebug("Using expired cache for adunit: $adUnitId")
            return cached.config
        }
        SoltaLinAdapter.logDebug("Failed to get config for adunit: $adUnitId")
        return null
    }
}
