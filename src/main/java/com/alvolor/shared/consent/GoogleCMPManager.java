/*
 * Decides whether a Google UMP consent form must be shown, records the player's answer, and passes
 * GDPR, CCPA, COPPA and LGPD signals to the imported ad SDKs. getUMPConsent sends US players to
 * requestCCPAConsentInfo and everyone else to requestConsent. requestConsent refreshes UMP consent
 * info, checks the stored consent date against expiry intervals, and then either loads the form or
 * goes straight to onConsentFormDismissed. On dismissal, the IAB TCF values the form keeps in the
 * default shared preferences are read, a consent flag and date are saved in a private "GoogleCMP"
 * store, and the result is pushed to the ad networks before native code is told to start ads. Init
 * must run before the consent calls, and setFlightConfig overrides the defaults and recomputes
 * which mediator is in use.
 */
package com.alvolor.shared.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.iabtcf.decoder.TCString;
import com.alvolor.shared.ads.ApplovinRewardedHandler;
import com.alvolor.shared.ads.KaAdsUtil;
import com.alvolor.shared.core.KaSystemInfo;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VunglePrivacySettings;

import dev.norvanex.lib.NorvanexActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

/**
 * Acts as the dismissal listener that showUMPPopup passes to showPrivacyOptionsForm. The consent
 * flow also calls onConsentFormDismissed(null) itself when no form is needed.
 */
public class GoogleCMPManager implements ConsentForm.OnConsentFormDismissedListener {

    /**
     * Static, so every instance shares the activity that Init last supplied. It is a weak
     * reference so a finished activity is not kept alive, and it is a raw type, so each use casts
     * to Activity and checks isActivityValid.
     */
    private static WeakReference activityRef = new WeakReference<Activity>(null);

    // GDPR
    private boolean consentInfoUpdated = false;
    /**
     * Set by requestConsent when a form must be shown and cleared only by an error-free dismissal.
     * While it is set, a failed form load falls back to nativeOnInitAd.
     */
    private boolean consentPopupRequired = false;
    /**
     * Becomes true after the first successful form load and is never reset here. showUMPPopup uses
     * it to choose between loading the form and showing it.
     */
    private boolean consentFormLoaded = false;
    // CCPA
    public static final String USER_CCPA_PERMANENTLY_OPTED_OUT = "userCCPAPermanentOptedOut";
    // LGPD
    public static final String USER_LGPD_CONSENT = "userLGPDConsent";
    // APPCHOICE
    public static final String CMP_GDPR_POPUP = "cmp_gdpr";
    /**
     * These are the labels returned by consentChoiceToString, which go to native code and to the
     * popup interaction log.
     */
    public static final String CMP_GDPR_CHOICE_VALUE_SPECIFIC_CONSENT_OBTAINED = "specific_consent_obtained";
    public static final String CMP_GDPR_CHOICE_VALUE_CONSENT = "consent";
    public static final String CMP_GDPR_CHOICE_VALUE_DENY = "deny";
    public static final String CMP_GDPR_CHOICE_VALUE_NOT_REQUIRED = "not_required";
    public static final String CMP_GDPR_CHOICE_VALUE_UNKNOWN = "unknown";

    /**
     * A stored date equal to this makes requestConsent treat consent as never given and ask again.
     */
    public static final long DEFAULT_CONSENT_DATE = 0L; // no consent date recorded
    // GDPR Flight
    private boolean cmpEnabled = true;
    /**
     * Returned by isConsentGranted when no "isConsent" value is stored. It only decides which
     * expiry interval applies.
     */
    private boolean defaultConsent = true;
    /**
     * When true, updateCCPAConsent starts from opted-out whatever the user stored, though a long
     * enough GPP string still overrides it.
     */
    private boolean defaultCcpaOptOut = false;
    /**
     * Used by updateLGPDConsent when the user has stored no LGPD choice.
     */
    private boolean defaultLgpdConsent = true;

