/*
 * Runs the AdMob path of the ads manager end to end in one test. With consent never initialised,
 * initialize picks the AdMob mediator, and interstitial and rewarded ads are then loaded, shown
 * and closed. Static state left by other tests is reset by reflection first, and the recorded
 * engine calls are checked after each step.
 */
package com.alvolor.shared.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvolor.shared.consent.KaConsentManager;

import dev.norvanex.app.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsEngine.class, AdsEngine.Tenjin.class})
public class KaAdsManagerAdMobTest {

    /**
     * GoogleAdManager is one instance per process, so the engine's whole sequence runs in one test:
     * tuning, init, preload, interstitial, rewarded.
     */
    @Test
    public void admobInitialisesPreloadsShowsAndRewards() throws Exception {
        // The call list and the mediator and consent statics are shared across tests in the
        // process, so they are cleared before the activity is built.
        AdsEngine.calls.clear();
        KaAdsManagerLevelPlayTest.clearStatic(KaAdsManager.class, "mediator");
        KaAdsManagerLevelPlayTest.clearStatic(KaConsentManager.class, "cmpManager");
        Robolectric.buildActivity(AppActivity.class).setup();
        KaAdsManagerLevelPlayTest.engineConfig();

        // Consent not set up: no geo rule applies and AdMob serves the ads.
        KaAdsManager.initialize();
        KaAdsManager.requestInterstitial();
        KaAdsManager.requestRewardedVideo();
        AdsEngine.runUntil(() -> KaAdsManager.hasInterstitial() && KaAdsManager.hasRewardedVideo());

        assertTrue(KaAdsManager.getMediator() instanceof AdMobMediator);
        assertEquals(1, AdsEngine.named("initialized").size());
        assertTrue(AdsEngine.named("LTV_Ad_Init").get(0).contains("mediation=Google, success=True"));
        assertEquals("AdMob default", KaAdsManager.getInterstitialMediationGroupName());
        // With no load failure yet, the failure message reads unknown.
        assertEquals("unknown", KaAdsManager.getIntADLoadFailedMessage());

        KaAdsManager.showInterstitial("result", "classic", "song", "12");
        AdsEngine.runUntil(() -> !AdsEngine.named("hidden").isEmpty());
        assertEquals("hidden true on GLThread", AdsEngine.named("hidden").get(0));
        assertEquals(1, AdsEngine.named("resetIntTimer false").size());
        // Index 1 is the second interstitial event, the success that follows the attempt.
        assertTrue(AdsEngine.named("LTV_Ad_Interstitial").get(1).contains("state=success"));
        assertTrue(AdsEngine.named("tenjin applovin").get(0).contains("\"format\":\"interstitial\""));
        assertFalse(KaAdsManager.isPlayingAd());

        // Cleared so the rewarded checks see only this show's calls.
        AdsEngine.calls.clear();
        // A negative amount is reported as a spend: 20 gives coin_gain=20 and -1 gives
        // ticket_spend=1.
        KaAdsManager.showRewardedVideo("revive", 20, 0, -1, "classic", "song", "12");
        AdsEngine.runUntil(() -> !AdsEngine.named("hidden").isEmpty());
        assertEquals("hidden true on GLThread", AdsEngine.named("hidden").get(0));
        assertEquals(1, AdsEngine.named("resetIntTimer true").size());
        String success = AdsEngine.named("LTV_Ad_Video").get(1);
        assertTrue(success, success.contains("coin_gain=20") && success.contains("ticket_spend=1"));
    }
}
