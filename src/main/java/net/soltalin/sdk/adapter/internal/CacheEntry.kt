package net.soltalin.sdk.adapter.internal

/**
 * A config kept by [ConfigLoader] with the time it was fetched; it expires after [TTL_MS].
 */
internal class CacheEntry(val config: AdConfig, private val timestamp: Long) {
    fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > TTL_MS

    companion object {
        const val TTL_MS = 30 * 60 * 1000L
    }
}
