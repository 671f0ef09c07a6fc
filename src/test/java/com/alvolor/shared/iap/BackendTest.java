/*
 * Exercises Backend against BillingStandIn as the store and a local ReceiptServer for receipt
 * checks. The Engine shadow replaces Backend's native callbacks and records each as a list of the
 * call name and chosen arguments; await idles the main looper, where billing callbacks run, until
 * a named call shows up. setUp initializes Backend, requests data for two in-app items and two
 * subscriptions and waits for the store data, so every test starts connected with products loaded.
 * The tests cover failed and paid purchases, receipt verification and its analytics log,
 * subscription replacement, restore, sync, debug consumption and reconnecting.
 */
package com.alvolor.shared.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import com.google.gson.JsonObject;
import com.miterix.PhoenixLaunch;

import dev.norvanex.lib.NorvanexActivity;

import localserver.ReceiptServer;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackendTest.Engine.class)
public class BackendTest {

    /** Records the engine's side of Backend: its native callbacks. */
    @Implements(Backend.class)
    public static class Engine {
        /**
         * A copy-on-write list lets find and all iterate while further calls are appended, even
         * from another thread, without a ConcurrentModificationException.
         */
        static final List<List<Object>> calls = new CopyOnWriteArrayList<>();

        /**
         * Slot 0 is always the call name, which find and all match on.
         */
        private static void record(Object... call) {
            calls.add(Arrays.asList(call));
        }

        @Implementation
        protected static void onInitialized() {
            record("onInitialized");
        }

        @Implementation
        protected static void onInitializeFailed(String errorMsg) {
            record("onInitializeFailed", errorMsg);
        }

        @Implementation
        protected static void onItemData(String productID, String title, String description, String localeIdentifier, float price, String currencyCode, String currencySymbol, boolean isISOFormat) {
            // Description and symbol are dropped; the asserts show slot 3, passed as
            // localeIdentifier, holding the formatted price such as "$1.99", and the last slot,
            // passed as isISOFormat, true only for vip.year.
            record("onItemData", productID, title, localeIdentifier, price, currencyCode, isISOFormat);
        }

        @Implementation
        protected static void delegateOnStoreDataReceived() {
            record("delegateOnStoreDataReceived");
        }

        @Implementation
        protected static void delegateOnTransactionStarted(String productIdentifier) {
            record("delegateOnTransactionStarted", productIdentifier);
        }

        @Implementation
        protected static void delegateOnTransactionSuccess(int state, boolean autoRenewing, String productId, String orderId, String purchaseToken, String originalJson, String signature, boolean isAcknowledged, long purchaseTime) {
            // Keeps state, autoRenewing, productId, orderId, purchaseToken and isAcknowledged, so
            // the token sits at index 5 and the state at index 1, where buyAndFinish and the tests
            // read them.
            record("delegateOnTransactionSuccess", state, autoRenewing, productId, orderId, purchaseToken, isAcknowledged);
        }

        @Implementation
        protected static void delegateOnTransactionFailed(int state, int errorCode, String errorMsg, String productId, boolean isRetryable, boolean isItemUnavailable) {
            // Keeps state, error code and product id, matching the unpaid purchase assert.
            record("delegateOnTransactionFailed", state, errorCode, productId);
        }

        @Implementation
        protected static void delegateOnRestoreFinished(int restoreState, String errorCode) {
            record("delegateOnRestoreFinished", restoreState, errorCode);
        }

        @Implementation
        protected static void delegateOnAppendSyncResult(boolean isSuccess, String productId, String orderId, String purchaseToken, boolean isAcknowledge) {
            record("delegateOnAppendSyncResult", productId, orderId, purchaseToken, isAcknowledge);
        }

        @Implementation
        protected static void delegateOnSyncFinished() {
            record("delegateOnSyncFinished");
        }
    }

    private ReceiptServer receiptServer;

