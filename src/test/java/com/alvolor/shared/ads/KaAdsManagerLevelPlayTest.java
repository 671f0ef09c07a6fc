/*
 * Tests the LevelPlay path of the ads manager, which serves the ads here because consent is set up
 * for a German user with Google's EU mediation off. Before each test, setUp resets the shared
 * statics, builds an AppActivity, and applies the consent and engine tuning. initializeAndLoad
 * then initialises, requests both ad types, and pumps until both are ready. The tests cover
 * loading, rewarded post-bid floors, interstitial and rewarded shows, and shows with nothing
 * loaded.
 */
package com.alvolor.shared.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvolor.shared.ads.levelplay.LevelPlayInterstitialSlot;
import com.alvolor.shared.ads.levelplay.LevelPlayManager;
import com.alvolor.shared.ads.levelplay.LevelPlaySlotKind;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.core.KaSystemInfo;
import com.unity3d.mediation.LevelPlay;

import dev.norvanex.app.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsEngine.class, AdsEngine.Tenjin.class})
public class KaAdsManagerLevelPlayTest {

    // Sets a private static field to null so the singleton is rebuilt on next use; the AdMob test
    // calls this too.
    static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The engine's tuning: multi RV high/med/low, single interstitial, PB1-PB2 enabled for both. */
    static void engineConfig() {
        KaAdsManager.setConfig(false, false, false, false, true, true, true, true, false, false,
                1f, 1f, "", "", true, 5f, 2, 2, 1, 1, 2500);
        // The two triples are identical, so both ad types get the same post-bid steps. The flags
        // 1,1,0,0,0 turn on only the first two steps.
        KaAdsManager.setPostBidConfig("1,1,0,0,0", "1.5,1.5", "2,2", "1,1,0,0,0", "1.5,1.5", "2,2");
    }

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built so no mediator, LevelPlay manager or consent manager
        // survives from an earlier test.
        AdsEngine.calls.clear();
        clearStatic(KaAdsManager.class, "mediator");
        clearStatic(LevelPlayManager.class, "instance");
        clearStatic(KaConsentManager.class, "cmpManager");
        Robolectric.buildActivity(AppActivity.class).setup();
        // An EU user with Google's EU mediation off: LevelPlay serves the ads.
        KaConsentManager.initialize();
        // de is both the flight country and in the de,fr list passed to the consent config below.
        KaSystemInfo.setFlightCountryCode("de");
        KaConsentManager.setFlightConfig(true, true, false, 755, 8760, 720, "de,fr", false, 5000, false, true);
        engineConfig();
    }

    private void initializeAndLoad() throws InterruptedException {
        KaAdsManager.initialize();
        KaAdsManager.requestInterstitial();
        KaAdsManager.requestRewardedVideo();
        AdsEngine.runUntil(() -> KaAdsManager.hasInterstitial() && KaAdsManager.hasRewardedVideo());
    }

    @Test
    public void initialisesLevelPlayAndLoadsWhatWasRequestedBeforeInit() throws Exception {
        initializeAndLoad();

        assertTrue(KaAdsManager.getMediator() instanceof LevelPlayMediator);
        assertEquals(1, AdsEngine.named("initialized").size());
        assertTrue(AdsEngine.named("LTV_Ad_Init").get(0).contains("mediation=LevelPlay, success=True"));
        // At least three rewarded loads, one for each multi tier.
        assertTrue(AdsEngine.named("rvLoaded").size() >= 3);
        // LevelPlay holds do_not_sell as false for this user.
        assertEquals("false", LevelPlay.getMetaData("do_not_sell"));
        assertFalse(KaAdsManager.isPlayingAd());
    }

    @Test
    public void rewardedPostBidChainTakesFloorsFromTheLoadedTier() throws Exception {
        initializeAndLoad();
        // Post-bid loads come after the tier loads, so more pumping is needed to reach five.
        AdsEngine.runUntil(() -> AdsEngine.named("rvLoaded").size() >= 5);

        // MADU tiers fill at 1 USD CPM; PB1 at 1.5 and PB2 at 2.25 (margin 1.5 each); PB3 is off.
        assertEquals(5, AdsEngine.named("rvLoaded").size());
        // The failure message begins with the disabled third step.
        assertTrue(KaAdsManager.getRewardADLoadFailedMessage().startsWith("PB3:unknown"));

        // The best bid is shown.
        KaAdsManager.showRewardedVideo("revive", 10, 0, 0, "classic", "song", "12");
        AdsEngine.runUntil(() -> !AdsEngine.named("LTV_Ad_Video").isEmpty());
        String attempt = AdsEngine.named("LTV_Ad_Video").get(0);
        // The show picks PB2, which has the highest value at 2.25.
        assertTrue(attempt, attempt.contains("waterfall_type=postbid_2") && attempt.contains("value=2.25"));
    }

    @Test
    public void interstitialShowsAndTellsTheEngineOnItsThread() throws Exception {
        initializeAndLoad();

        KaAdsManager.showInterstitial("result", "classic", "song", "12");
        AdsEngine.runUntil(() -> !AdsEngine.named("hidden").isEmpty());

        assertEquals("hidden true on GLThread", AdsEngine.named("hidden").get(0));
        assertEquals(1, AdsEngine.named("resetIntTimer false").size());
        // Index 0 is the attempt and index 1 the success, with source and count.
        assertTrue(AdsEngine.named("LTV_Ad_Interstitial").get(0).contains("state=attempt"));
        assertTrue(AdsEngine.named("LTV_Ad_Interstitial").get(1).contains("state=success, source=result, count=1"));
        // The LevelPlay impression goes to Tenjin's ironSource log and uses the key adFormat,
        // where the AdMob path used format.
        assertTrue(AdsEngine.named("tenjin ironsource").get(0).contains("\"adFormat\":\"interstitial\""));
        // The slot loads again after the close.
        AdsEngine.runUntil(KaAdsManager::hasInterstitial);
        assertTrue(KaAdsManager.hasInterstitial());
    }

    @Test
    public void rewardedShowReportsTheReward() throws Exception {
        initializeAndLoad();

        // Negative coins are a spend: -50 is reported as coin_spend=50 with coin_gain=0, and 3
        // gems as gem_gain=3.
        KaAdsManager.showRewardedVideo("revive", -50, 3, 0, "classic", "song", "12");
        AdsEngine.runUntil(() -> !AdsEngine.named("hidden").isEmpty());

        assertEquals("hidden true on GLThread", AdsEngine.named("hidden").get(0));
        assertEquals(1, AdsEngine.named("resetIntTimer true").size());
        String success = AdsEngine.named("LTV_Ad_Video").get(1);
        assertTrue(success, success.contains("state=success, source=revive, count=1, coin_gain=0, coin_spend=50, gem_gain=3"));
    }

    @Test
    public void showsWithNothingReadyEndAtOnceOnTheEngineThread() throws Exception {
        KaAdsManager.initialize();
        AdsEngine.runUntil(() -> !AdsEngine.named("initialized").isEmpty());
        // Only rewarded is requested, and the shows follow at once, so no slot has filled yet.
        KaAdsManager.requestRewardedVideo();

        // Asked before any slot has filled.
        KaAdsManager.showRewardedVideo("revive", 10, 0, 0, "classic", "song", "12");
        KaAdsManager.showInterstitial("result", "classic", "song", "12");
        // A slot that is built directly and never loaded must also end at once.
        new LevelPlayInterstitialSlot(LevelPlaySlotKind.SINGLE, "unit", null).show("result", "classic", "song", "12", false);
        AdsEngine.runUntil(() -> AdsEngine.named("hidden").size() >= 3);

        assertEquals(3, AdsEngine.named("hidden").size());
        // The flag is the isInter argument, so the rewarded show gives the one false, and the two
        // interstitial shows give true.
        assertEquals(1, AdsEngine.named("hidden false on GLThread").size());
        assertEquals(2, AdsEngine.named("hidden true on GLThread").size());
    }
}
