package com.alvolor.helpers;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers user consent through the User Messaging Platform.
 */
public class GoogleMobileAdsConsentManager {

  // Hashed test device id used for the consent debug settings
  private final String testDeviceId = "";

  /** Interface definition for a callback to be invoked when consent gathering is complete. */
  public interface OnConsentGatheringCompleteListener {
    /**
     * error is null when consent gathering finished without a failure.
     */
    void consentGatheringComplete(FormError error);
  }

  private final ConsentInformation consentInformation;

  private static GoogleMobileAdsConsentManager instance = null;

  /** Helper variable to determine if the app can request ads. */
  public boolean canRequestAds() {
    // Reads the consent state the UMP SDK already holds. It can be true before gatherConsent
    // finishes if consent was stored in an earlier session.
    return consentInformation.canRequestAds();
  }

  /**
   * Helper variable to determine if the privacy options form is required.
   */

  public boolean isPrivacyOptionsRequired() {
    return consentInformation.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
  }


  /**
   * Not synchronized, so call it from one thread. Only the first Context is used, and later
   * arguments are ignored.
   */
  public static GoogleMobileAdsConsentManager getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleMobileAdsConsentManager(context);
    }
    return instance;
  }

  /** Private constructor. */
  private GoogleMobileAdsConsentManager(Context context) {
    consentInformation = UserMessagingPlatform.getConsentInformation(context);
  }

  public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener){
    UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
  }


  /**
   * Helper method to call the UMP SDK methods to request consent information and load/show a
   * consent form if necessary.
   */
  public void gatherConsent(
      Activity activity, OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {

    // Debug settings built from testDeviceId are attached to every consent request.
    ConsentDebugSettings debugSettings =
        new ConsentDebugSettings.Builder(activity)
            .addTestDeviceHashedId(testDeviceId)
            .build();

    // Create a ConsentRequestParameters object.
    ConsentRequestParameters params =
      new ConsentRequestParameters
        .Builder().setConsentDebugSettings(debugSettings)
        .build();

    // The listener fires once on each path: with the form result after a successful update, or
    // with the update error. If no form is required, it fires with a null error.
    consentInformation.requestConsentInfoUpdate(
        activity,
        params,
        () ->
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                formError ->
                    onConsentGatheringCompleteListener.consentGatheringComplete(formError)),
        requestConsentError ->
            onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError));
  }
}
