/*
 * Tests KaConsentManager's consent handling per flight country: EU users get the consent form,
 * whose answer is kept in the "GoogleCMP" preferences with a date and pushed to the ad SDKs, US
 * and Brazil users get opt-out signals, and other countries get defaults. Robolectric shadows
 * replace the native engine methods of KaConsentUtil and KaAdsUtil with ones that append short
 * strings to the static calls list, so tests can assert which engine calls happened and in what
 * order. Each test sets a country and flight config, triggers a consent step, then idles the main
 * looper so posted work runs.
 */
package com.alvolor.shared.consent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvolor.shared.ads.KaAdsUtil;
import com.alvolor.shared.core.KaSystemInfo;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KaConsentManagerTest.ConsentEngine.class, KaConsentManagerTest.AdsEngine.class})
public class KaConsentManagerTest {
    /** TC strings as the consent form stores them: vendors 1 and 755 consented, and none. */
    static final String TC_ACCEPT = "CQdWToAQdWToAEsABBENBkEAAP_AAAAAACiQF5wAgAAgLzAAAAAA";
    static final String TC_DECLINE = "CQdWToAQdWToAEsABBENBkEAAAAAAAAAACiQAAAAAAAA";
    // Comma-separated lower-case codes; geoListAndEuChecksFollowTheFlight shows an upper-case "IT"
    // still matches.
    static final String EU_GEO = "at,be,de,fr,it";

    // Public and static because the shadow methods are static and have no test instance to write
    // to; setUp clears it before every test.
    public static final List<String> calls = new ArrayList<>();

    // Turns ad initialization into "initAd" and the stored GDPR choice into "gdpr consent" or
    // "gdpr deny".
    @Implements(KaConsentUtil.class)
    public static class ConsentEngine {
        @Implementation
        protected static void nativeOnInitAd() {
            calls.add("initAd");
        }

        @Implementation
        protected static void nativeSetPianoSaveGDPR(String choice) {
            calls.add("gdpr " + choice);
        }
    }

    // Keeps the event name and only the first parameter starting with "choice=", e.g.
    // "Interact_With_Popup choice=show"; an event without one is recorded as the name plus a
    // trailing space.
    @Implements(KaAdsUtil.class)
    public static class AdsEngine {
        @Implementation
        protected static void nativeLogPhoenixEventByArray(String eventName, String[] params) {
            calls.add(eventName + " " + Arrays.stream(params).filter(p -> p.startsWith("choice=")).findFirst().orElse(""));
        }
    }

    private NorvanexActivity activity;

    @Before
    public void setUp() {
        calls.clear();
        // Resetting the static manager before initialize gives each test its own, as the expiry
        // test does again mid-test.
        KaConsentManager.cmpManager = null;
        activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        KaConsentManager.setActivity(activity);
        KaConsentManager.initialize();
        // Clears both Unity consent keys so later reads of true or false can only see values
        // written during this test.
        MetaData unity = new MetaData(activity);
        unity.set("gdpr.consent", null);
        unity.set("privacy.consent", null);
        unity.commit();
    }

    // Every call in this class passes these same values; only the country and the tenth argument
    // change, and withLevelPlayAsMediatorEveryNetworkGetsTheSignals passes true through it.
    private void flight(String country, boolean enableMax) {
        KaSystemInfo.setFlightCountryCode(country);
        KaConsentManager.setFlightConfig(true, true, false, 755, 8760, 720, EU_GEO, true, 5000, enableMax, true);
    }

    /** What the person chooses in the form, stored the way the consent form stores it. */
    private void answerForm(String tcString, String purposes) {
        // commit() makes the answer readable at once by whatever reads the IABTCF keys next.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", tcString)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_AddtlConsent", "2~1301.755")
                .commit();
    }

    // The manager's own record of the result: the asserts read isConsent and consentDate from
    // here.
    private SharedPreferences cmpPrefs() {
        return activity.getSharedPreferences("GoogleCMP", Context.MODE_PRIVATE);
    }

