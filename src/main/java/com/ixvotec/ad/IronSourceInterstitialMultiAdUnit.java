/*
 * Spreads interstitials across several ad units and shows the most valuable loaded one. Flight
 * config read in the constructor chooses between three tiered units, each of which can be switched
 * off, and a single unit; the same flags then guard every other method. createIntAdListener must
 * run before createInterstitialAd, isAdReady or isPlayingAd: it builds each
 * LevelPlayInterstitialAd, pairs it with a handler and registers that handler in the list scanned
 * by selectBestAdUnit. At show time a loaded handler that reports Meta or Google wins outright;
 * otherwise the one with the highest revenue wins, and its handler shows the ad.
 */
package com.ixvotec.ad;

import android.util.Log;

import com.alvolor.helpers.FlightHelper;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class IronSourceInterstitialMultiAdUnit {
    /**
     * Ad unit ids, one per tier; each is passed to the LevelPlayInterstitialAd built for that
     * tier.
     */
    public static final String interstitialHighAdKey = "mk41dkmwgf3w6jlu";
    public static final String interstitialMedAdKey = "uor5e0o3q7yi3p6z";
    public static final String interstitialLowAdKey = "dkpkr90weii14lbe";
    public static final String interstitialNoMultiAdKey = "5ahvrt71xjv7odoe";

    /**
     * All flags start false; when multi-ad is off, the tier flags are never read and stay false,
     * so only the single unit is used.
     */
    private boolean enableMultiAd = false;
    private boolean enableHigh = false;
    private boolean enableMed = false;
    private boolean enableLow = false;

    private LevelPlayInterstitialAd highAd;
    private LevelPlayInterstitialAd medAd;
    private LevelPlayInterstitialAd lowAd;
    private LevelPlayInterstitialAd noMultiAd;

    private IronSourceNewInterstitialHandler highHandler;
    private IronSourceNewInterstitialHandler medHandler;
    private IronSourceNewInterstitialHandler lowHandler;
    private IronSourceNewInterstitialHandler noMultiHandler;

    /**
     * Raw list of IronSourceNewInterstitialHandler in registration order (high, medium, low),
     * which settles ties in selectBestAdUnit.
     */
    private List handlers = new ArrayList();

    public IronSourceInterstitialMultiAdUnit() {
        // Each flag falls back to true when the config gives no value.
        enableMultiAd = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdInt", "value", true);
        if(enableMultiAd)
        {
            enableHigh = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntHigh", "value", true);
            enableMed = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntMed", "value", true);
            enableLow = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntLow", "value", true);
        }
    }

    public enum ESHOW_INT_AD_UNIT {
        NONE,
        INT_LOW,
        INT_MED,
        INT_HIGH,
        INT_NO_MULTI
    };

    /**
     * Result of a selection: the unit to show and whether it was picked as preferred; NONE means
     * no handler had a loaded ad.
     */
    class SelectedAdUnit {
        ESHOW_INT_AD_UNIT adUnit = ESHOW_INT_AD_UNIT.NONE;
        boolean isPreferred = false;
    }

    private SelectedAdUnit selectBestAdUnit() {
        SelectedAdUnit selectedAdUnit = new SelectedAdUnit();
        IronSourceNewInterstitialHandler target = null;

        for(int i = 0; i < handlers.size(); ++i){
            IronSourceNewInterstitialHandler temp = (IronSourceNewInterstitialHandler)handlers.get(i);
            // Handlers without a successfully loaded ad are skipped.
            if(!temp.IsAdLoadedSuccess())
            {
                continue;
            }

            boolean isMetaAd = temp.getIsMetaOrGoogle();

            // The first loaded handler in list order that reports Meta or Google wins and stops
            // the scan, whatever its revenue.
            if(isMetaAd)
            {// Meta or Google as preferred
                selectedAdUnit.isPreferred = true;
                target = temp;
                break;
            }

            if(target == null){
                target = temp;
            }else{

                {// compare revenue
                    // If either handler has no ad info, this candidate is skipped and the current
                    // target is kept.
                    if (temp.getLoadedAdInfo() == null || target.getLoadedAdInfo() == null) {
                        continue;
                    }

                    boolean targetIsMeta = target.getIsMetaOrGoogle();

                    Log.d("MultiAdUnit", " temp:" + isMetaAd + " revenue:" + temp.getLoadedAdInfo().getRevenue() + " \ntargetIsMeta:" + targetIsMeta + " revenue:" + target.getLoadedAdInfo().getRevenue());

                    // Revenue must be strictly greater to replace the target, so on a tie the
                    // earlier handler stays: with high and medium both at 0.01, high is kept.
                    if (temp.getLoadedAdInfo().getRevenue() > target.getLoadedAdInfo().getRevenue()) {
                        target = temp;
                    }
                }
            }
        }

        // The chosen handler is mapped back to its enum value by comparing references against the
        // four handler fields.
        if (target != null) {
            if (target == lowHandler) {
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_LOW;
            } else if (target == medHandler) {
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_MED;
            } else if (target == highHandler) {
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_HIGH;
            } else if (target == noMultiHandler) {
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_NO_MULTI;
                // The single unit never reports preferred, even when it was chosen through the
                // Meta or Google branch.
                selectedAdUnit.isPreferred = false;
            }
        }

        Log.d("MultiAdUnit", "curIntAdUnit:"+selectedAdUnit.adUnit.toString());
        return selectedAdUnit;
    }

    /**
     * The ad object and the handler of every enabled unit are each created only once, and the
     * handler is attached as the ad's listener; contains() keeps a repeated call from
     * adding a handler twice.
     */
    public void createIntAdListener() {
        if(enableMultiAd)
        {
            if(enableHigh)
            {
                if (highAd == null) {
                    highAd = new LevelPlayInterstitialAd(interstitialHighAdKey);
                }
                if (highHandler == null) {
                    highHandler = new IronSourceNewInterstitialHandler(highAd, IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT.INT_HIGH);
                }
                highAd.setListener(highHandler);
                if(!handlers.contains(highHandler))
                {
                    handlers.add(highHandler);
                }
            }

            if(enableMed)
            {
                if (medAd == null) {
                    medAd = new LevelPlayInterstitialAd(interstitialMedAdKey);
                }
                if (medHandler == null) {
                    medHandler = new IronSourceNewInterstitialHandler(medAd, IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT.INT_MED);
                }
                medAd.setListener(medHandler);
                if(!handlers.contains(medHandler))
                {
                    handlers.add(medHandler);
                }
            }

            if(enableLow)
            {
                if (lowAd == null) {
                    lowAd = new LevelPlayInterstitialAd(interstitialLowAdKey);
                }
                if (lowHandler == null) {
                    lowHandler = new IronSourceNewInterstitialHandler(lowAd, IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT.INT_LOW);
                }
                lowAd.setListener(lowHandler);
                if(!handlers.contains(lowHandler))
                {
                    handlers.add(lowHandler);
                }
            }
        }
        else
        {
            if (noMultiAd == null) {
                noMultiAd = new LevelPlayInterstitialAd(interstitialNoMultiAdKey);
            }
            if (noMultiHandler == null) {
                noMultiHandler = new IronSourceNewInterstitialHandler(noMultiAd, IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT.INT_NO_MULTI);
            }
            noMultiAd.setListener(noMultiHandler);
            if(!handlers.contains(noMultiHandler))
            {
                handlers.add(noMultiHandler);
            }
        }
    }

    /**
     * The null checks make this do nothing for any unit whose listener has not been set up yet.
     */
    public void createInterstitialAd(){
        if(enableMultiAd)
        {
            if(enableHigh && (highHandler != null))
            {
                highHandler.createInterstitialAd();
            }

            if(enableMed && (medHandler != null))
            {
                medHandler.createInterstitialAd();
            }

            if(enableLow && (lowHandler != null))
            {
                lowHandler.createInterstitialAd();
            }
        }
        else
        {
            if(noMultiHandler != null)
            {
                noMultiHandler.createInterstitialAd();
            }
        }
    }

    /**
     * Builds one labelled section per enabled unit; a unit that has loaded successfully
     * contributes only its label, such as High:, before the next section.
     */
    public String getIntLoadFailedMessage()
    {
        String msg = "";
        if(enableMultiAd)
        {
            if(enableHigh)
            {
                msg += "High:";
                if(highHandler == null)
                {
                    msg += "Int High Ad not init";
                }
                else if(!highHandler.IsAdLoadedSuccess())
                {
                    msg += highHandler.getLoadFailedMessage();
                }
            }

            if(enableMed)
            {
                msg += "\nMed:";
                if(medHandler == null)
                {
                    msg += "Int Med Ad not init";
                }
                else if(!medHandler.IsAdLoadedSuccess())
                {
                    msg += medHandler.getLoadFailedMessage();
                }
            }

            if(enableLow)
            {
                msg += "\nLow:";
                if(lowHandler == null)
                {
                    msg += "Int Low Ad not init";
                }
                else if(!lowHandler.IsAdLoadedSuccess())
                {
                    msg += lowHandler.getLoadFailedMessage();
                }
            }
        }
        else
        {
            msg += "NoMultiAd:";
            if(noMultiHandler == null)
            {
                msg += "NoMulti Ad not init";
            }
            else if(!noMultiHandler.IsAdLoadedSuccess())
            {
                msg += noMultiHandler.getLoadFailedMessage();
            }
        }

        return msg;
    }

    /**
     * ORs the ready state across the enabled units, so it is true if any one of them reports a
     * ready ad.
     */
    public boolean isAdReady(){
        boolean isReady = false;
        if(enableMultiAd)
        {
            if(enableHigh)
            {
                isReady |= highAd.isAdReady();
            }

            if(enableMed)
            {
                isReady |= medAd.isAdReady();
            }

            if(enableLow)
            {
                isReady |= lowAd.isAdReady();
            }
        }
        else
        {
            isReady = noMultiAd.isAdReady();
        }

        return isReady;
    }

    /**
     * True if the handler of any enabled unit reports that it is showing an ad.
     */
    public boolean isPlayingAd() {
        boolean isPlaying = false;
        if(enableMultiAd)
        {
            if(enableHigh)
            {
                isPlaying |= highHandler.isPlayingAd();
            }

            if(enableMed)
            {
                isPlaying |= medHandler.isPlayingAd();
            }

            if(enableLow)
            {
                isPlaying |= lowHandler.isPlayingAd();
            }
        }
        else
        {
            isPlaying = noMultiHandler.isPlayingAd();
        }

        return isPlaying;
    }

    /**
     * Selection runs once here; in multi-ad mode, NONE falls to the default case and nothing is
     * shown. The isPreferred flag is passed on to the chosen handler.
     */
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        SelectedAdUnit selectedAdUnit = selectBestAdUnit();
        if(enableMultiAd)
        {
            switch (selectedAdUnit.adUnit) {
                case INT_LOW:
                    Log.d("MultiAdUnit", "showInterstitial low");
                    if(enableLow) {
                        lowHandler.showInterstitial(source, gameMode, songName, musicId, selectedAdUnit.isPreferred);
                    }
                    break;
                case INT_MED:
                    Log.d("MultiAdUnit", "showInterstitial med");
                    if(enableMed) {
                        medHandler.showInterstitial(source, gameMode, songName, musicId, selectedAdUnit.isPreferred);
                    }
                    break;
                case INT_HIGH:
                    Log.d("MultiAdUnit", "showInterstitial high");
                    if(enableHigh) {
                        highHandler.showInterstitial(source, gameMode, songName, musicId, selectedAdUnit.isPreferred);
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // In single-unit mode the handler is called whatever the selection returned, including
            // NONE.
            noMultiHandler.showInterstitial(source, gameMode, songName, musicId, selectedAdUnit.isPreferred);
        }
    }
}
