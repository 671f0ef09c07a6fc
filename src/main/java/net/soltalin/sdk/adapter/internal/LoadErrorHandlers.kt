/*
 * These coroutine exception handlers turn a failed ad load into a failure on that ad's callback.
 * Each subclass binds the base LoadErrorHandler to one ad type's onFailure. Installed in a load
 * coroutine's context, the handler receives the exceptions the coroutine does not catch. It logs
 * them and reports them as an AdError with the adapter's load-failed code and domain.
 */
package net.soltalin.sdk.adapter.internal

import com.google.android.gms.ads.AdError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import net.soltalin.sdk.adapter.RewardedInterstitialMediatedAd
import net.soltalin.sdk.adapter.SoltaLinAdapter
import net.soltalin.sdk.adapter.SoltaLinAppOpenAd
import net.soltalin.sdk.adapter.SoltaLinBannerAd
import net.soltalin.sdk.adapter.SoltaLinInterstitialAd
import net.soltalin.sdk.adapter.SoltaLinNativeAd
import net.soltalin.sdk.adapter.SoltaLinRewardedAd

/**
 * Ends a load whose coroutine threw: the exception reaches the ad's load callback as a failure with
 * code [SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED].
 */
internal open class LoadErrorHandler(
    key: CoroutineContext.Key<*>,
    private val fail: (AdError) -> Unit
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The message given to the ad is exception.toString(), so it carries the exception class as
     * well as its text.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SoltaLinAdapter.logDebug("Load error: $exception")
        fail(AdError(SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED, exception.toString(), SoltaLinAdapter.ERROR_DOMAIN))
    }
}

/**
 * Passing the CoroutineExceptionHandler companion, which is its context key, lets coroutines find
 * this element as their exception handler. The rewarded and native variants take that key from the
 * caller.
 */
internal class InterstitialErrorHandler(ad: SoltaLinInterstitialAd) :
    LoadErrorHandler(CoroutineExceptionHandler, ad.mediationCallback::onFailure)

internal class RewardedErrorHandler(key: CoroutineExceptionHandler.Key, ad: SoltaLinRewardedAd) :
    LoadErrorHandler(key, ad.mediationCallback::onFailure)

internal class AppOpenErrorHandler(ad: SoltaLinAppOpenAd) :
    LoadErrorHandler(CoroutineExceptionHandler, ad.mediationCallback::onFailure)

internal class BannerErrorHandler(ad: SoltaLinBannerAd) :
    LoadErrorHandler(CoroutineExceptionHandler, ad.mediationCallback::onFailure)

/**
 * Rewarded interstitial ads report through loadCallback, native ads through mediationCallback.
 */
internal class CoroutineErrorHandler : LoadErrorHandler {
    constructor(ad: RewardedInterstitialMediatedAd) :
        super(CoroutineExceptionHandler, ad.loadCallback::onFailure)

    constructor(key: CoroutineExceptionHandler.Key, ad: SoltaLinNativeAd) :
        super(key, ad.mediationCallback::onFailure)
}