    private void getConsentAnsweringWith(String tcString, String purposes) {
        // First idle runs the posted show request; the answer is written only after that, and the
        // one-second idle runs tasks due within that second so the stored answer is picked up.
        KaConsentManager.getAndShowConsent(true);
        ShadowLooper.idleMainLooper();
        answerForm(tcString, purposes);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void euUserWhoAcceptsIsStoredAndTold() {
        flight("de", false);
        getConsentAnsweringWith(TC_ACCEPT, "1111111111");

        // Show event, stored choice, confirm event, and ad initialization last.
        assertEquals(Arrays.asList("Interact_With_Popup choice=show", "gdpr consent",
                "Interact_With_Popup choice=confirm", "initAd"), calls);
        assertTrue(cmpPrefs().getBoolean("isConsent", false));
        // consentDate must be within a minute of now, so it was written when this answer arrived.
        assertTrue(ShadowSystem.currentTimeMillis() - cmpPrefs().getLong("consentDate", 0) < 60_000);
        assertEquals(true, new MetaData(activity).get("gdpr.consent"));
        // An accepted choice gives MBridge status 1, Chartboost BEHAVIORAL and Bigo's COPPA flag
        // true; a decline below gives 0 and NON_BEHAVIORAL.
        assertEquals(1, MBridgeSDKFactory.getMBridgeSDK().getConsentStatus());
        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, Chartboost.getDataUseConsent(activity, "gdpr").getConsent());
        assertEquals(true, BigoAdSdk.getUserConsent(ConsentOptions.COPPA));
    }