    /**
     * When false inside the CMP geo list, IsEUGoogleActive returns false and UpdateIsUsingApplovin
     * switches to the AppLovin path.
     */
    private boolean euGoogleEnabled = true;
    /**
     * This ID is searched for in the TC string vendor consents, or in the additional-consent list
     * on the AppLovin path, where UpdateIsUsingApplovin replaces it with 1301.
     */
    private int vendorId = 755; // default use google: 755
    /**
     * 1000L makes the product long: 1000*3600*24*365 = 31,536,000,000 ms. The 30-day value,
     * 2,592,000,000 ms, would already overflow an int.
     */
    private long consentExpiryInterval = 1000L * 3600 * 24 * 365; // in millisecond // default 1 year
    private long nonConsentExpiryInterval = 1000L * 3600 * 24 * 30; // in millisecond // default 1 month
    /**
     * Comma-separated lower-case country codes. IsInCMPGeoList tests the lower-cased flight
     * country code against this text with String.contains.
     */
    private String cmpGeoList = "at,be,bg,hr,cy,cz,dk,ee,fi,fr,de,gr,hu,is,ie,it,lv,li,lt,lu,mt,nl,no,pl,pt,ro,sk,si,es,se,gb,gr";
    /**
     * When true, usingApplovin is forced on whatever the geo.
     */
    private boolean enableMax = false;

    /**
     * Created once and reused, so that removeCallbacks is given the same instance that was posted.
     */
    private Runnable loadingTimeoutTask = null;
    /**
     * How long requestConsent waits for the UMP update before the timeout task calls
     * nativeOnInitAd anyway.
     */
    private int loadingTimeoutMillis = 5000;

    /**
     * Filled by Init, replaced on every requestCCPAConsentInfo call, and fetched lazily by
     * requestConsent if it is still null.
     */
    private ConsentInformation consentInformation;

    /**
     * Stays true from the moment showUMPPopup posts the form until the next dismissal. It blocks a
     * second show and tells the dismissal handler whether to log "confirm".
     */
    private boolean popupShown = false;

    /**
     * Keeps a second requestConsentInfoUpdate from starting while one is pending. requestConsent
     * and requestCCPAConsentInfo share it; both callbacks clear it.
     */
    private boolean consentRequestInProgress = false;
    /**
     * Selects the additional-consent string over the TC string when the vendor's consent is
     * checked.
     */
    private boolean usingApplovin = false;
    private boolean flightConfigFlag = false;

    public static final int s_nAdmobConsentSuccessId = 755;