    @Before
    public void setUp() throws Exception {
        // calls is static, so without clearing a call from an earlier test would satisfy the first
        // await.
        Engine.calls.clear();
        BillingStandIn.reset();
        // Prices are in micros: 1,990,000 micros is $1.99, which onItemData reports. Of the
        // subscriptions only vip.year gets true as its last argument.
        BillingStandIn.addInApp("coins", "Coins (Game)", 1_990_000, "USD");
        BillingStandIn.addInApp("noads", "No ads (Game)", 4_990_000, "USD");
        BillingStandIn.addSubscription("vip.month", "VIP month (Game)", "P1M", 9_990_000, "USD", false);
        BillingStandIn.addSubscription("vip.year", "VIP year (Game)", "P1Y", 59_990_000, "USD", true);
        // The server's address goes into the iap.receiptServer system property; tearDown stops the
        // server and clears the property again.
        receiptServer = new ReceiptServer("YOUR_PRIVATE_KEY", BillingStandIn::record);
        System.setProperty("iap.receiptServer", receiptServer.baseUrl());
        // Nulling the static client makes initialize below start without one left by an earlier
        // test.
        ReflectionHelpers.setStaticField(Backend.class, "clientManager", null);
        // Starts PhoenixLaunch, whose server the consumable test waits on for the LTV_IAP_Success
        // log.
        PhoenixLaunch.launch();
        Robolectric.buildActivity(NorvanexActivity.class).setup();

        Backend.initialize();
        // Item requests are only queued after initialization; startItemDataRequest sends all four,
        // and the test waits for store data before any test body runs.
        await("onInitialized");
        Backend.addItemDataRequest("coins", true);
        Backend.addItemDataRequest("noads", false);
        Backend.addSubscriptionItemDataRequest("vip.month");
        Backend.addSubscriptionItemDataRequest("vip.year");
        Backend.startItemDataRequest();
        await("delegateOnStoreDataReceived");
    }

    @After
    public void tearDown() {
        receiptServer.stop();
        System.clearProperty("iap.receiptServer");
    }