    @Test
    public void euUserWhoDeclinesIsStoredAndTold() {
        flight("fr", false);
        getConsentAnsweringWith(TC_DECLINE, "0000000000");

        // For a decline only membership is checked, not order.
        assertTrue(calls.contains("gdpr deny"));
        assertTrue(calls.contains("initAd"));
        assertFalse(cmpPrefs().getBoolean("isConsent", true));
        assertEquals(false, new MetaData(activity).get("gdpr.consent"));
        assertEquals(0, MBridgeSDKFactory.getMBridgeSDK().getConsentStatus());
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, Chartboost.getDataUseConsent(activity, "gdpr").getConsent());
    }

    @Test
    public void storedChoiceIsKeptUntilItExpires() {
        flight("de", false);
        answerForm(TC_ACCEPT, "1111111111");
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms before now.
        long tenDaysAgo = ShadowSystem.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        cmpPrefs().edit().putBoolean("isConsent", true).putLong("consentDate", tenDaysAgo).commit();

        // No "Interact_With_Popup" event: with a 10-day-old stored choice the engine only hears
        // "gdpr consent" and then "initAd".
        KaConsentManager.getAndShowConsent(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("gdpr consent", "initAd"), calls);

        // A year and a day later the form is shown again and the new choice restarts the clock.
        long expired = ShadowSystem.currentTimeMillis() - 366L * 24 * 3600 * 1000;
        // 366 × 24 × 3600 × 1000 = 31,622,400,000 ms back.
        cmpPrefs().edit().putLong("consentDate", expired).commit();
        calls.clear();
        // Resets the manager and reapplies the flight, as setUp and the start of the test do,
        // before asking again.
        KaConsentManager.cmpManager = null;
        KaConsentManager.initialize();
        flight("de", false);
        KaConsentManager.getAndShowConsent(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Interact_With_Popup choice=show", calls.get(0));
        // The stored date moved more than a second past the expired one, so the new answer rewrote
        // it.
        assertTrue(cmpPrefs().getLong("consentDate", 0) > expired + 1000);
    }

    @Test
    public void everyLaterConsentRequestStillTellsTheEngine() {
        flight("de", false);
        answerForm(TC_ACCEPT, "1111111111");
        cmpPrefs().edit().putBoolean("isConsent", true).putLong("consentDate", ShadowSystem.currentTimeMillis()).commit();

        for (int i = 0; i < 3; i++) {
            // With a fresh stored choice and false passed, each of the three requests must still
            // reach initAd, giving a count of 3.
            KaConsentManager.getAndShowConsent(false);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(3, calls.stream().filter("initAd"::equals).count());
    }

    @Test
    public void nonEuUserGetsNoFormAndDefaultPrivacySignals() {
        // "jp" is not in EU_GEO, so no form is expected.
        flight("jp", false);
        KaConsentManager.getAndShowConsent(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        KaConsentManager.updateCCPAConsent();

        // Empty means not even initAd or a popup event reached the engine.
        assertTrue(calls.isEmpty());
        assertFalse(KaConsentManager.canShowConsent());
        // Defaults: no do-not-sell, Unity privacy.consent true, LevelPlay do_not_sell "false", US
        // privacy string "1YNN", and no Facebook data processing options.
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity));
        assertEquals(true, new MetaData(activity).get("privacy.consent"));
        assertEquals("false", LevelPlay.getMetaData("do_not_sell"));
        assertEquals("1YNN", InneractiveAdManager.getUSPrivacyString());
        assertArrayEquals(new String[0], AdSettings.getDataProcessingOptions());
    }

    @Test
    public void ccpaOptOutComesFromTheEngineOrTheGppString() {
        flight("us", false);
        KaConsentManager.getAndShowConsent(false);
        ShadowLooper.idleMainLooper();
        // Unlike "jp", "us" makes canShowConsent true.
        assertTrue(KaConsentManager.canShowConsent());

        // setConsent(true) here sets the opt-out: do-not-sell on, "1YYN", and the single option
        // "LDU".
        KaConsentManager.setConsent(true);
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertEquals("1YYN", InneractiveAdManager.getUSPrivacyString());
        assertArrayEquals(new String[] {"LDU"}, AdSettings.getDataProcessingOptions());

        // A GPP string decides by its tenth character, over the stored opt-out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABGPP_HDR_GppString", "DBABLA~BAN").commit();
        // The stored opt-out from setConsent(true) is overridden: with 'N' in that position
        // do-not-sell goes back off.
        KaConsentManager.updateCCPAConsent();
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity));
        assertEquals(true, new MetaData(activity).get("privacy.consent"));
        // Only the tenth character changes, to 'V', and LevelPlay's do_not_sell turns "true".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABGPP_HDR_GppString", "DBABLA~BAV").commit();
        KaConsentManager.updateCCPAConsent();
        assertEquals("true", LevelPlay.getMetaData("do_not_sell"));
    }

    @Test
    public void lgpdOptOutAndCoppaReachBigo() {
        flight("br", false);
        // Before the opt-out Bigo's LGPD consent reads true; optOutLGPD flips it while COPPA stays
        // true.
        KaConsentManager.updateLGPDConsent();
        assertEquals(true, BigoAdSdk.getUserConsent(ConsentOptions.LGPD));

        KaConsentManager.optOutLGPD();

        assertEquals(false, BigoAdSdk.getUserConsent(ConsentOptions.LGPD));
        assertEquals(true, BigoAdSdk.getUserConsent(ConsentOptions.COPPA));
    }

    @Test
    public void geoListAndEuChecksFollowTheFlight() {
        flight("IT", false);
        assertTrue(KaConsentManager.IsInCMPGeoList());
        assertTrue(KaConsentManager.IsEUGoogleActive());
        assertFalse(KaConsentManager.isEnableLevelPlay());

        KaSystemInfo.setFlightCountryCode("it");
        // Same as flight() but with the eighth argument false and the tenth true; the geo list
        // still matches, the EU Google check turns off and LevelPlay turns on.
        KaConsentManager.setFlightConfig(true, true, false, 755, 8760, 720, EU_GEO, false, 5000, true, true);
        assertTrue(KaConsentManager.IsInCMPGeoList());
        assertFalse(KaConsentManager.IsEUGoogleActive());
        assertTrue(KaConsentManager.isEnableLevelPlay());
    }

    @Test
    public void withLevelPlayAsMediatorEveryNetworkGetsTheSignals() {
        flight("de", true);
        // Starts AppLovin at no consent, so the true read later must come from the accepted form.
        AppLovinPrivacySettings.setHasUserConsent(false, activity);
        getConsentAnsweringWith(TC_ACCEPT, "1111111111");
        KaConsentManager.updateCCPAConsent();

        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(true, new MetaData(activity).get("gdpr.consent"));
        assertEquals(true, new MetaData(activity).get("privacy.consent"));
        assertEquals("false", LevelPlay.getMetaData("do_not_sell"));
    }
}
