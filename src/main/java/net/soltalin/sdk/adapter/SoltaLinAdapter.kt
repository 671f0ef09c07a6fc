/*
 * Connects this ad adapter to the Google Mobile Ads mediation Adapter contract: it reports two
 * version triples, finishes initialization at once, and turns each load request into a new object
 * for that ad format. Each load method reads the ad unit id from the server parameters and passes
 * it, with the configuration and load callback, to the matching format object. Rewarded
 * interstitial differs: it launches its own coroutine here and runs RewardedInterstitialLoader. A
 * debug flag in the companion is shared by every caller of logDebug.
 */
package net.soltalin.sdk.adapter

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.CoroutineErrorHandler
import kotlin.jvm.JvmStatic

class SoltaLinAdapter : Adapter() {

    companion object {
        /**
         * Process-wide and off by default, so logDebug prints nothing until setDebug(true) is
         * called.
         */
        private var debugEnabled: Boolean = false

        /** Enable or disable verbose debug logging for the SoltaLin adapter. */
        @JvmStatic
        fun setDebug(enabled: Boolean) {
            debugEnabled = enabled
            // Only turning debug on writes a log line; turning it off is silent.
            if (enabled) {
                Log.d(TAG, "Debug mode enabled | SoltaLin Adapter v$ADAPTER_VERSION")
            }
        }

        @JvmStatic
        fun isDebugEnabled(): Boolean = debugEnabled

        /**
         * Writes under TAG only while debugEnabled is true; the format classes use it for their
         * show-path messages.
         */
        internal fun logDebug(message: String) {
            if (debugEnabled) Log.d(TAG, message)
        }

        const val TAG = "SoltaLinAdapter"
        const val ADAPTER_VERSION = "1.0.10"
        const val ERROR_DOMAIN = "net.soltalin.sdk.adapter"

        /**
         * Both codes go into AdError with ERROR_DOMAIN; the show failures in the format classes
         * also reuse ERROR_CODE_AD_LOAD_FAILED.
         */
        const val ERROR_CODE_NO_CONFIG = 101
        const val ERROR_CODE_AD_LOAD_FAILED = 102
    }

    override fun getSDKVersionInfo(): VersionInfo {
        // A fixed triple reported as the underlying SDK version; nothing here reads it from the
        // SDK at runtime.
        return VersionInfo(23, 6, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        // Splits on dots: "1.0.10" gives ["1", "0", "10"] and VersionInfo(1, 0, 10); a missing or
        // non-numeric part becomes 0, so "1.x" would give (1, 0, 0).
        val parts = ADAPTER_VERSION.split(".")
        return VersionInfo(
            parts.getOrNull(0)?.toIntOrNull() ?: 0,
            parts.getOrNull(1)?.toIntOrNull() ?: 0,
            parts.getOrNull(2)?.toIntOrNull() ?: 0
        )
    }

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configs: List<MediationConfiguration>
    ) {
        // Nothing to set up; initialization succeeds immediately
        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        config: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // Bundle.getString with a default returns "" when the key is absent or mapped to null, so
        // the id passed on may be empty.
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        // A new format object is made for each request and keeps the configuration and load
        // callback for the load it starts.
        val adapter = SoltaLinBannerAd(config, callback)
        // load only launches a coroutine and returns, so this method does not wait for the ad to
        // load.
        adapter.load(soltaLinAdUnitId!!)
    }

    override fun loadInterstitialAd(
        config: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        val adapter = SoltaLinInterstitialAd(config, callback)
        adapter.load(soltaLinAdUnitId!!)
    }

    override fun loadNativeAd(
        config: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
    ) {
        // The native load callback has nullable type arguments, unlike the other formats.
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        val adapter = SoltaLinNativeAd(config, callback)
        adapter.load(soltaLinAdUnitId!!)
    }

    override fun loadRewardedAd(
        config: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        val adapter = SoltaLinRewardedAd(config, callback)
        adapter.load(soltaLinAdUnitId!!)
    }

    override fun loadAppOpenAd(
        config: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        val adapter = SoltaLinAppOpenAd(config, callback)
        adapter.load(soltaLinAdUnitId!!)
    }

    override fun loadRewardedInterstitialAd(
        config: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val soltaLinAdUnitId = config.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "")
        val adapter = RewardedInterstitialMediatedAd(config, callback)
        // Unlike the other formats, the coroutine is created here, not inside the ad object, with
        // a CoroutineErrorHandler built around that object.
        val adUnitId = soltaLinAdUnitId!!

        val handler = CoroutineErrorHandler(adapter)
        // A fresh scope made for each request; Dispatchers.Main runs the loader on the Android
        // main thread, and nothing here keeps the scope or cancels it.
        CoroutineScope(Dispatchers.Main + handler).launch {
            RewardedInterstitialLoader().load(adUnitId, adapter)
        }
    }
}
