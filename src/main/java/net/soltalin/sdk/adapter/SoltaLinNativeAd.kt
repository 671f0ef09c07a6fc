/*
 * Presents a native ad to mediation as a UnifiedNativeAdMapper. load runs NativeAdLoader in a
 * coroutine on the main thread, with exceptions routed to CoroutineErrorHandler. mapNativeAd
 * copies the assets of a loaded NativeAd onto the mapper's fields. Impression and click tracking
 * stay with the SDK, and untrackView clears the stored ad.
 */
package net.soltalin.sdk.adapter

import android.view.View
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import net.soltalin.sdk.adapter.internal.CoroutineErrorHandler
import net.soltalin.sdk.adapter.internal.NativeImageWrapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SoltaLinNativeAd(
    internal val adConfiguration: MediationNativeAdConfiguration,
    val mediationCallback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
) : UnifiedNativeAdMapper() {

    internal var nativeCallback: MediationNativeAdCallback? = null
    internal var nativeAd: NativeAd? = null
    internal var adLoader: AdLoader? = null

    internal fun mapNativeAd(ad: NativeAd) {
        // Only non-null assets are copied, so a missing asset leaves the mapper's field at its
        // previous value.
        ad.headline?.let { headline = it }
        ad.body?.let { body = it }
        ad.callToAction?.let { callToAction = it }
        ad.starRating?.let { starRating = it }
        ad.store?.let { store = it }
        ad.advertiser?.let { advertiser = it }
        ad.price?.let { price = it }
        ad.icon?.let { icon = toAdapterImage(it) }
        // Each image is wrapped in NativeImageWrapper to match the older image type the mapper
        // expects. An empty images list gives an empty list here.
        val mappedImages: List<com.google.android.gms.ads.formats.NativeAd.Image> =
            ad.images.map { toAdapterImage(it) }
        images = mappedImages
        // Passing false leaves impression recording and click handling to the Google Mobile Ads
        // SDK rather than to this mapper.
        setOverrideImpressionRecording(false)
        setOverrideClickHandling(false)
    }

    private fun toAdapterImage(image: NativeAd.Image): com.google.android.gms.ads.formats.NativeAd.Image {
        return NativeImageWrapper(image)
    }

    fun load(soltaLinAdUnitId: String) {
        // Uncaught exceptions from the loading coroutine go to CoroutineErrorHandler, which
        // receives this ad.
        val handler = CoroutineErrorHandler(CoroutineExceptionHandler.Key, this)
        // Each call builds its own scope on Dispatchers.Main, so the loader starts on the main
        // thread.
        CoroutineScope(Dispatchers.Main + handler).launch {
            NativeAdLoader().load(soltaLinAdUnitId, this@SoltaLinNativeAd)
        }
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: Map<String, View?>,
        nonClickableAssetViews: Map<String, View?>
    ) {
        // No view tracking is performed here.
    }

    /**
     * Only the stored NativeAd reference is cleared. The mapper fields set by mapNativeAd keep
     * their values.
     */
    override fun untrackView(view: View) {
        nativeAd = null
    }
}
