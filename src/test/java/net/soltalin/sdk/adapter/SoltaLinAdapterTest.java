/*
 * Tests a mediation custom-event adapter for the Google Mobile Ads library, creating it by class
 * name as that SDK would. A local config server maps each adapter ad unit ID, passed in the
 * custom-event server parameter, to a Google ad unit ID and an ad format. The adapter requests
 * that mapping and loads the ad, and Load captures the result and records every event reported on
 * the callback it returns. Tests cover initialization, each ad format, the order of show events,
 * retrying and caching of config requests, and failure after three requests for an unknown unit.
 */
package net.soltalin.sdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import localserver.AdConfigServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoltaLinAdapterTest {
    private AdConfigServer server;
    private Activity activity;
    private Adapter adapter;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test keeps request logs and mappings separate, and the system
        // property tells the adapter where to request its config.
        server = new AdConfigServer();
        System.setProperty("soltalin.config.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK creates a custom-event adapter from the class name entered for the ad source.
        adapter = (Adapter) Class.forName("net.soltalin.sdk.adapter.SoltaLinAdapter").getDeclaredConstructor().newInstance();
    }

    @After
    public void tearDown() {
        // Clears the property so that later code does not use the URL of a server that is closed.
        System.clearProperty("soltalin.config.url");
        server.close();
    }

    /** What the SDK sees of one load: the ad or the error, then each event reported on the ad. */
    @SuppressWarnings("unchecked")
    static class Load<A, C> implements MediationAdLoadCallback<A, C> {
        /**
         * Set by onSuccess; tests poll it to detect a finished load.
         */
        A ad;
        /**
         * Set by onFailure; stays null on success.
         */
        AdError error;
        /**
         * Names of the methods called on the returned callback, in call order.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public C onSuccess(A ad) {
            this.ad = ad;
            // Returns a single dynamic proxy that implements all five callback interfaces, so one
            // Load class serves every format; each call is recorded by method name and returns
            // null.
            return (C) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                    MediationInterstitialAdCallback.class, MediationRewardedAdCallback.class,
                    MediationBannerAdCallback.class, MediationNativeAdCallback.class, MediationAppOpenAdCallback.class},
                    (proxy, method, args) -> {
                        events.add(method.getName());
                        return null;
                    });
        }

        @Override
        public void onFailure(AdError error) {
            this.error = error;
        }
    }

    /**
     * The adapter's own unit ID goes in the custom-event server parameter field, and the tests
     * show it reaching the config server as adunit_id.
     */
    private static Bundle parameter(String soltaLinAdUnitId) {
        Bundle bundle = new Bundle();
        bundle.putString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, soltaLinAdUnitId);
        return bundle;
    }

    /**
     * Polls at most 600 times, sleeping 5 ms and advancing the main looper by 100 ms each round,
     * which is about 3 s of real time and 60 s of looper time, so both background requests and
     * delayed posts get a chance to finish; the test fails if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Shows the loaded full-screen ad's stand-in dialog, checks which Google ad unit it is, and closes it. */
    private void closeShownAd(String googleAdUnitId) {
        // The shown ad's dialog message is expected to be the mapped Google ad unit ID, which
        // shows the server's mapping was used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(googleAdUnitId, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Dismissing the dialog posts the close callbacks, and idling the main looper runs them
        // before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeSucceeds() {
        // The flag is an array so the anonymous callback can set it; checking it right after the
        // call expects initialization to finish synchronously.
        boolean[] done = new boolean[1];
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() { done[0] = true; }

            @Override
            public void onInitializationFailed(String error) {}
        }, Collections.emptyList());
        assertTrue(done[0]);
    }

    @Test
    public void interstitialLoadsConfiguredUnitAndReportsShowEvents() throws Exception {
        // Maps the adapter unit soltalin-int to a Google unit with the interstitial format.
        server.put("soltalin-int", "ca-app-pub-1/int", "interstitial");
        Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = new Load<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("soltalin-int")), load);
        await(() -> load.ad != null);
        // The first config request names the adapter's unit ID and the android platform.
        assertEquals("soltalin-int", server.requests.get(0).get("adunit_id"));
        assertEquals("android", server.requests.get(0).get("platform"));

        load.ad.showAd(activity);
        closeShownAd("ca-app-pub-1/int");
        // For an interstitial the expected order is opened, then impression, then closed.
        assertEquals(Arrays.asList("onAdOpened", "reportAdImpression", "onAdClosed"), load.events);
    }

    @Test
    public void bannerGivesItsAdView() throws Exception {
        server.put("soltalin-banner", "ca-app-pub-1/banner", "banner");
        Load<MediationBannerAd, MediationBannerAdCallback> load = new Load<>();
        adapter.loadBannerAd(
                new MediationBannerAdConfiguration(activity, parameter("soltalin-banner"), AdSize.BANNER), load);
        await(() -> load.ad != null);
        // The banner's view is an AdView bound to the mapped Google unit, and an impression is
        // reported without any show call.
        assertEquals("ca-app-pub-1/banner", ((AdView) load.ad.getView()).getAdUnitId());
        assertEquals(Arrays.asList("reportAdImpression"), load.events);
    }

    @Test
    public void rewardedReportsReward() throws Exception {
        server.put("soltalin-rv", "ca-app-pub-1/rv", "rewarded");
        Load<MediationRewardedAd, MediationRewardedAdCallback> load = new Load<>();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter("soltalin-rv")), load);
        await(() -> load.ad != null);
        load.ad.showAd(activity);
        closeShownAd("ca-app-pub-1/rv");
        // A rewarded ad adds video complete and the reward between the impression and the close.
        assertEquals(Arrays.asList("onAdOpened", "reportAdImpression", "onVideoComplete", "onUserEarnedReward",
                "onAdClosed"), load.events);
    }

    @Test
    public void rewardedInterstitialLoadsAndReportsReward() throws Exception {
        server.put("soltalin-ri", "ca-app-pub-1/ri", "rewarded_interstitial");
        Load<MediationRewardedAd, MediationRewardedAdCallback> load = new Load<>();
        adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(activity, parameter("soltalin-ri")), load);
        await(() -> load.ad != null);
        load.ad.showAd(activity);
        closeShownAd("ca-app-pub-1/ri");
        // Unlike the rewarded format, the impression comes before opened here, and onVideoStart is
        // also reported.
        assertEquals(Arrays.asList("reportAdImpression", "onAdOpened", "onVideoStart", "onVideoComplete",
                "onUserEarnedReward", "onAdClosed"), load.events);
    }

    @Test
    public void nativeAdIsMapped() throws Exception {
        server.put("soltalin-native", "ca-app-pub-1/native", "native");
        Load<UnifiedNativeAdMapper, MediationNativeAdCallback> load = new Load<>();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(activity, parameter("soltalin-native")), load);
        await(() -> load.ad != null);
        // The native mapper takes its headline, its icon drawable and a single image from the
        // loaded ad.
        assertEquals("Test ad ca-app-pub-1/native", load.ad.getHeadline());
        assertNotNull(load.ad.getIcon().getDrawable());
        assertEquals(1, load.ad.getImages().size());
    }

    @Test
    public void appOpenLoadsAndShows() throws Exception {
        server.put("soltalin-open", "ca-app-pub-1/open", "app_open");
        Load<MediationAppOpenAd, MediationAppOpenAdCallback> load = new Load<>();
        adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(activity, parameter("soltalin-open")), load);
        await(() -> load.ad != null);
        load.ad.showAd(activity);
        closeShownAd("ca-app-pub-1/open");
        assertEquals(Arrays.asList("onAdOpened", "reportAdImpression", "onAdClosed"), load.events);
    }

    @Test
    public void configIsRetriedThenCached() throws Exception {
        Load<MediationInterstitialAd, MediationInterstitialAdCallback> first = new Load<>();
        // No mapping exists yet, so the first config request fails; the mapping is added only once
        // that request has been seen.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("soltalin-late")), first);
        await(() -> server.requests.size() == 1);
        server.put("soltalin-late", "ca-app-pub-1/late", "interstitial");
        await(() -> first.ad != null);
        // Two requests: the one that failed and the retry that found the mapping.
        assertEquals(2, server.requests.size());

        Load<MediationInterstitialAd, MediationInterstitialAdCallback> second = new Load<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("soltalin-late")), second);
        await(() -> second.ad != null);
        // The count stays at 2, so the second load used the cached config and made no new request.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unknownAdUnitFailsAfterThreeTries() throws Exception {
        Load<MediationRewardedAd, MediationRewardedAdCallback> load = new Load<>();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter("soltalin-none")), load);
        await(() -> load.error != null);
        // With no mapping ever added, the load fails with the adapter's no-config code after
        // exactly three config requests.
        assertEquals(SoltaLinAdapter.ERROR_CODE_NO_CONFIG, load.error.getCode());
        assertEquals(3, server.requests.size());
    }
}
