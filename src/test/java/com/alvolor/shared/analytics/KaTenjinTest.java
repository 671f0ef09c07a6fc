/*
 * Drives KaTenjin through initialization, connect, a custom event, a purchase and an ad
 * impression, and checks the exact entries recorded in the TenjinSDK instance's sent list, in call
 * order. It then checks that KaTenjin's installation id is non-empty and is the same value
 * IAPLogger holds.
 */
package com.alvolor.shared.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.miterix.unifiediap.IAPLogger;
import com.tenjin.android.TenjinSDK;

import dev.norvanex.lib.NorvanexActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaTenjinTest {

    @Test
    public void initializesWithConsentAndSendsEventsTransactionsAndAdRevenue() throws Exception {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        // GDPR applies and purpose consents are stored in the default preferences before
        // initialize(true), so initialization runs with consent already on record.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1111").commit();
        // The asserts read sent from this instance, so the test relies on KaTenjin reaching the
        // same object through getInstance.
        TenjinSDK tenjin = TenjinSDK.getInstance(activity, "YOUR_TENJIN_API_KEY");

        KaTenjin.initialize(true);
        // Clearing after initialize drops whatever initialization recorded, so the expected list
        // starts at the connect entry.
        tenjin.sent.clear();
        KaTenjin.connect();
        KaTenjin.logEvent("level_up");
        // All values go in as strings; the transaction entry shows them in the order product id,
        // currency, quantity, unit price, purchase data, signature.
        HashMap<String, String> purchase = new HashMap<>();
        purchase.put("product_id", "coins_100");
        purchase.put("currency", "USD");
        purchase.put("quantity", "2");
        purchase.put("unit_price", "0.99");
        purchase.put("purchase_data", "{\"orderId\":\"GPA.1\"}");
        purchase.put("data_signature", "sig");
        KaTenjin.logTransaction(purchase);
        KaTenjin.logAdImpressionIronSource(new JSONObject().put("revenue", 0.01));

        assertEquals(List.of("connect:store=googleplay params=[ip_address, advertising_id, developer_device_id, "
                        + "limit_ad_tracking, referrer, platform, os_version, device_model, device_brand, "
                        + "connection_type, app_version, locale, build_id]",
                "event:level_up",
                "transaction:coins_100,USD,2,0.99,{\"orderId\":\"GPA.1\"},sig",
                "ad_impression_ironsource:{\"revenue\":0.01}"), tenjin.sent);
        String installId = KaTenjin.getAnalyticsInstallationId();
        assertFalse(installId.isEmpty());
        // Reads IAPLogger's private analyticsInstallationId field by reflection to prove KaTenjin
        // handed its id over.
        assertEquals(installId, ReflectionHelpers.getField(IAPLogger.getInstance(), "analyticsInstallationId"));
    }
}
