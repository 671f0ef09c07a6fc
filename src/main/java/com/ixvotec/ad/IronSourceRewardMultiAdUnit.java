/*
 * Chooses between rewarded ad units and routes calls to their IronSourceNewRewardHandler
 * instances. Flight values read in the constructor decide between multi mode (any of high, med and
 * low units) and a single no-multi unit. createRewardAdListener creates the ads and handlers and
 * must run before createRewardAd, isPlayingAd, isRewardAdReady or showRewardedVideo, several of
 * which read the enabled handlers without null checks. When an ad is shown, selectBestAdUnit picks
 * among the ready handlers and showRewardedVideo passes the call to the chosen one.
 */
package com.ixvotec.ad;

import android.util.Log;

import com.alvolor.helpers.FlightHelper;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import java.util.ArrayList;
import java.util.List;

public class IronSourceRewardMultiAdUnit {
    /**
     * Ad unit ids used to build each LevelPlayRewardedAd; IronSourceNewRewardHandler also logs
     * them as ad_unit_id.
     */
    static final public String rewardNoMultiAdKey  = "YOUR_REWARD_NO_MULTI_AD_UNIT_ID";
    static final public String rewardHighAdKey     = "YOUR_REWARD_HIGH_AD_UNIT_ID";
    static final public String rewardMedAdKey      = "YOUR_REWARD_MED_AD_UNIT_ID";
    static final public String rewardLowAdKey      = "YOUR_REWARD_LOW_AD_UNIT_ID";

    /**
     * NONE means no ready unit was found; the other values each map to one handler.
     */
    public enum ESHOW_REWARD_AD_UNIT {
        NONE,
        REWARD_LOW,
        REWARD_MED,
        REWARD_HIGH,
        REWARD_NO_MULTI
    }

    private LevelPlayRewardedAd highAd;
    private LevelPlayRewardedAd medAd;
    private LevelPlayRewardedAd lowAd;
    private LevelPlayRewardedAd noMultiAd;

    private IronSourceNewRewardHandler highHandler;
    private IronSourceNewRewardHandler medHandler;
    private IronSourceNewRewardHandler lowHandler;
    private IronSourceNewRewardHandler noMultiHandler;
    private boolean enableHigh = false;
    private boolean enableMed = false;
    private boolean enableLow = false;
    private boolean enableMulti = false;

    /**
     * Holds the created handlers in the order they were added (high, med, low, or just no-multi);
     * selectBestAdUnit scans it in this order.
     */
    private List handlers = new ArrayList();

    /**
     * Each flag defaults to true when the flight value is missing. With multi mode off, all three
     * tier flags stay false.
     */
    public IronSourceRewardMultiAdUnit() {
        enableMulti = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRv",  "value", true);

        if (enableMulti) {
            enableHigh = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvHigh", "value", true);
            enableMed  = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvMed",  "value", true);
            enableLow  = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvLow",  "value", true);
        }
    }

    /**
     * Result of selection: the chosen unit, plus whether it was chosen through the metaOrGoogle
     * priority.
     */
    class SelectedAdUnit {
        boolean metaOrGoogle = false;
        ESHOW_REWARD_AD_UNIT adUnit = ESHOW_REWARD_AD_UNIT.NONE;
    }