    /** Runs the billing callbacks (main thread) until the engine has had the named call. */
    private List<Object> await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Object> call = find(name);
            if (call != null) {
                return call;
            }
            Thread.sleep(10);
        }
        fail(name + " never reached the engine; it had " + Engine.calls);
        return null;
    }

    /**
     * First call with that name or null; unlike await it runs nothing and does not wait.
     */
    private static List<Object> find(String name) {
        for (List<Object> call : Engine.calls) {
            if (call.get(0).equals(name)) {
                return call;
            }
        }
        return null;
    }

    private static List<List<Object>> all(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> call : Engine.calls) {
            if (call.get(0).equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Polls the forms the receipt server has received for one whose "token" matches, up to 500
     * checks 10 ms apart; it sleeps between checks but does not run the main looper.
     */
    private Map<String, String> awaitReceipt(String token) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Map<String, String> form : receiptServer.received()) {
                if (token.equals(form.get("token"))) {
                    return form;
                }
            }
            Thread.sleep(10);
        }
        fail("no receipt for " + token + " reached the server");
        return null;
    }

    /** Buys with the stand-in set to paid and lets the engine finish the transaction. */
    private List<Object> buyAndFinish(String productId) throws InterruptedException {
        // Clearing first makes await return this purchase's success, not one from an earlier buy,
        // which matters when a test buys twice.
        Engine.calls.clear();
        // 11 is the state that comes back in slot 1 of the success call.
        Backend.purchase(productId, 11);
        List<Object> success = await("delegateOnTransactionSuccess");
        // Finishes with the token at index 5; the two idles let the finish's main-thread callbacks
        // run before the test reads the store state.
        Backend.finishTransaction((String) success.get(5));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return success;
    }

    @Test
    public void connectsAndHandsProductDataToTheEngine() throws Exception {
        // Four item requests in setUp mean four onItemData calls.
        assertTrue(Backend.isPurchaseReady());
        List<List<Object>> items = all("onItemData");
        assertEquals(4, items.size());
        for (List<Object> item : items) {
            if (item.get(1).equals("coins")) {
                assertEquals(Arrays.asList("onItemData", "coins", "Coins", "$1.99", 1.99f, "USD", false), item);
            }
            if (item.get(1).equals("vip.year")) {
                // The free-trial flag travels in the last slot; the shown price is the recurring one.
                assertEquals(Arrays.asList("onItemData", "vip.year", "VIP year", "$59.99", 59.99f, "USD", true), item);
            }
        }
    }

    @Test
    public void unpaidPurchaseEndsInFailureAndGrantsNothing() throws Exception {
        Engine.calls.clear();
        // Without setPaid(true) the purchase ends as USER_CANCELED, with state 7 echoed back in
        // the failure.
        Backend.purchase("coins", 7);

        assertEquals(Arrays.asList("delegateOnTransactionStarted", "coins"), await("delegateOnTransactionStarted"));
        assertEquals(Arrays.asList("delegateOnTransactionFailed", 7, BillingClient.BillingResponseCode.USER_CANCELED, "coins"),
                await("delegateOnTransactionFailed"));
        assertNull(find("delegateOnTransactionSuccess"));
        assertTrue(BillingStandIn.owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void paidConsumableIsVerifiedAcknowledgedAndConsumed() throws Exception {
        BillingStandIn.setPaid(true);
        List<Object> success = buyAndFinish("coins");

        String token = (String) success.get(5);
        // The store-side record for the token, holding orderId and the acknowledged and consumed
        // flags.
        JSONObject record = BillingStandIn.record(token);
        // state, autoRenewing, productId, orderId, token, isAcknowledged
        assertEquals(Arrays.asList("delegateOnTransactionSuccess", 11, false, "coins", record.getString("orderId"), token, false), success);
        // The success call reported isAcknowledged false, yet after finishTransaction the store
        // record is both acknowledged and consumed.
        assertTrue(record.getBoolean("acknowledged"));
        assertTrue(record.getBoolean("consumed"));

        Map<String, String> form = awaitReceipt(token);
        // In-app receipts carry productId; the subscription test reads subscriptionId instead.
        assertEquals("/platform2/verifyGoogleStoreReceipt.php", form.get("path"));
        assertEquals("coins", form.get("productId"));
        // Waits up to 15,000 ms for the analytics log whose custom fields carry the order id as
        // transaction_id, is_verified true and display_price 1.99.
        JsonObject logged = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("LTV_IAP_Success"), 15000);
        assertEquals(record.getString("orderId"), logged.getAsJsonObject("custom").get("transaction_id").getAsString());
        assertTrue(logged.getAsJsonObject("custom").get("is_verified").getAsBoolean());
        assertEquals(1.99, logged.getAsJsonObject("custom").get("display_price").getAsDouble(), 0.001);
    }

    @Test
    public void subscriptionReplacesTheOwnedOne() throws Exception {
        BillingStandIn.setPaid(true);
        String monthToken = (String) buyAndFinish("vip.month").get(5);
        List<Object> year = buyAndFinish("vip.year");

        // Slot 2 is autoRenewing, true for the year subscription.
        assertEquals(true, year.get(2));
        List<Purchase> owned = BillingStandIn.owned(BillingClient.ProductType.SUBS);
        // After buying month then year only vip.year is owned, and the month purchase's record is
        // marked replaced.
        assertEquals(1, owned.size());
        assertEquals("vip.year", owned.get(0).getProducts().get(0));
        assertTrue(BillingStandIn.record(owned.get(0).getPurchaseToken()).getBoolean("acknowledged"));
        assertTrue(BillingStandIn.record(monthToken).getBoolean("replaced"));
        assertEquals("vip.year", awaitReceipt((String) year.get(5)).get("subscriptionId"));
    }

    @Test
    public void restoreReportsOwnedItemsAsAcknowledged() throws Exception {
        BillingStandIn.setPaid(true);
        String token = (String) buyAndFinish("noads").get(5);

        Engine.calls.clear();
        Backend.restorePurchases(3);
        // Restore state 3 comes back with an empty error code, and the owned noads is reported
        // through a success call with state 3 and isAcknowledged true.
        assertEquals(Arrays.asList("delegateOnRestoreFinished", 3, ""), await("delegateOnRestoreFinished"));
        assertEquals(Arrays.asList("delegateOnTransactionSuccess", 3, false, "noads", BillingStandIn.record(token).getString("orderId"), token, true),
                find("delegateOnTransactionSuccess"));
    }

    @Test
    public void syncAppendsOwnedItemsWithOrderIdAndToken() throws Exception {
        BillingStandIn.setPaid(true);
        String token = (String) buyAndFinish("noads").get(5);

        Engine.calls.clear();
        Backend.syncPurchases();
        // The append result is only read after the sync has finished, so it must already be
        // recorded by then.
        await("delegateOnSyncFinished");
        assertEquals(Arrays.asList("delegateOnAppendSyncResult", "noads", BillingStandIn.record(token).getString("orderId"), token, true),
                find("delegateOnAppendSyncResult"));
    }

    @Test
    public void debugConsumeAllMakesItemsBuyableAgainAndStopsRetryingWhatIsGone() throws Exception {
        BillingStandIn.setPaid(true);
        buyAndFinish("noads");

        // Two passes see the same purchase: the second consume is refused, and is retried a
        // bounded number of times only.
        Backend.debugConsumeAllIap();
        Backend.debugConsumeAllIap();
        // Runs one task at a time, at most 50, so retries that never stop would leave the looper
        // busy and fail the isIdle assert instead of hanging the test.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // After consumption nothing in-app is owned, so the items can be bought again.
        assertTrue(BillingStandIn.owned(BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void reconnectsAfterTheServiceDrops() throws Exception {
        BillingStandIn.disconnect();
        // A dropped service reaches the engine as onInitializeFailed with this message.
        assertEquals(Arrays.asList("onInitializeFailed", "Billing service disconnected"), await("onInitializeFailed"));

        Backend.restorePurchases(5);
        // After the drop a restore still completes, with state 5 and an empty error code.
        assertEquals(Arrays.asList("delegateOnRestoreFinished", 5, ""), await("delegateOnRestoreFinished"));
    }
}