    // Pushes the stored GDPR consent to the ad networks
    private void updateGDPRConsent() {
        if (usingApplovin) {
            // The AppLovin path reads the additional-consent string; otherwise vendor consent
            // comes from the TC string.
            AppLovinPrivacySettings.setHasUserConsent(isAddtlConsentGranted(vendorId), NorvanexActivity.getContext());
        }
        // The other networks get the signal whichever mediator runs.
        {
            // MetaData and the Mintegral call need a live activity. If there is none, only
            // AppLovin, which gets the application context, has received the signal.
            Activity activity = (Activity)activityRef.get();
            if (!isActivityValid(activity)) {
                 return;
            }
            // On the AppLovin path this is the same additional-consent check made above, so every
            // network gets the same answer.
            Boolean consentGDPR = usingApplovin ? isAddtlConsentGranted(vendorId) : isVendorConsented(vendorId);
            // unity ads
            MetaData metaData=new MetaData(activity);
            metaData.set("gdpr.consent", consentGDPR);
            metaData.commit();

            // mintegral
            com.mbridge.msdk.out.MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            // Mintegral takes an int flag: 1 for consent, 0 otherwise.
            sdk.setConsentStatus(activity, consentGDPR?1:0);

            //Chartboost
            Chartboost.addDataUseConsent(activity, new GDPR(consentGDPR ? GDPR.GDPR_CONSENT.BEHAVIORAL: GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
        }
    }

    private boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return true;
    }

    /**
     * The string is read from the default preferences under IABTCF_AddtlConsent. Example:
     * "2~1.755.1301~x" splits into "2", "1.755.1301" and "x". The version is 2, and the dotted
     * part holds "755", so the check for 755 gives TRUE. An empty string, a version other than 1
     * or 2, or no "~" all give FALSE.
     */
    private Boolean isAddtlConsentGranted(int vendorId) {
        String addtlConsentString = PreferenceManager.getDefaultSharedPreferences(NorvanexActivity.getContext()).getString("IABTCF_AddtlConsent", "");
        if (!addtlConsentString.isEmpty()) {
            String[] tokens = addtlConsentString.split("~");
            String version = tokens[0];

            // Check if version is present and is either 1 or 2, otherwise return FALSE since addtlConsent format is invalid
            if (tokens.length < 2 || !(version.equals("2") || version.equals("1"))) {
                return Boolean.FALSE;
            }

            String consentPortion = tokens[1];
            // split takes a regex, so the dot is escaped. An unescaped dot would match every
            // character.
            String[] MSFT_IDs = consentPortion.split("\\.");


            boolean consentGranted = false;
            String lookingFor = String.valueOf(vendorId);
            for (String s : MSFT_IDs) {
                // This is an exact string match, so looking for 75 does not match "755".
                if (s.compareTo(lookingFor) == 0) {
                    consentGranted = true;
                    break;
                }
            }

            return consentGranted;
        }

        return Boolean.FALSE;
    }

    /**
     * US path. It only refreshes consent info and logs whether privacy options are required; it
     * neither loads a form nor calls nativeOnInitAd. forceShow is accepted but not read.
     */
    private void requestCCPAConsentInfo(boolean forceShow) {
        consentInformation = UserMessagingPlatform.getConsentInformation(NorvanexActivity.getContext());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // Skipped while any request is in progress.
        if(!consentRequestInProgress) {
            Activity activity = (Activity)activityRef.get();
            if (!isActivityValid(activity)) {
                return;
            }
            // Set before the asynchronous call, so a second call that arrives before either
            // callback does nothing.
            consentRequestInProgress = true;
            consentInformation.requestConsentInfoUpdate(activity, params, () -> {
                // Marks the info as fresh even though no form decision is made on this path.
                consentInfoUpdated = true;
                consentRequestInProgress = false;

                if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                    Log.d("GoogleCMPManager", "should show ccpa");
                } else {
                    Log.d("GoogleCMPManager", "should not show ccpa");
                }

            }, formError -> {
                consentRequestInProgress = false;
                Log.d("GoogleCMPManager", "request CCPA consent failed: " + formError.getMessage());
            });
        } 
    }