    /**
     * Scans the ready handlers in list order. The first one whose getIsMetaOrGoogle is true wins
     * at once. Otherwise the one with the highest loaded revenue wins, and a tie keeps the earlier
     * handler. Example: high ready at 0.01 and med ready at 0.02, neither flagged, selects
     * REWARD_MED.
     */
    private SelectedAdUnit selectBestAdUnit() {
        SelectedAdUnit result = new SelectedAdUnit();

        IronSourceNewRewardHandler selectHandler = null;            // NO selected AD as the target to show
        for (int i = 0; i < handlers.size(); i++) {
            IronSourceNewRewardHandler temp = (IronSourceNewRewardHandler) handlers.get(i);

            if (!temp.IsAdLoadedSuccess())
                continue;

            boolean metaOrGoogle = temp.getIsMetaOrGoogle();
            if (metaOrGoogle) {
                result.metaOrGoogle = true;
                selectHandler = temp;
                break;
            }

            // The first ready handler becomes the candidate without any revenue comparison.
            if (selectHandler == null) {
                selectHandler = temp;
                continue;
            }

            // Without ad info on both sides, revenue cannot be compared, so the current candidate
            // stays.
            if (temp.getLoadedAdInfo() == null || selectHandler.getLoadedAdInfo() == null)
                continue;

            boolean targetIsMeta = selectHandler.getIsMetaOrGoogle();
            String msg = " temp:" + metaOrGoogle + " revenue:" + temp.getLoadedAdInfo().getRevenue() + " \ntargetIsMeta:" + targetIsMeta + " revenue:" + selectHandler.getLoadedAdInfo().getRevenue();

            Log.d("MultiAdUnit", msg );

            if (temp.getLoadedAdInfo().getRevenue() > selectHandler.getLoadedAdInfo().getRevenue()) {
                selectHandler = temp;
            }
        }

        // The choice is mapped back to the enum by comparing object identity with each handler
        // field.
        if (selectHandler != null) {
            if (selectHandler == lowHandler)            result.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_LOW;
            else if (selectHandler == medHandler)       result.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_MED;
            else if (selectHandler == highHandler)      result.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_HIGH;
            else if (selectHandler == noMultiHandler) {
                result.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI;
                // The no-multi unit never passes the metaOrGoogle flag on to its show call.
                result.metaOrGoogle = false;
            }
        }

        Log.d("MultiAdUnit", "curReAdUnit:" + result.adUnit.toString() );
        return result;
    }

    /**
     * 创建广告.
     */
    public void createRewardAd() {
        // Starts the first load on each enabled handler. A handler still null because
        // createRewardAdListener has not run is skipped.
        if (enableMulti) {
            if (enableHigh && highHandler != null)
                highHandler.createRewardedVideoAd();
            if (enableMed && medHandler != null)
                medHandler.createRewardedVideoAd();
            if (enableLow && lowHandler != null)
                lowHandler.createRewardedVideoAd();
        } else {
            if (noMultiHandler != null)
            noMultiHandler.createRewardedVideoAd();
        }
    }

    /**
     * Creates each enabled ad and handler once, reusing existing ones on later calls. It attaches
     * the handler as listener and adds it to handlers without duplicates.
     */
    public void createRewardAdListener() {

        if (enableMulti) {
            if (enableHigh) {
                if (highAd == null)
                    highAd = new LevelPlayRewardedAd(rewardHighAdKey);
                if (highHandler == null)
                    highHandler = new IronSourceNewRewardHandler(highAd, ESHOW_REWARD_AD_UNIT.REWARD_HIGH);

                // setListener runs on every call, even when the ad and handler already existed.
                highAd.setListener(highHandler);

                if (!handlers.contains(highHandler))
                    handlers.add(highHandler);
            }
            if (enableMed) {
                if (medAd == null)
                    medAd = new LevelPlayRewardedAd(rewardMedAdKey);
                if (medHandler == null)
                    medHandler = new IronSourceNewRewardHandler(medAd, ESHOW_REWARD_AD_UNIT.REWARD_MED);

                medAd.setListener(medHandler);

                if (!handlers.contains(medHandler))
                    handlers.add(medHandler);
            }
            if (enableLow) {
                if (lowAd == null)
                    lowAd = new LevelPlayRewardedAd(rewardLowAdKey);
                if (lowHandler == null)
                    lowHandler = new IronSourceNewRewardHandler(lowAd, ESHOW_REWARD_AD_UNIT.REWARD_LOW);

                lowAd.setListener(lowHandler);

                if (!handlers.contains(lowHandler))
                    handlers.add(lowHandler);
            }
        } else {
            if (noMultiAd == null)
                noMultiAd = new LevelPlayRewardedAd(rewardNoMultiAdKey);
            if (noMultiHandler == null)
                noMultiHandler = new IronSourceNewRewardHandler(noMultiAd, ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI);
            noMultiAd.setListener(noMultiHandler);
            if (!handlers.contains(noMultiHandler))
                handlers.add(noMultiHandler);
        }
    }

