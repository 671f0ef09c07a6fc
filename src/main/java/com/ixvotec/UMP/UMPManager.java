/*
 * Tracks ad consent by reading the User Messaging Platform's ConsentInformation and the IAB TCF
 * keys kept in default shared preferences. UpdateConsentStatus caches the purpose-consents string
 * and sets the public success flag and request state from canRequestAds. didNotConsent, didConsent
 * and logConsentInteraction read that cached string, so they see fresh values only after
 * UpdateConsentStatus has run. shouldResetConsent reads the consent age from the TC string and
 * returns true at most once per process.
 */
package com.ixvotec.UMP;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.util.NativeUtil;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;

import org.json.JSONObject;

public class UMPManager
{
    public enum ConsentRequestState { UnFinished, Requesting, Loaded, Shown, Finished }
    public static boolean IsConsentRequestSuccess = false;
    public static ConsentRequestState _ConsentRequestState = ConsentRequestState.UnFinished;
    /**
     * Filled lazily by currentConsentInformation and reused on every later call.
     */
    private static ConsentInformation consentInformation;
    public static void UpdateConsentStatus()
    {
        _ConsentString = fetchConsent();
        IsConsentRequestSuccess = canRequestAds();

        if (IsConsentRequestSuccess)
        {
            _ConsentRequestState = ConsentRequestState.Finished;
        }
        else
        {
            _ConsentRequestState = ConsentRequestState.UnFinished;
        }
    }

    public static ConsentInformation currentConsentInformation() {
        // The first call needs AppActivity to supply a context.
        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(AppActivity.getContext());
        }
        return consentInformation;
    }

    public static boolean canRequestAds() {
        return currentConsentInformation().canRequestAds();
    }

    // check if needs privacy option button
    public static boolean isPrivacyOptionsRequired() {
        return currentConsentInformation().getPrivacyOptionsRequirementStatus() ==
                         ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Returns the raw stored status, or 0 when the key is absent.
     */
    public static int getCachedConsentStatus() {
        Context context = AppActivity.getContext();
        SharedPreferences consentSharedPreferences =
                context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
        return consentSharedPreferences.getInt("consent_status", 0);
    }

    public static boolean isGDPRUser() {

        AppLovinSdkConfiguration.ConsentFlowUserGeography geo = AppLovinSdk.getInstance(AppActivity.getContext()).getConfiguration().getConsentFlowUserGeography();
        return geo == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
    }

    /**
     * "-1" marks a string that has not yet been fetched; didNotConsent treats it as no consent.
     */
    private static String _ConsentString = "-1";
    private static int UMPConsentDidNotConsentReshowInDays = 30;
    /**
     * Only a purpose-consents string exactly equal to "0" counts as a refusal.
     */
    private static String UMPConsentDidNotConsentComparison = "0";
    private static int UMPConsentReshowInDays = 365;

    public static boolean didConsent() {
        return !didNotConsent();
    }

    public static boolean didNotConsent() {
        if (!_ConsentString.equals("-1")) {
            return _ConsentString.equals(UMPConsentDidNotConsentComparison);
        }
        // Reached only before UpdateConsentStatus has stored a fetched string.
        return true;
    };

    public static String fetchConsent() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppActivity.getActivityRef());
        String consent = sharedPref.getString("IABTCF_PurposeConsents", "");
        Log.d("UMP", "UMP Check Consent " + consent);
        return consent;
    };

    public static  long getConsentAge() {
        Context context = AppActivity.getContext();
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String tcfString = defaultSharedPreferences.getString("IABTCF_TCString", null);
        if (tcfString == null) {
            Log.d("UMP", "UMP Consent Days -1");
            return -1;
        }
        // Takes the six characters at indexes 1 to 6 and reads them as big-endian base-64 digits.
        // For example, "AAAABA" gives digits 0,0,0,0,1,0, which is 64. A string shorter than seven
        // characters makes substring throw.
        String extractedTCFnumber = tcfString.substring(1, 7);

        long timestamp_1 = 0;
        for(int i=0; i<extractedTCFnumber.length(); i++) {
            char c = extractedTCFnumber.charAt(i);
            final String allowed_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            // A character outside the alphabet yields -1, which is added as a digit.
            int value = allowed_chars.indexOf(c);
            timestamp_1 *= 64;
            timestamp_1 += value;
        }
        // The decoded value counts tenths of a second, so 64 becomes 6400 ms.
        long diffMillis = (System.currentTimeMillis() - timestamp_1 * 100);
        // Integer division truncates, so 1.9 elapsed days report as 1.
        long diffDays = diffMillis / (24 * 60 * 60 * 1000);
        Log.d("UMP", "UMP Consent Days " + diffDays);
        return diffDays;
    }


    private static boolean _HaveRequestedRevoke = false;

    public static boolean shouldResetConsent() {
        // After one true result, every later call in this process returns false.
        if (_HaveRequestedRevoke) {
            return false;
        }

        long age = getConsentAge();
        if (age >= 0) {
            // Refusers are asked again from day 30 onward. Others are asked only after more than
            // 365 days, so age 365 gives false and age 366 gives true.
            if (didNotConsent() && age >= UMPConsentDidNotConsentReshowInDays) {
                _HaveRequestedRevoke = true;
                return true;
            } else if (age > UMPConsentReshowInDays) {
                _HaveRequestedRevoke = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the choice and cached consent string to the attribute JSON. Any exception, such as
     * malformed attribute JSON, silently drops the event.
     */
    public static void logConsentInteraction(boolean didConsent) {
        try {
            JSONObject jo = new JSONObject(NativeUtil.getPhoenixAttributesJsonString());
            jo.put("choice", didConsent ? "confirm" : "cancel");
            jo.put("consents", _ConsentString);
            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("UMP_Consent_Complete", jo.toString());
        } catch (Exception e) {

        }
    }
}
