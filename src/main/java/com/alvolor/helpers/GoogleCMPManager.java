/*
 * Drives Google UMP ad consent through a lazily created singleton whose flags come from the
 * GoogleCMPConfig flight table. getConsent requests fresh consent status only when CMP is enabled
 * and the country code is in the configured list. onConsentInfoUpdated uses that status and the
 * date stored in the GoogleCMP preferences to decide whether the form is needed; if so, loading
 * and showing are posted to the main thread, otherwise the dismissal handler runs directly.
 * Dismissal reads the IAB strings UMP wrote, stores the outcome, passes it to AppLovin and logs an
 * analytics event. setCountryCode must run first, since an empty code keeps CMP off.
 */
package com.alvolor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ixvotec.ad.ApplovinManager;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.util.NativeUtil;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.tenjin.android.TenjinSDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class GoogleCMPManager implements ConsentForm.OnConsentFormDismissedListener {
    /**
     * Also passed as the dismissal listener in showPrivacyOptionsForm.
     */
    private static GoogleCMPManager instance = null;

    /**
     * A consentDate of 0 means no recorded decision; it makes the popup required and lets
     * InitConsent apply the flight defaults.
     */
    public static final long DEFAULT_CONSENT_DATE = 0;

    public static final String CMP_GDPR_POPUP = "cmp_gdpr";
    public static final String CMP_GDPR_CHOICE_VALUE_CONSENT = "consent";
    public static final String CMP_GDPR_CHOICE_VALUE_DENY = "deny";
    public static final String CMP_GDPR_CHOICE_VALUE_SPECIFIC_CONSENT_OBTAINED = "specific_consent_obtained";
    public static final String CMP_GDPR_CHOICE_VALUE_NOT_REQUIRED = "not_required";
    public static final String CMP_GDPR_CHOICE_VALUE_UNKNOWN = "unknown";


    private ConsentInformation consentInformation;
    private String countryCode = "";

    /**
     * Read by the game through the getters below: consentInfoUpdated turns true once status is
     * known or no request is needed, cmpPopupRequired stays true until a dismissal without error,
     * and popupLoaded turns true after a form loads.
     */
    private boolean consentInfoUpdated = false;
    private boolean cmpPopupRequired = false;
    private boolean popupLoaded = false;

    /**
     * getInstance always calls loadConfig, which overwrites every initializer here; if the lookups
     * fall back to loadConfig's defaults, cmpEnabled ends false and consentSuccessCode 1301.
     */
    private boolean cmpEnabled = true;
    private boolean defaultConsent = true;
    private boolean defaultDoNotSell = false;
    private SharedPreferences.Editor prefsEditor;
    private String legacyConsentFlag = "false";
    private boolean cmpOptIn = true;
    private boolean cmpOptOut = true;
    private boolean cmpOptOutRequestAd = true;
    private int consentSuccessCode = 2878;

    private long consentYesReshowMillis = 31536000000L;
    private long consentNoReshowMillis = 2592000000L;

    private String cmpGeoList = "at,be,bg,hr,cy,cz,dk,ee,fi,fr,de,gr,hu,is,ie,it,lv,li,lt,lu,mt,nl,no,pl,pt,ro,sk,si,es,se,gb,gr";



    private GoogleCMPManager()
    {
    }

    private void loadConfig()
    {
        cmpEnabled = FlightHelper.getFlightValue(FlightHelper.FlightTable.EnableFeatures, "EnableCMPConsent", FlightHelper.FlightColumn.value, false);
        defaultConsent = FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultConsent", FlightHelper.FlightColumn.value, true);
        defaultDoNotSell = FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultDoNotSell", FlightHelper.FlightColumn.value, false);
        cmpOptIn =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpOptIn", FlightHelper.FlightColumn.value, true);
        cmpOptOut =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpOptOut", FlightHelper.FlightColumn.value, true);
        cmpOptOutRequestAd =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpOptOutRequestAd", FlightHelper.FlightColumn.value, true);
        consentSuccessCode = FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentSuccessString", FlightHelper.FlightColumn.value, 1301);

        // The int hours are multiplied by the long 3600000, so the arithmetic is done in long:
        // 8760 h gives 31,536,000,000 ms (365 days) and 720 h gives 2,592,000,000 ms (30 days).
        consentYesReshowMillis =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentYesReshowHrs", FlightHelper.FlightColumn.value, 8760) * 3600000L;
        consentNoReshowMillis =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpConsentNoReshowHrs", FlightHelper.FlightColumn.value, 720) * 3600000L;
        cmpGeoList =  FlightHelper.getFlightValue("GoogleCMPConfig", "CmpGeoList", FlightHelper.FlightColumn.value, "at,be,bg,hr,cy,cz,dk,ee,fi,fr,de,gr,hu,is,ie,it,lv,li,lt,lu,mt,nl,no,pl,pt,ro,sk,si,es,se,gb,gr");

    }
    public static GoogleCMPManager getInstance()
    {
        // Creation fetches ConsentInformation from the Cocos2dx context and reads the config, so
        // the first call needs that context to be available.
        if (instance == null)
        {
            instance = new GoogleCMPManager();
            instance.initConsentInfo();
        }
        return instance;
    }

    private void initConsentInfo()
    {
        consentInformation = UserMessagingPlatform.getConsentInformation(Cocos2dxActivity.getContext());
        loadConfig();
    }

    private boolean isCountryInCmpGeo()
    {
        // Matching is substring containment in the comma list: code DE, stored as de, is found,
        // and an empty code never matches.
        return !countryCode.isEmpty() && cmpGeoList.contains(countryCode.toLowerCase());
    }

    /**
     * purpose is the IABTCF_PurposeConsents string of 0 and 1 characters: 1111 gives consent, 1011
     * specific_consent_obtained, 000 deny and empty unknown; any input gives not_required while
     * CMP is off or the country is outside the list.
     */
    private String getPlayerChoice(String purpose)
    {
        if (cmpEnabled && isCountryInCmpGeo())
        {
            if (! purpose.isEmpty()){
                if (purpose.contains("0")) {
                    if (purpose.contains("1")) {
                        return CMP_GDPR_CHOICE_VALUE_SPECIFIC_CONSENT_OBTAINED;
                    }
                    else
                    {
                        return CMP_GDPR_CHOICE_VALUE_DENY;
                    }
                }
                else
                {
                    return CMP_GDPR_CHOICE_VALUE_CONSENT;
                }
            }
            else
            {
                return CMP_GDPR_CHOICE_VALUE_UNKNOWN;
            }
        } else
        {
            return CMP_GDPR_CHOICE_VALUE_NOT_REQUIRED;
        }
    }

    /**
     * One editor is reused for every write, so each method's apply commits the puts it made.
     */
    private SharedPreferences.Editor getPrefsEditor() {
        if (prefsEditor == null) {
            prefsEditor = this.getPrefs().edit();
        }
        return prefsEditor;
    }

    private void applyConsentIfNotRequired()
    {
        // With no stored flag, hasStoredConsent falls back to defaultConsent, so under a true
        // default this branch stamps consent even before any answer.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED ||
            hasStoredConsent() ||
            (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED && checkAddtlConsent(consentSuccessCode)))
        {
            Log.d("CMPDEBUG", "not required or consent, set value");
            getPrefsEditor().putBoolean("isConsent", true);
            getPrefsEditor().putLong("consentDate", System.currentTimeMillis());
            getPrefsEditor().apply();
            AppLovinPrivacySettings.setHasUserConsent(cmpOptIn, Cocos2dxActivity.getContext());
        }

    }

    /**
     * Reads the IAB additional-consent string from default preferences, where UMP writes it. It
     * splits on ~ and needs version 1 or 2 plus a second part; the id is matched as a substring,
     * e.g. 2~45.123.678~dv.9 matches target 123. Every path returns true or false.
     */
    private Boolean checkAddtlConsent(int targetCode)
    {
        SharedPreferences sharedPreferences =
                PreferenceManager
                        .getDefaultSharedPreferences(Cocos2dxActivity.getContext());

        String addtlConsent= sharedPreferences.getString("IABTCF_AddtlConsent", "");

        if (!addtlConsent.isEmpty())
        {
            String[] parts = addtlConsent.split("~");
            String googleAcVersion = parts[0];
            if (parts.length >= 2 && (googleAcVersion.equals("2") || googleAcVersion.equals("1")))
            {
                String consentedIds = parts[1];
                if (consentedIds.contains(String.valueOf(targetCode)))
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean hasStoredConsent()
    {
        SharedPreferences preferences = getPrefs();
        return preferences.getBoolean("isConsent", defaultConsent);
    }

    private long getConsentDate()
    {
        SharedPreferences preferences = getPrefs();
        return preferences.getLong("consentDate", DEFAULT_CONSENT_DATE);
    }

    /**
     * A private GoogleCMP file for isConsent and consentDate, kept apart from the default
     * preferences that hold the IABTCF keys.
     */
    private SharedPreferences getPrefs()
    {
        return Cocos2dxActivity.getContext().getSharedPreferences("GoogleCMP", Context.MODE_PRIVATE);

    }
    private void onConsentInfoUpdated(boolean showPopup)
    {
        consentInfoUpdated = true;

        Log.d("CMPDEBUG", String.format("ConsentInfo Updated: status: %d", consentInformation.getConsentStatus()));
        long consentDate = getConsentDate();
        boolean userConsent = hasStoredConsent();

        // REQUIRED always clears the date. OBTAINED clears it once the decision is older than the
        // reshow interval, chosen by the stored answer: with the defaults a no given 31 days ago
        // is asked again, while a yes lasts 365 days.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
        {
            Log.d("CMPDEBUG", "Required, reset date to default");
            consentDate = DEFAULT_CONSENT_DATE;
        } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
        {
            if (consentDate != DEFAULT_CONSENT_DATE)
            {
                long checkTime = userConsent ? consentYesReshowMillis : consentNoReshowMillis;
                Log.d("CMPDEBUG", String.format("Check expire time: last: %d, current: %d, interval: %d", consentDate, System.currentTimeMillis(), checkTime));
                if (System.currentTimeMillis() - consentDate > checkTime)
                {
                    Log.d("CMPDEBUG", "Obtained but expired, reset date to default");
                    consentDate = DEFAULT_CONSENT_DATE;
                }
            }
        }

        // Any status but NOT_REQUIRED with no date, UNKNOWN included, schedules the form.
        // Otherwise consent is applied and the dismissal handler runs error-free as if a form had
        // closed, which also clears cmpPopupRequired.
        if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && consentDate == DEFAULT_CONSENT_DATE)
        {
            cmpPopupRequired = true;
            Log.d("CMPDEBUG", "cmp popup is required");
            scheduleConsentForm(showPopup);
        } else
        {
            applyConsentIfNotRequired();
            onConsentFormDismissed(null);
        }
    }

    private static void logConsentRequestFailure(FormError e)
    {
        Log.d("CMPDEBUG", "request consent failed: " + e.getMessage());
    }

    private void onConsentFormLoaded(boolean showPopup, ConsentForm consentForm)
    {
        // The loaded form object isn't kept; showing goes through showPrivacyOptionsForm, so only
        // popupLoaded records the load.
        popupLoaded = true;
        Log.d("CMPDEBUG", "Popup is loaded");
        if (showPopup)
        {
            showCMPPopup(true);
        }
    }
    private static void logLoadFailure(FormError e)
    {
        Log.d("CMPDEBUG", "load consent fail" + e.getMessage());
    }


    private void showPrivacyOptionsIfRequired(boolean showPopup)
    {
        // Loading happens only when privacy options are required and a form is available;
        // otherwise popupLoaded stays false.
        if (consentInformation.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
        {
            Log.d("CMPDEBUG", "UMP Privacy Option not required.");
            return;
        }

        if (consentInformation.isConsentFormAvailable())
        {
            Log.d("CMPDEBUG", "Start loading consent form");
            UserMessagingPlatform.loadConsentForm(AppActivity.getActivityRef(), (consentForm) -> {
                onConsentFormLoaded(showPopup, consentForm);
            }, GoogleCMPManager::logLoadFailure);
        }
        else
        {
            Log.d("CMPDEBUG", "UMP failed to show consent revocation due to unavailable consent form.");
        }
    }

    private static void showPrivacyOptionsForm()
    {
        Log.d("CMPDEBUG", "Show Consent form");
        UserMessagingPlatform.showPrivacyOptionsForm(AppActivity.getActivityRef(), instance);
    }

    private void scheduleConsentForm(boolean showPopup)
    {
        // Posted to the main looper so the UMP form calls run on the UI thread whatever thread
        // called in.
        new Handler(Looper.getMainLooper()).post(() -> {
           this.showPrivacyOptionsIfRequired(showPopup);
        });
    }

    private void logPopupInteraction()
    {
        String attributesJsonString = NativeUtil.getPhoenixAttributesJsonString();
        JSONObject iStartEventAttributesJsonObject = null;
        // If the attributes text fails to parse, the object stays null and no event is sent; if a
        // later put fails, the event still goes out with the fields added so far. detail is the
        // raw purpose string, or -1 when it is empty.
        try {
            iStartEventAttributesJsonObject = new JSONObject(attributesJsonString);
            SharedPreferences sharedPreferences =
                    PreferenceManager
                            .getDefaultSharedPreferences(Cocos2dxActivity.getContext());

            String purposeConsents= sharedPreferences.getString("IABTCF_PurposeConsents", "");
            String detail = purposeConsents;
            if (purposeConsents.isEmpty()){
                detail = "-1";
            }
            iStartEventAttributesJsonObject.put("player_choice", this.getPlayerChoice(purposeConsents));
            iStartEventAttributesJsonObject.put("detail", detail);
            iStartEventAttributesJsonObject.put("source", CMP_GDPR_POPUP);
            iStartEventAttributesJsonObject.put("type", CMP_GDPR_POPUP);
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Rewarded ads logging.", "JsonString = " + attributesJsonString, e);
        }

        if (iStartEventAttributesJsonObject != null)
        {
            String attributesCastedString = iStartEventAttributesJsonObject.toString();
            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("Interact_With_Popup", attributesCastedString);
        }
    }
    public void InitConsent() {
        // Applies AppLovin defaults before any UMP answer. When CMP is off, the stored flag is
        // true or cmpOptOut is set, ApplovinManager's SetDefualtNoConsent is called; otherwise
        // consent and do-not-sell get the flight defaults, but only while no consent date exists.
        // With cmpOptOut falling back to true, the first branch is taken.
        if ((!cmpEnabled || hasStoredConsent()) || cmpOptOut)
        {
            ApplovinManager.getInstance().SetDefualtNoConsent();
        } else {
            if (getConsentDate() == DEFAULT_CONSENT_DATE)
            {
                AppLovinPrivacySettings.setHasUserConsent(defaultConsent,Cocos2dxActivity.getContext());
                AppLovinPrivacySettings.setDoNotSell(defaultDoNotSell,Cocos2dxActivity.getContext());
                Log.d("CMPDDEBUG", "set default need cmp");
            }
        }

    }

    public boolean ShouldShowUMPPrivacyInSetting()
    {
        Log.d("CMPDEBUG", "1");
        // Gives true when CMP applies unless UMP reports privacy options as NOT_REQUIRED, so a
        // null ConsentInformation or an UNKNOWN status also yields true.
        if (cmpEnabled && isCountryInCmpGeo())
        {
            Log.d("CMPDEBUG", "2");
            if (consentInformation != null)
            {
                if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED)
                {
                    return false;
                }
            }
            Log.d("CMPDEBUG", "3");
            return true;
        } else
        {
           return false;
        }
    }

    public void getConsent(boolean showPopup)
    {

        Log.d("CMPDEBUG", "getConsent");
        // Outside the CMP case no request is made and consentInfoUpdated turns true at once; a
        // failed request only logs and leaves it false.
        if (cmpEnabled && isCountryInCmpGeo())
        {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            if (consentInformation == null)
            {
                consentInformation = UserMessagingPlatform.getConsentInformation(Cocos2dxActivity.getContext());
            }
            consentInformation.requestConsentInfoUpdate(
                AppActivity.getActivityRef(),
                    params,
                    () -> {
                        onConsentInfoUpdated(showPopup);
                    },
                    GoogleCMPManager::logConsentRequestFailure);
        } else
        {
            Log.d("CMPDEBUG", "no need to update info, set to true");
            consentInfoUpdated = true;
        }
    }

    public boolean getIsCMPPopupRequiredToShow()
    {
        return cmpPopupRequired;
    }

    public boolean getIsConsentInfoUpdated()
    {
        return consentInfoUpdated;
    }

    @Override
    public void onConsentFormDismissed(@Nullable FormError formError)
    {
        // A form error returns early and leaves cmpPopupRequired and the stored values unchanged.
        if (formError != null)
        {
            Log.d("CMPDEBUG", "error: "+formError.getMessage());
            return;
        }
        cmpPopupRequired = false;
        NativeUtil.closeLoadingUI();
        Log.d("CMPDEBUG", "cmp showed");
        // A yes only stores the flag; applyConsentIfNotRequired then sees it, because
        // SharedPreferences.apply updates memory at once, and stamps the date and AppLovin
        // consent. A no stores false with the current time and sets AppLovin consent to cmpOptOut.
        Boolean consentValue = checkAddtlConsent(consentSuccessCode);
        if (consentValue != null)
        {
            if (consentValue)
            {
                Log.d("CMPDEBUG", "after require, consent");
                getPrefsEditor().putBoolean("isConsent", true);
                getPrefsEditor().apply();
            } else
            {
                Log.d("CMPDEBUG", "after require, no consent, set value");
                getPrefsEditor().putBoolean("isConsent", false);
                getPrefsEditor().putLong("consentDate", System.currentTimeMillis());
                getPrefsEditor().apply();
                AppLovinPrivacySettings.setHasUserConsent(cmpOptOut, Cocos2dxActivity.getContext());
            }
        }
        applyConsentIfNotRequired();
        logPopupInteraction();

        TenjinSDK tenjinsdk = TenjinSDK.getInstance(Cocos2dxActivity.getContext(), "YOUR_TENJIN_API_KEY");
        boolean enableTenjinBaseOnCmp = FlightHelper.getFlightValue(FlightHelper.FlightTable.EnableFeatures, "TenjinOptInOutUsingCMP",FlightHelper.FlightColumn.value,false);
        // This local shadows the field and its lookup falls back to false, so Tenjin's CMP-based
        // opt in or out runs only when both flags read true.
        boolean defaultConsent = FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultConsent", FlightHelper.FlightColumn.value, false);
        if(enableTenjinBaseOnCmp && defaultConsent){
            tenjinsdk.optInOutUsingCMP();
        }
    }

    public void setCountryCode(String value)
    {
        // Stored lowercased; a null value throws NullPointerException.
        countryCode = value.toLowerCase();
    }

    public void showCMPPopup(boolean showPopup)
    {
        // Before a load has succeeded this schedules one, and its callback shows the form if
        // showPopup is true; once loaded, the privacy options form is posted to the main thread.
        if (!popupLoaded)
        {
            Log.d("CMPDEBUG", "Popup Not loaded yet");
            scheduleConsentForm(showPopup);
            return;
        }

        Log.d("CMPDEBUG", "Show cmp popup");
        new Handler(Looper.getMainLooper()).post(GoogleCMPManager::showPrivacyOptionsForm);
    }
}
