/*
 * Drives BillingManager through NativeUtil's entry points against the BillingStandIn billing
 * client, with the Engine shadow replacing NativeUtil's native callbacks and queries. setUp clears
 * recorded calls, rebuilds the store catalogue, builds AppActivity and resets BillingManager's and
 * PlayPassManager's static fields by reflection, so each test starts fresh. Each test starts
 * billing, triggers a purchase, subscription, upgrade or restore, then waits for the matching
 * callback and parses its JSON argument. PREREG is never added to the store, and oldpack is in the
 * store but must not be reported as owned after a restore.
 */
package com.alvolor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.ixvotec.util.NativeUtil;

import dev.norvanex.app.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingManagerTest.Engine.class)
public class BillingManagerTest {
    /**
     * Every product id is this prefix plus a suffix; each constant below names one catalogue
     * entry.
     */
    private static final String PKG = "com.alvolor.pianotiles2gp.";
    private static final String COINS = PKG + "h1";
    private static final String NO_ADS = PKG + "noads.p5";
    private static final String PREREG = PKG + "preregreward";
    private static final String WEEK = PKG + "vipweek.s7";
    private static final String MONTH = PKG + "vipmonth.s10";
    private static final String PLAY_PASS = PKG + "playpass";

    /** The old engine's side of NativeUtil: records callbacks, answers queries with defaults. */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * Each entry is the callback name, a space and its argument, or just the name when there
         * is no argument. A CopyOnWriteArrayList lets the test iterate while callbacks are
         * appended from another thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation protected static void onTransactionCompleted(String info) { calls.add("onTransactionCompleted " + info); }
        @Implementation protected static void onTransactionFailed(String info) { calls.add("onTransactionFailed " + info); }
        @Implementation protected static void onTransactionRestored(String info) { calls.add("onTransactionRestored " + info); }
        @Implementation protected static void onSubTransactionCompleted(String info) { calls.add("onSubTransactionCompleted " + info); }
        @Implementation protected static void onSubTransactionFailed(String info) { calls.add("onSubTransactionFailed " + info); }
        @Implementation protected static void onSubTransactionRestored(String info) { calls.add("onSubTransactionRestored " + info); }
        @Implementation protected static void onRestoreEmpty() { calls.add("onRestoreEmpty"); }
        @Implementation protected static void onGetAllIapDetails(String data) { calls.add("onGetAllIapDetails " + data); }
        @Implementation protected static void onGetAllSubDetails(String data) { calls.add("onGetAllSubDetails " + data); }
        @Implementation protected static void setPlayPassStatus(boolean active) { calls.add("setPlayPassStatus " + active); }
        @Implementation protected static void setHasCheckPlayPass() { calls.add("setHasCheckPlayPass"); }
        @Implementation protected static void onDebugConsume(String id) { calls.add("onDebugConsume " + id); }
        /**
         * Text lookups return "text:" plus the key, which the dialog test matches against the
         * dialog title.
         */
        @Implementation protected static String getLanguageTextByKey(String key) { return "text:" + key; }
        @Implementation protected static String getIAPLoggingInfo() { return "{}"; }
        @Implementation protected static String getPhoenixAttributesJsonString() { return "{}"; }
        @Implementation protected static String getLoggingSource() { return ""; }
        @Implementation protected static String getIapSubOrderIds() { return ""; }
        /**
         * Flight-value lookups return the caller's default, so the managers run on their built-in
         * defaults.
         */
        @Implementation protected static boolean getFlightValueBool(String table, String key, String column, boolean defaultValue) { return defaultValue; }
        @Implementation protected static int getFlightValueInt(String table, String key, String column, int defaultValue) { return defaultValue; }
        @Implementation protected static float getFlightValueFloat(String table, String key, String column, float defaultValue) { return defaultValue; }
    }

    private Activity activity;

    @Before
    public void setUp() {
        Engine.calls.clear();
        BillingStandIn.reset();
        // Prices are in micros: 990_000 is 0.99 USD, which the first test expects as price_amount
        // 0.99 and price "$0.99".
        BillingStandIn.addInApp(COINS, "Coins", 990_000, "USD");
        BillingStandIn.addInApp(NO_ADS, "No ads", 4_990_000, "USD");
        // Play Pass is a zero-priced in-app product. Granting it in detectsPlayPass leads to a
        // Play Pass status of true.
        BillingStandIn.addInApp(PLAY_PASS, "Play Pass", 0, "USD");
        BillingStandIn.addInApp(PKG + "oldpack", "Old pack", 1_990_000, "USD");
        // "P1W" and "P1M" are ISO 8601 periods of one week and one month.
        BillingStandIn.addSubscription(WEEK, "VIP week", "P1W", 4_990_000, "USD", false);
        BillingStandIn.addSubscription(MONTH, "VIP month", "P1M", 9_990_000, "USD", false);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // A new BillingManager replaces any instance an earlier test left behind; currentProduct
        // and PlayPassManager's instance are cleared for the same reason.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", new BillingManager());
        ReflectionHelpers.setStaticField(BillingManager.class, "currentProduct", null);
        ReflectionHelpers.setStaticField(PlayPassManager.class, "instance", null);
    }

    /** The old engine starts billing with AppInfo's product lists; the store lacks some of them. */
    private void start() throws InterruptedException {
        // Start-up counts as done once onGetAllSubDetails has reached the engine.
        NativeUtil.initBillingClient();
        await("onGetAllSubDetails");
    }

    /** Runs the billing callbacks (main thread) until the engine has had the named call. */
    private String await(String name) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, idling the main looper each round so billing callbacks
        // delivered there can run. It returns the text after the name, so "onTransactionFailed
        // {...}" yields "{...}". If the name never appears, fail reports the calls seen, and the
        // return after it is never reached.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String call = find(name);
            if (call != null) {
                return call.substring(name.length()).trim();
            }
            Thread.sleep(10);
        }
        fail(name + " never reached the engine; it had " + Engine.calls);
        return null;
    }

    private static String find(String name) {
        for (String call : Engine.calls) {
            // Accepts the exact name or the name followed by a space, so a search never matches a
            // different callback whose name merely begins with it.
            if (call.equals(name) || call.startsWith(name + " ")) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns null when no element has that productId, which the tests use to assert that a
     * product is absent.
     */
    private static JSONObject byId(JSONArray array, String productId) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("productId").equals(productId)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void initialisesAndSendsProductDetailsEvenWithAProductTheStoreLacks() throws Exception {
        start();
        JSONArray iaps = new JSONArray(await("onGetAllIapDetails"));
        assertEquals(0.99, byId(iaps, COINS).getDouble("price_amount"), 1e-9);
        assertEquals("$0.99", byId(iaps, COINS).getString("price"));
        // PREREG is missing from the store, so only its entry is left out and the rest of the list
        // still arrives.
        assertNull(byId(iaps, PREREG));
        // Subscription details keep the price in micros, here the 9_990_000 given in setUp.
        assertEquals(9_990_000, byId(new JSONArray(await("onGetAllSubDetails")), MONTH).getLong("price_amount_micros"));
        assertTrue(NativeUtil.getIsBillingManagerInit());
    }

    @Test
    public void unpaidPurchaseFailsAndGrantsNothing() throws Exception {
        start();
        NativeUtil.purchaseProduct(COINS);
        // setPaid was not called, so the purchase ends with USER_CANCELED and nothing is owned or
        // completed.
        JSONObject failed = new JSONObject(await("onTransactionFailed"));
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), failed.getString("ResponseCode"));
        assertNull(find("onTransactionCompleted"));
        assertTrue(BillingStandIn.owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void paidConsumableIsConsumedAndReported() throws Exception {
        start();
        // With setPaid(true) the purchase completes. The coins are consumed, which the store
        // records under the returned purchase token.
        BillingStandIn.setPaid(true);
        NativeUtil.purchaseProduct(COINS);
        JSONObject done = new JSONObject(await("onTransactionCompleted"));
        assertEquals(COINS, done.getJSONArray("ProductIds").getString(0));
        assertTrue(BillingStandIn.record(done.getString("PurchaseToken")).getBoolean("consumed"));
    }

    @Test
    public void subscribesThenUpgrades() throws Exception {
        start();
        BillingStandIn.setPaid(true);
        NativeUtil.subscribeProduct(WEEK);
        assertEquals(WEEK, new JSONObject(await("onSubTransactionCompleted")).getJSONArray("ProductIds").getString(0));

        // Cleared so that await finds the upgrade's completion and not the earlier week
        // completion.
        Engine.calls.clear();
        NativeUtil.upgradeSubscriptionProduct(MONTH);
        assertEquals(MONTH, new JSONObject(await("onSubTransactionCompleted")).getJSONArray("ProductIds").getString(0));
        List<Purchase> owned = BillingStandIn.owned(BillingClient.ProductType.SUBS);
        // The upgrade replaces the week subscription, leaving a single owned subscription, the
        // month.
        assertEquals(1, owned.size());
        assertEquals(MONTH, owned.get(0).getProducts().get(0));
    }

    @Test
    public void restoreReportsOwnedItemsAndSkipsUnknownOnes() throws Exception {
        // oldpack is owned in the store before billing starts; only NO_ADS, bought during the
        // test, should be reported.
        BillingStandIn.grant(activity.getPackageName(), PKG + "oldpack");
        start();
        BillingStandIn.setPaid(true);
        NativeUtil.purchaseProduct(NO_ADS);
        await("onTransactionCompleted");
        assertTrue(NativeUtil.getIsProductOwned(NO_ADS));

        // Cleared so that await returns the restore callback and not the purchase's.
        Engine.calls.clear();
        NativeUtil.restoreAllProduct();
        assertEquals(NO_ADS, new JSONObject(await("onTransactionRestored")).getJSONArray("ProductIds").getString(0));
        // Although the store holds oldpack, NativeUtil does not report it as owned.
        assertFalse(NativeUtil.getIsProductOwned(PKG + "oldpack"));
    }

    @Test
    public void detectsPlayPass() throws Exception {
        // Granted before start so the ownership check made during start-up finds it; the status
        // reaches the engine as the string "true".
        BillingStandIn.grant(activity.getPackageName(), PLAY_PASS);
        start();
        assertEquals("true", await("setPlayPassStatus"));
        assertTrue(NativeUtil.HasCheckedPlayPassStatus());
    }

    @Test
    public void showsBillingUnavailableWhenNotReady() throws Exception {
        // Billing was never started, so the purchase shows a dialog instead. Idling runs the
        // posted dialog code, and the title comes from getLanguageTextByKey as
        // "text:Billing_Unavailable_Title".
        NativeUtil.purchaseProduct(COINS);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("text:Billing_Unavailable_Title", shadowOf(dialog).getTitle().toString());
    }
}
