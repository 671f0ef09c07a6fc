package net.soltalin.sdk.adapter.internal

/**
 * An ad unit's config from the config server: the Google ad unit to load and its format.
 */
class AdConfig(googleAdUnitId: String, val adFormat: String) {
    val adUnitId: String = googleAdUnitId
}