    /**
     * Builds a report with one labelled section per enabled unit. A unit that has loaded adds only
     * its label, for example "High:\nMed:Ad is requesting".
     */
    public String getRewardLoadFailedMessage() {
        String msg = "";

        if (enableMulti)
        {
            if (enableHigh) {
                msg += "High:";
                if (highHandler == null)
                    msg += "Reward High Ad not init";
                else if (!highHandler.IsAdLoadedSuccess())
                    msg += highHandler.getLoadFailedMessage();
            }

            if (enableMed) {
                msg += "\nMed:";
                if (medHandler == null)
                    msg += "Reward Med Ad not init";
                else if (!medHandler.IsAdLoadedSuccess())
                    msg += medHandler.getLoadFailedMessage();
            }

            if (enableLow) {
                msg += "\nLow:";
                if (lowHandler == null)
                    msg += "Reward Low Ad not init";
                else if (!lowHandler.IsAdLoadedSuccess())
                    msg += lowHandler.getLoadFailedMessage();
            }
        } else {
            msg += "\nNoMulti:";
            if (noMultiHandler == null)
                msg += "NoMulti Ad not init";
            else if (!noMultiHandler.IsAdLoadedSuccess())
                msg += noMultiHandler.getLoadFailedMessage();
        }
        return msg;
    }

    /**
     *
     * @return 是否正在播放视频.
     */
    public boolean isPlayingAd() {
        // Ors the playing state of the enabled handlers, so true if any tier is displaying.
        if (enableMulti) {
            boolean playing = false;
            if (enableHigh)
                playing |= highHandler.isPlayingAd();
            if (enableMed)
                playing |= medHandler.isPlayingAd();
            if (enableLow)
                playing |= lowHandler.isPlayingAd();
            return playing;
        } else {
            return noMultiHandler.isPlayingAd();
        }
    }

    /**
     *
     * @return 是否已准备好视频.
     */
    public boolean isRewardAdReady() {

        // Asks the SDK ads directly; true if any enabled tier is ready.
        if (enableMulti) {
            boolean isReady = false;
            if (enableHigh)
                isReady |= highAd.isAdReady();
            if (enableMed)
                isReady |= medAd.isAdReady();
            if (enableLow)
                isReady |= lowAd.isAdReady();
            return isReady;
        } else {
            return noMultiAd.isAdReady();
        }
    }

    /**
     * 显示并开始播放激励视频.
     */
    public void showRewardedVideo(String source, int coinChange, int gemChange, int ticketChange, String gameMode, String songName, String musicId) {

        // Selection runs before the mode check, so the no-multi path uses its result too.
        SelectedAdUnit  selectedAdUnit = selectBestAdUnit();

        Log.d("MultiAdUnit", "showRewardedVideo start adunit:" + selectedAdUnit.adUnit );

        if (enableMulti) {
            Log.d("MultiAdUnit", "showRewardedVideo start enable multi");
            // For each tier, the enable flag is checked again before that handler is called.
            switch (selectedAdUnit.adUnit) {
                case REWARD_HIGH:
                    Log.d("MultiAdUnit", "showRewardedVideo high");
                    if (enableHigh)    highHandler.showRewardedVideo(source, coinChange, gemChange, ticketChange, gameMode, songName, musicId, selectedAdUnit.metaOrGoogle);
                    break;
                case REWARD_MED:
                    Log.d("MultiAdUnit", "showRewardedVideo med");
                    if (enableMed)     medHandler.showRewardedVideo(source, coinChange, gemChange, ticketChange, gameMode, songName, musicId, selectedAdUnit.metaOrGoogle);
                    break;
                case REWARD_LOW:
                    Log.d("MultiAdUnit", "showRewardedVideo low");
                    if (enableLow)     lowHandler.showRewardedVideo(source, coinChange, gemChange, ticketChange, gameMode, songName, musicId, selectedAdUnit.metaOrGoogle);
                    break;
                // NONE reaches this branch when no unit is ready, so nothing is shown.
                default:
                    break;
            }
        } else {
            Log.d("MultiAdUnit", "showRewardedVideo start enable no multi");
            // In single-unit mode, selectBestAdUnit has already forced metaOrGoogle to false for
            // this handler.
            noMultiHandler.showRewardedVideo(source, coinChange, gemChange, ticketChange, gameMode, songName, musicId, selectedAdUnit.metaOrGoogle);
        }
    }
}
