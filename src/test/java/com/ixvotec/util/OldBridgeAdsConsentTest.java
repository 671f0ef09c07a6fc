/*
 * Robolectric tests of the old engine's ad and consent calls through NativeUtil, checked by what
 * reaches the consent manager, AppLovin and Tenjin. Three shadows are used. One, borrowed from
 * KaConsentManagerTest, records consent results in a list shared with that class. AdsEngine
 * records ad callbacks. FlightEngine turns on EnableCMPConsent and returns the default for every
 * other flight value. setUp clears both lists, nulls the static consent manager through reflection
 * and launches the game, so each test starts as the app does. Consent answers are written where
 * the consent form stores them, then the main looper is advanced so the consent code reacts.
 */
package com.ixvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.alvolor.shared.ads.KaAdsUtil;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.core.KaSystemInfo;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.tenjin.android.TenjinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.alvolor.shared.consent.KaConsentManagerTest;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;

/** The old engine's ad and consent calls, through the program's ad and consent managers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KaConsentManagerTest.ConsentEngine.class, OldBridgeAdsConsentTest.AdsEngine.class, OldBridgeAdsConsentTest.FlightEngine.class})
public class OldBridgeAdsConsentTest {
    /** The consent results the consent code hands to the engine. */
    private static final List<String> calls = KaConsentManagerTest.calls;

    /** Records the ad results the ads code hands to the engine. */
    @Implements(KaAdsUtil.class)
    public static class AdsEngine {
        /**
         * Synchronized because ad callbacks can arrive from the GL thread while runUntil polls
         * from the test thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void nativeOnAdHidden(boolean flag) {
            calls.add("hidden " + flag);
        }

        @Implementation
        protected static void nativeOnInitialized() {
            calls.add("initialized");
        }

        /**
         * Runs at most 100 rounds. Each round advances the main looper by 100 ms and waits up to
         * one second for a no-op task on the GL thread. It returns without failing on timeout, so
         * the asserts that follow report the failure.
         */
        static void runUntil(BooleanSupplier done) throws InterruptedException {
            for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                CountDownLatch gl = new CountDownLatch(1);
                NorvanexEngine.runOnGLThread(gl::countDown);
                gl.await(1, TimeUnit.SECONDS);
            }
        }
    }

    /** The old engine's flight config: the CMP turned on, every other value left at its default. */
    @Implements(NativeUtil.class)
    public static class FlightEngine {
        /**
         * True for the EnableCMPConsent key in any table or column; every other key returns the
         * caller's default.
         */
        @Implementation protected static boolean getFlightValueBool(String table, String key, String column, boolean defaultValue) { return "EnableCMPConsent".equals(key) || defaultValue; }
        @Implementation protected static int getFlightValueInt(String table, String key, String column, int defaultValue) { return defaultValue; }
        @Implementation protected static String getFlightValueString(String table, String key, String column, String defaultValue) { return defaultValue; }
    }

    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        AdsEngine.calls.clear();
        // A fresh consent manager, as at the program's start.
        Field manager = KaConsentManager.class.getDeclaredField("cmpManager");
        manager.setAccessible(true);
        manager.set(null, null);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void getsAndShowsConsentForTheCountryTheEngineGives() {
        NativeUtil.setCountryCode("DE");
        assertEquals("DE", KaSystemInfo.getFlightCountryCode());
        // Before any request, no consent information is marked as updated.
        assertFalse(NativeUtil.IsConsentInfoUpdated());
        // The comma-separated list includes "de", matching the country code the engine set just
        // above.
        KaConsentManager.setFlightConfig(true, true, false, 755, 8760, 720, "at,de,fr", true, 5000, false, true);

        // The request completes on the main looper, so it is idled before the state is read.
        NativeUtil.GetCMPConsentInfo(true);
        ShadowLooper.idleMainLooper();
        assertTrue(NativeUtil.IsConsentInfoUpdated());
        assertTrue(NativeUtil.IsCMPPopupRequiredToShow());

        answer("1111111111", "2~1301.755"); // everything accepted

        // An all-accepted answer should give GDPR consent and start ad initialisation, clear the
        // popup requirement, and leave a privacy entry in the settings.
        assertTrue(calls.contains("gdpr consent"));
        assertTrue(calls.contains("initAd"));
        assertFalse(NativeUtil.IsCMPPopupRequiredToShow());
        assertTrue(NativeUtil.ShouldShowUMPPrivacyInSetting());
    }

    /** The person's answer to the consent form, as the form stores it. */
    private void answer(String purposes, String addtlConsent) {
        // Written with commit, not apply, so the values are stored before the looper is advanced.
        // The keys are the IAB TCF preference names. The purposes string holds one '0' or '1' per
        // purpose.
        PreferenceManager.getDefaultSharedPreferences(game).edit()
                .putString("IABTCF_TCString", "CQdWToAQdWToAEsABBENBkEAAP_AAAAAACiQF5wAgAAgLzAAAAAA")
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_AddtlConsent", addtlConsent)
                .commit();
        // One second of main-looper time lets the consent code's work on the new answer run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theConsentAnswerReachesAppLovinWhichServesTheOldBridgesAds() {
        NativeUtil.setCountryCode("IE");
        NativeUtil.GetCMPConsentInfo(true);
        ShadowLooper.idleMainLooper();
        // Refusing all purposes still starts ad initialisation, but AppLovin must then report no
        // user consent.
        answer("0000000000", "2~~dv.");
        assertTrue(calls.contains("initAd"));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(game));

        NativeUtil.ShowCMPPopup(true); // again, from the game's settings
        // A later acceptance from the settings popup must update AppLovin's consent flag to true.
        answer("1111111111", "2~1301.755~dv.");
        assertTrue(AppLovinPrivacySettings.hasUserConsent(game));
    }

    @Test
    public void requestsAndShowsAdsThroughTheProgramsAppLovinManager() throws Exception {
        // Initialisation is asynchronous, so runUntil waits for the shadowed nativeOnInitialized
        // callback.
        NativeUtil.InitializeApplovin();
        AdsEngine.runUntil(() -> AdsEngine.calls.contains("initialized"));
        assertFalse(NativeUtil.hasInterstitial());

        NativeUtil.RequestAds();
        // Both ad types are requested together, so the wait ends only when both report loaded.
        AdsEngine.runUntil(() -> NativeUtil.hasInterstitial() && NativeUtil.hasRewardedVideo());
        assertTrue(NativeUtil.hasInterstitial());
        assertTrue(NativeUtil.hasRewardedVideo());

        NativeUtil.showInterstitial("result", "classic", "Song", "7");
        // Showing an ad completes only when its hidden callback is recorded; the rewarded ad waits
        // for the list to hold three entries.
        AdsEngine.runUntil(() -> AdsEngine.calls.contains("hidden true"));
        NativeUtil.showRewardedVideo("revive", 0, 10, 0, "classic", "Song", "7");
        AdsEngine.runUntil(() -> AdsEngine.calls.size() == 3);
        // The interstitial's close, then the rewarded ad's close with the reward earned.
        assertEquals(List.of("initialized", "hidden true", "hidden true"), AdsEngine.calls);
        // After both ads have closed, no ad is marked as playing.
        assertFalse(NativeUtil.isPlayingAd());
    }

    @Test
    public void passesTheGoogleDmaChoiceToTenjin() {
        TenjinSDK tenjin = TenjinSDK.getInstance(game, "YOUR_TENJIN_API_KEY");
        // Cleared first so that only the two values sent by this test are compared.
        tenjin.sent.clear();
        NativeUtil.setGoogleDMA(true);
        NativeUtil.setGoogleDMA(false);
        // true maps to "granted" and false to "denied", recorded in call order.
        assertEquals(List.of("google_dma:granted", "google_dma:denied"), tenjin.sent);
    }
}