    /**
     * GDPR path. Outside the CMP geo list, or with CMP disabled, it only marks the info as updated
     * and returns. That return calls neither onConsentFormDismissed nor nativeOnInitAd.
     */
    private void requestConsent(boolean forceShow) {
        Log.d("GoogleCMPManager", "getConsent");
        if (!cmpEnabled || !IsInCMPGeoList()) {
            Log.d("GoogleCMPManager", "no need to update info, set to true");
            consentInfoUpdated = true;
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        if (consentInformation == null) {
            consentInformation= UserMessagingPlatform.getConsentInformation(NorvanexActivity.getContext());            
        }
        
        // In case loading takes too long, use default value
        Log.d("GoogleCMPManager", "CMPLoadingTimeOut start");
        // The timeout and its removal both go through a main-looper handler, so the fallback runs
        // on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        if (!consentRequestInProgress) {

        // Once info has been fetched, later calls skip the network. They reload the form if a
        // popup is still pending, or run the dismissal steps directly.
        if(consentInfoUpdated) {
            if(consentPopupRequired) {
                Log.d("GoogleCMPManager", "cmp popup is required");
                this.loadConsentForm(forceShow);
            } else {
                this.onConsentFormDismissed(null);
            }
            return;
        }
        consentRequestInProgress = true;

                if (loadingTimeoutTask == null) {
                    loadingTimeoutTask = () -> {
                        Log.d("GoogleCMPManager", "CMPLoadingTimeOut execute");
                        KaConsentUtil.nativeOnInitAd(); // timeout, continue anyway
                    };
                }
        // Posted before the request starts. If the success callback does not remove it within
        // loadingTimeoutMillis (5000 ms by default), native code is told to init ads.
        handler.postDelayed(loadingTimeoutTask, loadingTimeoutMillis);

        Activity activity = (Activity)activityRef.get();
        if (!isActivityValid(activity)) {
            // The flag is cleared so that a later call can try again. The timeout posted above
            // stays queued.
            consentRequestInProgress = false;
            return;
        }
        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            if (loadingTimeoutTask != null) {
                handler.removeCallbacks(loadingTimeoutTask);
            }
            Log.d("GoogleCMPManager", "CMPLoadingTimeOut stop");
            consentInfoUpdated = true;
            consentRequestInProgress = false;
            Log.d("GoogleCMPManager", String.format("ConsentInfo Updated: status: %d", consentInformation.getConsentStatus()));
            long lastConsentDate = getConsentDate();
            boolean isConsented = isConsentGranted();

            // check required -> reset date
            // check obtained -> check expire time -> reset date
            if( consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                Log.d("GoogleCMPManager", "Required, reset date to default");
                lastConsentDate = DEFAULT_CONSENT_DATE;
            }
            else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                // A date still at the default is not checked for expiry. Because the status is not
                // NOT_REQUIRED, it leads to the popup below.
                if(lastConsentDate != DEFAULT_CONSENT_DATE) {
                    long expireInterval = 0;
                    if (isConsented) {
                        expireInterval = consentExpiryInterval;
                    }
                    else {
                        expireInterval = nonConsentExpiryInterval;
                    }
                    Log.d("GoogleCMPManager", String.format("Check expire time: last: %d, current: %d, interval: %d", lastConsentDate, System.currentTimeMillis(), expireInterval));
                    // Example: a player consented 400 days ago and the interval is 365 days, so
                    // the difference is larger than the interval and the date resets, which shows
                    // the popup. With no consent stored, the 30-day interval applies instead.
                    if(System.currentTimeMillis() - lastConsentDate > expireInterval) {
                        Log.d("GoogleCMPManager", "Obtained but expired, reset date to default");
                        lastConsentDate = DEFAULT_CONSENT_DATE;
                    }
                }
            }

            // Check condition of show or not

            if(consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && lastConsentDate == DEFAULT_CONSENT_DATE) {
                // show popup
                consentPopupRequired = true;
                Log.d("GoogleCMPManager", "cmp popup is required");
                // With forceShow, the form is shown once loaded. Without it, the form is only
                // preloaded for a later showUMPPopup.
                loadConsentForm(forceShow);
            } else {
                // Treated as an error-free dismissal, which records consent when the status is
                // OBTAINED and calls nativeOnInitAd.
                this.onConsentFormDismissed(null);
            }
                }, formError -> {
                    // The timeout task is not removed here, so the timeout is what still starts
                    // ads after a failed request.
                    consentRequestInProgress = false;
                    Log.d("GoogleCMPManager", "request consent failed: " +  formError.getMessage());
                });
            } else {
                // A call made while an update is pending removes the queued timeout task.
                if (loadingTimeoutTask != null) {
                    handler.removeCallbacks(loadingTimeoutTask);
                    Log.d("GoogleCMPManager", "CMPLoadingTimeOut stop");
                }
            }
    }

    /**
     * Falls back to defaultConsent when nothing has been saved yet.
     */
    private boolean isConsentGranted() {
        return getPrefs().getBoolean("isConsent", defaultConsent);
    }

    private long getConsentDate() {
        return getPrefs().getLong("consentDate", DEFAULT_CONSENT_DATE);
    }

    /**
     * This private store holds only what this class writes. The IABTCF and IABGPP keys come from
     * the default shared preferences instead.
     */
    private SharedPreferences getPrefs() {
        return NorvanexActivity.getContext().getSharedPreferences("GoogleCMP", Context.MODE_PRIVATE);
    }

    /**
     * The vendor consent set is decoded from IABTCF_TCString, and its text form is stripped of
     * braces and spaces before being split on commas. For example, {1, 755, 800} becomes
     * "1,755,800", which contains 755. An empty set gives false.
     */
    private Boolean isVendorConsented(int vendorId) {
        // Return if vendorId is among the vendor consents of the TC string

        String consentString = PreferenceManager.getDefaultSharedPreferences(NorvanexActivity.getContext()).getString("IABTCF_TCString", "");
        TCString tcString = TCString.decode(consentString);
        String tempString = tcString.getVendorConsent().toString(); // IDs of consented vendors

        StringBuilder filtered = new StringBuilder(tempString.length());

        for (int i = 0; i < tempString.length(); i++) { // filter out braces and spaces
            char current = tempString.charAt(i);

            if(!(current == '{' || current == '}' || current == ' ')) {
                filtered.append(current);
            }
        }

        tempString = filtered.toString();
        if(!tempString.isEmpty()) {
            boolean hasConsent = false;
            String[] consents = tempString.split(",");
            String lookingFor = String.valueOf(vendorId);
            for(String s: consents) {
                if(s.compareTo(lookingFor) == 0) {
                    hasConsent = true;
                    break;
                }
            }
            return hasConsent;
        }
        return false;
    }


    /**
     * Posted to the main thread. A form is loaded only when privacy options are REQUIRED and a
     * form is available; the other two branches only log.
     */
    private void loadConsentForm(boolean forceShow) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                if (consentInformation.isConsentFormAvailable())
                {
                    Log.d("GoogleCMPManager", "Start loading consent form");
                    Activity activity = (Activity)activityRef.get();
                    if (!isActivityValid(activity)) {
                        return;
                    }
                    UserMessagingPlatform.loadConsentForm(activity, consentForm -> {
                            consentFormLoaded = true;
                            Log.d("GoogleCMPManager", "Popup is loaded");
                            if(forceShow) {
                                // The 500 ms delay posts the show after the load callback returns.
                                // showUMPPopup(true) now takes its show branch because
                                // consentFormLoaded is set.
                                handler.postDelayed(()->{this.showUMPPopup(true);}, 500);
                            }
                        }, formError -> {
                            Log.d("GoogleCMPManager", "load consent fail" +  formError.getMessage());
                            // This runs only while a popup is pending, so a failure during a
                            // user-requested reopen does not start ads again.
                            if (consentPopupRequired) KaConsentUtil.nativeOnInitAd(); // form failed, continue anyway
                        }
                    );
                }
                else {
                    Log.d("GoogleCMPManager", "UMP failed to show consent revocation due to unavailable consent form.");
                }
            }
            else {
                Log.d("GoogleCMPManager", "UMP Privacy Option not required.");
            }
        });
    }

    private void logPopupInteraction(String choice) {
        ArrayList<String> params = new ArrayList<>();
        // Each accept call appends a key and its value to params, which are then sent as one flat
        // string array.
        ApplovinRewardedHandler.BiConsumerCompat<String, Object> addParam = (ApplovinRewardedHandler.BiConsumerCompat<String, Object>) (key, value) -> ApplovinRewardedHandler.addPair(params, key, value);

        String purposeConsentString = PreferenceManager.getDefaultSharedPreferences(NorvanexActivity.getContext()).getString("IABTCF_PurposeConsents", "");

        // The label is computed from the raw string before an empty value becomes "-1". Inside the
        // CMP geo, an empty string therefore logs "unknown".
        addParam.accept("player_choice", consentChoiceToString(purposeConsentString));
        if (purposeConsentString.isEmpty()) {
            purposeConsentString = "-1";
        }
        addParam.accept("detail", purposeConsentString);

        addParam.accept("source", CMP_GDPR_POPUP);
        addParam.accept("type", CMP_GDPR_POPUP);
        addParam.accept("choice", choice);

        addParam.accept("consents", purposeConsentString);

        String[] strArrayParams = params.toArray(new String[0]);
        KaAdsUtil.nativeLogPhoenixEventByArray("Interact_With_Popup", strArrayParams);
    }

    /**
     * Replaces the static activity reference, which all instances share, and fetches UMP consent
     * info.
     */
    public void Init(WeakReference<Activity> _activityRef) {
        activityRef = _activityRef;
        consentInformation = UserMessagingPlatform.getConsentInformation(NorvanexActivity.getContext());        
    }

    public boolean IsEUGoogleActive() {
        return IsInCMPGeoList() && euGoogleEnabled;
    }

    /**
     * True only for the flight country code "us", in any letter case.
     */
    public boolean IsInCCPAList() {
        String countryCode = KaSystemInfo.getFlightCountryCode();

        if (!countryCode.isEmpty() &&
             countryCode.equalsIgnoreCase("us")) {
            return true;
        }
        return false;
    }

     public boolean IsInCMPGeoList() {
        String countryCode = KaSystemInfo.getFlightCountryCode();
        if( !countryCode.isEmpty() && cmpGeoList.contains(countryCode.toLowerCase()) )
        {
             return true;
        }
        return false;
    }

    /**
     * Asks UMP only when CMP is enabled and the player is in either the GDPR geo list or the US.
     * Before Init, isPrivacyOptionsRequired returns false.
     */
    public boolean ShouldShowUMPPrivacyInSetting(){
        if (cmpEnabled && (IsInCMPGeoList() || IsInCCPAList())) {
            return isPrivacyOptionsRequired();
        }
        return false;
    }

    // Calculate if using Applovin
    public void UpdateIsUsingApplovin()
    {
        // Max enabled, or in CMP geo and EU google not active -> applovin
        usingApplovin = enableMax || (IsInCMPGeoList() && !IsEUGoogleActive());
        // setFlightConfig writes vendorId just before calling here, so its value stands unless
        // AppLovin is chosen.
        if (usingApplovin) {
            Log.d("GoogleCMPManager", "[GEO] Using AppLovin: " + usingApplovin + ", EnableMax=" + enableMax + ", InCMPGeo=" + IsInCMPGeoList() + ", EUGoogleActive=" + IsEUGoogleActive());
            vendorId = 1301;
        }
    }

    /**
     * The purpose-consent string holds one character per purpose. Inside the geo list: "11111"
     * gives consent, "10110" gives specific_consent_obtained, "0000" gives deny, and "" gives
     * unknown. With CMP disabled or outside the geo list, the result is always not_required.
     */
    public String consentChoiceToString(String purposeConsentString) {
        if (cmpEnabled && IsInCMPGeoList()) {
            if (!purposeConsentString.isEmpty()) {
                if (!purposeConsentString.contains("0")) {
                    return CMP_GDPR_CHOICE_VALUE_CONSENT;
                }
                else {
                    if (purposeConsentString.contains("1")) {
                        return CMP_GDPR_CHOICE_VALUE_SPECIFIC_CONSENT_OBTAINED;
                    }
                    else {
                        return CMP_GDPR_CHOICE_VALUE_DENY;
                    }
                }
            }
        }
        else {
            return CMP_GDPR_CHOICE_VALUE_NOT_REQUIRED;
        }
        return CMP_GDPR_CHOICE_VALUE_UNKNOWN;
    }

    /**
     * US players get only the CCPA info refresh. Everyone else goes through the GDPR flow, which
     * may show the form.
     */
    public void getUMPConsent(boolean forceShow) {

        if (IsInCCPAList()) {
            requestCCPAConsentInfo(forceShow);
        }
        else {
            requestConsent(forceShow);
        }
    }

    public boolean isEnableMax() {
        return enableMax;
    }

    public boolean getIsCMPPopupRequiredToShow() {
        return consentPopupRequired;
    }

    public boolean getIsConsentInfoUpdated() {
        return consentInfoUpdated;
    }

    /**
     * Returns false before Init or a request has set consentInformation.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation != null &&
                consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @Override
    public void onConsentFormDismissed(@Nullable FormError formError) {
        // popupShown is read before it is cleared, and it is cleared before the error check, so
        // even a failed form can be shown again.
        boolean wasPopupShown = popupShown;

        popupShown = false;


        // On an error, the popup stays pending, nativeOnInitAd is not called, and COPPA is not
        // updated.
        if (formError != null) {
            Log.d("GoogleCMPManager", "error: " + formError.getMessage());
            return;
        }
        consentPopupRequired = false;
        Log.d("GoogleCMPManager", "onConsentFormDismissed popup showed:" + wasPopupShown);

        // The US path sends CCPA signals only and does not call nativeOnInitAd here.
        if(IsInCCPAList()) {
            updateCCPAConsent();
        }
        else {
            // Native code receives the label derived from the purpose consents.
            KaConsentUtil.nativeSetPianoSaveGDPR(consentChoiceToString(PreferenceManager.getDefaultSharedPreferences(NorvanexActivity.getContext()).getString("IABTCF_PurposeConsents", "")));

            // The consent flag and date are written only for OBTAINED. Other statuses leave the
            // stored values alone; the native side is told to start ads either way.
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                boolean isConsentOptionGranted = false;
                if(usingApplovin) {
                    isConsentOptionGranted = isAddtlConsentGranted(vendorId);
                }
                else {
                    isConsentOptionGranted = isVendorConsented(vendorId);
                }

                if (isConsentOptionGranted) {

                    Log.d("GoogleCMPManager","after require, consent");

                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("isConsent", true);
                    // Both branches stamp the current time, which restarts the 365-day or 30-day
                    // expiry window checked by requestConsent.
                    editor.putLong("consentDate", System.currentTimeMillis());
                    editor.apply();
                } else {
                    Log.d("GoogleCMPManager","after require, no consent, set value");

                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("isConsent", false);
                    editor.putLong("consentDate", System.currentTimeMillis());
                    editor.apply();
                }

                // Runs after the preferences are written, though it reads the TC or
                // additional-consent strings directly rather than the saved flag.
                updateGDPRConsent();

                // Only a dismissal of a form that showUMPPopup actually showed is logged as
                // "confirm".
                if (wasPopupShown) {
                    logPopupInteraction("confirm");
                }
            }
            KaConsentUtil.nativeOnInitAd();
        }
        // Runs after every error-free dismissal in both regions.
        updateCOPPAConsent();
    }

    public void setFlightConfig(boolean _cmpEnabled, boolean _defaultConsent, boolean _defaultCcpaOptOut,
        int _vendorId, int _consentExpiryHours, int _nonConsentExpiryHours, String _cmpGeoList, boolean _euGoogleEnabled, int _cmpLoadingTimeoutMillis, boolean _enableMax, boolean _flightConfigFlag) {
            cmpEnabled = _cmpEnabled;
            defaultConsent = _defaultConsent;
            defaultCcpaOptOut = _defaultCcpaOptOut;

            vendorId = _vendorId;
            // The int hours are multiplied by a long, so the result cannot overflow. For example,
            // 8760 hours becomes 31,536,000,000 ms.
            consentExpiryInterval = _consentExpiryHours * 1000L * 3600;
            nonConsentExpiryInterval = _nonConsentExpiryHours * 1000L * 3600;

            cmpGeoList = _cmpGeoList;

            euGoogleEnabled = _euGoogleEnabled;

            loadingTimeoutMillis = _cmpLoadingTimeoutMillis;

            // enableMax
            enableMax = _enableMax;

            flightConfigFlag = _flightConfigFlag;
            // Recomputed last because enableMax, the geo list and euGoogleEnabled may all have
            // changed.
            UpdateIsUsingApplovin();
    }

    /**
     * true means opted out. It takes effect on the next updateCCPAConsent.
     */
    public void setUserCCPAConsent(boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(USER_CCPA_PERMANENTLY_OPTED_OUT, value);
        editor.apply();
    }
    public void setUserLGPDConsent(boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(USER_LGPD_CONSENT, value);
        editor.apply();
    }

    /**
     * If no form has loaded yet, it loads one, and with true the form is shown after the load. The
     * form is shown through showPrivacyOptionsForm with this object as the dismissal listener.
     */
    public void showUMPPopup(boolean updateConsentAfterDismiss) {
        if (!consentFormLoaded) {
            Log.d("GoogleCMPManager", "Popup Not loaded yet");
            loadConsentForm(updateConsentAfterDismiss);
        }
        else {
            if (!popupShown)
            {
                Activity activity = (Activity)activityRef.get();
                if (!isActivityValid(activity)) {
                    return;
                }
                popupShown = true;
                Log.d("GoogleCMPManager", "Show cmp popup");
                Handler handler = new Handler(Looper.getMainLooper());
                if (!IsInCCPAList()) {
                    // The "show" event is logged only outside the US, which matches the GDPR-only
                    // "confirm" log in onConsentFormDismissed.
                    logPopupInteraction("show");
                }
                handler.post(() -> {
                    Log.d("GoogleCMPManager", "Show Consent form");
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, this);
                });
            }
        }
    }

    public void updateCCPAConsent() {
        String consentString = PreferenceManager.getDefaultSharedPreferences(NorvanexActivity.getContext()).getString("IABGPP_HDR_GppString", "");

        // With defaultCcpaOptOut true, the result is opted-out whatever value is stored.
        boolean donotSell = defaultCcpaOptOut || getPrefs().getBoolean(USER_CCPA_PERMANENTLY_OPTED_OUT, defaultCcpaOptOut);

        // if consent string is valid
        if (consentString != null && consentString.length() >= 10) {
            if (consentString.charAt(9) == 'V') {
                donotSell = true;
            }
            else {
                donotSell = false;
            }
        }
        Log.d("GoogleCMPManager", "updateCCPAConsent donotSell:" + donotSell);

        // Every network gets the signal whichever mediator runs.
        {
            // unity ads
            MetaData metaData=new MetaData(NorvanexActivity.getContext());
            // Unity, Vungle and Bigo take a consent flag, the inverse of donotSell. Most of the
            // other calls take the opt-out value directly.
            metaData.set("privacy.consent", !donotSell);
            metaData.commit();

            // applovin
            AppLovinPrivacySettings.setDoNotSell(donotSell);

            // ironsource
            LevelPlay.setMetaData("do_not_sell", String.valueOf(donotSell));

            // vungle
            VunglePrivacySettings.setCCPAStatus(!donotSell);

            // mintegral
            com.mbridge.msdk.out.MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            sdk.setDoNotTrackStatus(donotSell);

            // Pangle
            PangleMediationAdapter.setPAConsent(donotSell?0:1);

            //Chartboost
            Chartboost.addDataUseConsent(NorvanexActivity.getContext(), new CCPA(donotSell ? CCPA.CCPA_CONSENT.OPT_OUT_SALE: CCPA.CCPA_CONSENT.OPT_IN_SALE));

            //User Privacy String (IAB US Privacy String)
            InneractiveAdManager.setUSPrivacyString(donotSell ? "1YYN" : "1YNN");

            BigoAdSdk.setUserConsent(NorvanexActivity.getContext(), ConsentOptions.CCPA, !donotSell);
        }

            //Facebook
        if (donotSell) {
            // When opted out, Facebook gets the "LDU" data processing option. Otherwise an empty
            // array is passed.
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 0);
        } else {
            AdSettings.setDataProcessingOptions(new String[] {});
        }
    }

    public void updateCOPPAConsent() {
        Log.d("COPPA", "updateCOPPAConsent");

        // The value passed is the constant true, not anything stored.
        BigoAdSdk.setUserConsent(NorvanexActivity.getContext(), ConsentOptions.COPPA, true);
    }

    public void updateLGPDConsent() {
        Log.d("LGPD", "updateLGPDConsent");

        // Uses the stored LGPD choice, or defaultLgpdConsent (true) if the user set none.
        boolean consent = getPrefs().getBoolean(USER_LGPD_CONSENT, defaultLgpdConsent);
        Log.d("LGPD", "set consent: " + (consent?"true":"false"));

        BigoAdSdk.setUserConsent(NorvanexActivity.getContext(), ConsentOptions.LGPD, consent);
    }
}
