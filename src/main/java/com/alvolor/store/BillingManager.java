/*
 * Runs in-app purchases and subscriptions for a Cocos2d-x game, sitting between a Play Billing
 * client wrapper, purchase verifiers, analytics and the game's native side, which it reaches
 * through NativeUtil. initialize builds the verifiers, the product list and the client. Once the
 * client reports it is ready, product details and purchase history are queried, and each purchase
 * from history or from onPurchasesUpdated is consumed or acknowledged and then checked first
 * locally and then on a server. The verifyBeforeReward flag sets the order: either the purchase is
 * completed first and verified afterwards, or it is verified first and completed from the
 * verification callbacks. The static currentProduct marks the purchase in flight and gates
 * analytics, and results reach the game as JSON posted to the GL thread.
 */
package com.alvolor.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.android.lib.appinfo.AppInfo;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.store.billingv3.BillingClientV3;
import com.alvolor.store.billingv3.DeviceVerifier;
import com.alvolor.store.billingv3.InAppVerifierHandler;
import com.alvolor.store.billingv3.SubscriptionVerifierHandler;
import com.alvolor.store.billingv3.iap.IapServerVerification;
import com.alvolor.store.billingv3.interfaces.AcknowledgeListener;
import com.alvolor.store.billingv3.interfaces.BillingClientListener;
import com.alvolor.store.billingv3.interfaces.ConsumeListener;
import com.alvolor.store.billingv3.interfaces.SubscriptionVerificationListener;
import com.alvolor.store.billingv3.interfaces.VerifyListener;
import com.alvolor.store.billingv3.subscription.SubscriptionServerVerification;

import dev.norvanex.app.AppActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements BillingClientListener, AcknowledgeListener, ConsumeListener {
    /**
     * Eager singleton returned by getInstance. Every callback below mutates this one object's
     * state.
     */
    private static BillingManager instance = new BillingManager();

    /**
     * Product of the purchase the user started. It is set in purchaseProduct, subscribeProduct and
     * upgradeSubscriptionProduct and cleared by the logging and error paths. While it is null,
     * most analytics log calls return early, and restoreAllPurchase treats a non-null value as a
     * purchase still in flight.
     */
    private static Product currentProduct;
    /**
     * Incremented on every successful acknowledge and every successful consume.
     * buildPhoenixEventJson sends it as the "count" field.
     */
    private static int acknowledgedCount = 0;
    /**
     * Fallback USD prices keyed by product id, filled by fillPriceMap. They are read only as the
     * "value" field of the old-format analytics event.
     */
    private static Map<String, Float> productPrices = new HashMap<>();

    // region Vars
    private BillingClientV3 billingClient;
    /**
     * Checks one-time purchases in two stages: verifyPurchase with false, then with true.
     */
    private InAppVerifierHandler inAppVerifier;
    /**
     * Subscription counterpart of inAppVerifier, with the same two-stage call pattern.
     */
    private SubscriptionVerifierHandler subscriptionVerifier;

    /**
     * Reconnect budget for onBillingServiceDisconnected. Each disconnect uses one retry, so after
     * 10 disconnects no more reconnects are scheduled.
     */
    private int retryCount = 10;
    /**
     * Set together with initializing. getIsInitialized is true only when this is true and
     * initializing is false.
     */
    private boolean initialized = false;
    /**
     * Guards initialize against re-entry while the client is still connecting. It is cleared in
     * onInitializationFinished and in onBillingServiceDisconnected.
     */
    private boolean initializing = false;
    /**
     * Set only after a successful in-app history query. getIsFetchCompleted needs both this flag
     * and subQueryDone.
     */
    private boolean inAppQueryDone = false;
    /**
     * Read from the IapVerifyBeforeUserReward flight value during initialize. When false,
     * purchases are consumed or acknowledged at once and verification only logs. When true,
     * verification must pass before the consume or acknowledge call.
     */
    private boolean verifyBeforeReward = false;
    private boolean serverVerify = false;
    private boolean logToAnalytics = true;
    /**
     * Starts true and is then rewritten by each server verification response, based on its
     * "purchaseType" field. When true, logPurchaseSuccess and logSubscriptionSuccess only write to
     * the local log instead of calling LogIAPSuccess.
     */
    private boolean isTester;
    private boolean subQueryDone = false;
    /**
     * Passed to every history query. onInitializationFinished replaces it with what the client
     * reports it supports.
     */
    private boolean useProductDetails = true;

    private final int initialCode;

    private List<Product> products = new ArrayList<>();
    /**
     * Latest owned non-consumable, subscription or Play Pass purchase, keyed by product id. It is
     * cleared before each full inventory query and rebuilt from history, acknowledgements and
     * updates. isProductOwned and debugConsumeAll read it.
     */
    private Map<String, Purchase> ownedPurchases = new HashMap<>();
    /** Details queries sent and not answered yet (one per product id). */
    private final AtomicInteger pendingDetailsQueries = new AtomicInteger();

    /**
     * Turns both store response codes and the custom codes below into text for analytics and error
     * logs. A code that is absent here is reported as "Unknown", or as its number in error logs.
     */
    private Map<Integer, String> responseCodeNames = new HashMap<Integer, String>() {{
        put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "SERVICE_TIMEOUT");
        put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "FEATURE_NOT_SUPPORTED");
        put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "SERVICE_DISCONNECTED");
        put(BillingClient.BillingResponseCode.OK, "OK");
        put(BillingClient.BillingResponseCode.USER_CANCELED, "USER_CANCELED");
        put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE");
        put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "BILLING_UNAVAILABLE");
        put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "ITEM_UNAVAILABLE");
        put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "DEVELOPER_ERROR");
        put(BillingClient.BillingResponseCode.ERROR, "ERROR");
        put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "ITEM_ALREADY_OWNED");
        put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "ITEM_NOT_OWNED");

        put(BillingClient.BillingResponseCode.NETWORK_ERROR, "NETWORK_ERROR");

        // Custom codes share this map with the store codes so that every log path can name them
        // the same way.
        put(CustomResponseCode.VERIFIED_FAIL, "VERIFIED_FAIL");
        put(CustomResponseCode.NOT_INIT, "NOT_INIT");
        put(CustomResponseCode.JSON_FORMAT_ERROR, "JSON_FORMAT_ERROR");
        put(CustomResponseCode.JSON_PARSE_FAILED, "JSON_PARSE_FAILED");
    }};

    /**
     * Custom response codes that travel through the same failure paths as store codes. UNKNOWN is
     * not in responseCodeNames.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomResponseCode {
        int VERIFIED_FAIL = 101;
        int NOT_INIT = 102;
        int JSON_PARSE_FAILED = 103;
        int JSON_FORMAT_ERROR = 104;

        int UNKNOWN = 999;
    }
    // endregion


    private static class LogName {
        /**
         * Event names for the newer analytics format.
         */
        public static final String IAP_ATTEMPT = "LTV_IAP_Attempt";
        public static final String IAP_FAIL = "LTV_IAP_Fail";
        public static final String IAP_SUCCESS = "LTV_IAP_Success";
    }

    /**
     * Values written to the "state" field of logged events.
     */
    private static class LogState {
        public static final String ATTEMPT = "attempt";
        public static final String FAIL = "fail";
        public static final String SUCCESS = "success";
        public static final String TRIAL = "trial";
        public static final String RESTORE = "restore";
        public static final String CANCEL = "cancel";
    }

    public BillingManager() {
        initialCode = 0;
        isTester = true;
    }

    // region Private Method

    private boolean isKnownSubOrder(String orderId) {
        // The known order ids are stored on the native side as one comma-separated string. A match
        // must be exact.
        String[] ids = NativeUtil.getIapSubOrderIds().split(",");
        for (String id : ids) {
            if (id.compareTo(orderId) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing this ends the in-flight purchase, so callers that still need currentProduct for
     * logging must run before it.
     */
    private void clearCurrentProduct() {
        currentProduct = null;
    }

    private void saveSubOrderId(String orderId) {
        // Appends the order id only when it is not already stored. Example: stored "a,b" and new
        // "c" gives "a,b,c", while "b" leaves it unchanged. An empty stored string gives ",c",
        // because splitting "" yields one empty element.
        String originIds = NativeUtil.getIapSubOrderIds();
        String[] ids = originIds.split(",");
        for (String id : ids) {
            if (id.compareTo(orderId) == 0) {
                return;
            }
        }
        String newIds = originIds + "," + orderId;
        NativeUtil.setIapSubOrderIds(newIds);
    }

    /**
     * The result comes back through onPurchaseAcknowledged or onPurchaseAcknowledgeFailed on this
     * object.
     */
    private void acknowledgePurchase(Purchase purchase) {
        billingClient.acknowledgePurchase(purchase, this);
    }

    /**
     * The result comes back through onPurchaseConsumed or onPurchaseConsumeFailed on this object.
     */
    private void consumePurchase(Purchase purchase) {
        billingClient.consumePurchase(purchase, this);
    }

    /**
     * Needs both the manager's own init flags and a ready client connection. getIsInitialized is
     * checked first, so the client is not queried before initialize has created it.
     */
    private boolean isBillingReady() {
        return getIsInitialized() && billingClient.getBillingClientIsReady();
    }

    /**
     * Adds the old-format event fields to the native base attribute JSON. The value is 0 for
     * restores and for active Play Pass users. Otherwise it comes from productPrices, and an id
     * missing from that map leaves no "value" key, because org.json removes a key that is put with
     * null.
     */
    private String buildPhoenixEventJson(String baseString, String state, Product product, int responseCode) {
        String productId = "";
        JSONObject json = null;
        try {
            json = new JSONObject(baseString);
            if (product != null) {
                productId = product.getProductId();
                json.put("iap_name", product.getProductDetails().getTitle());
            }
            json.put("state", state);
            // Play Pass users are logged with value 0 and error_string "play_pass_product",
            // whatever the response code.
            if (state.equals(LogState.RESTORE) || PlayPassManager.getInstance().hasActivePlayPassSubscription()) {
                json.put("value", 0);
            } else {
                json.put("value", productPrices.get(productId));
            }
            json.put("iap_id", productId);
            if (PlayPassManager.getInstance().hasActivePlayPassSubscription()) {
                json.put("error_string", "play_pass_product");
            } else if (responseCode == 0) {
                json.put("error_string", "NONE");
            } else if (responseCodeNames.containsKey(responseCode)) {
                json.put("error_string", responseCodeNames.get(responseCode));
            } else {
                json.put("error_string", "Unknown");
            }
            json.put("coin_spend", 0);
            json.put("coin_gain", 0);
            json.put("gem_spend", 0);
            json.put("gem_gain", 0);
            // acknowledgedCount is process-wide, so it counts every acknowledge and consume since
            // launch, not just the ones for this product.
            json.put("count", acknowledgedCount);
        } catch (Exception ignored) {}
        return json.toString();
    }

    /**
     * Builds the newer-format IAP event. Fields are added to baseString: product and subscription
     * type, a verification and sandbox pair, order id and token, a USD price, the display
     * currency, an error text and the receipt. subType is always passed as "" here, so for
     * subscriptions the type comes from the three fixed product ids, and any other subscription id
     * gets an empty type.
     */
    private String buildIapLogJson(String baseString, String state, Product product, int responseCode,
                                   boolean isVerified, String orderId, String purchaseToken, String currencyCode,
                                   String receiptString, String subType) {
        String productId = "";
        JSONObject json = null;
        try {
            json = new JSONObject(baseString);
            if (product != null) {
                productId = product.getProductId();
                json.put("product_id", productId);
                if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                    String subscriptionType = subType;
                    if (subType.isEmpty()) {
                        if (productId.equals("com.alvolor.pianotiles2gp.vipweek.s7")) {
                            subscriptionType = "Weekly";
                        } else if (productId.equals("com.alvolor.pianotiles2gp.vipmonth.s10")) {
                            subscriptionType = "Monthly";
                        } else if (productId.equals("com.alvolor.pianotiles2gp.vipyear.s36")) {
                            subscriptionType = "Yearly";
                        }
                    }
                    json.put("subscription_type", subscriptionType);
                }
            }

            // An unverified event gets an empty is_sandbox. A verified one copies isTester, which
            // the last server response set.
            if (!isVerified) {
                json.put("is_sandbox", "");
                json.put("sandbox_error", "Not Verified");
            } else {
                json.put("is_sandbox", isTester);
                json.put("sandbox_error", "");
            }

            json.put("is_verified", isVerified);
            json.put("transaction_id", orderId);
            json.put("original_transaction_id", purchaseToken);

            Log.d("PlayPass", "state: " + state + ", transaction ID is Empty: " + orderId.isEmpty());
            // A restore, an active Play Pass, or a success with an empty order id is logged as
            // price 0, because none of these is a paid charge.
            if (state.equals("restore") || PlayPassManager.getInstance().hasActivePlayPassSubscription() || (state.equals("success") && orderId.isEmpty())) {
                json.put("usd_price", 0);
            } else {
                // getUsdPrice returns -1 for unmapped ids, so those are logged as -1.0.
                double uPrice = getUsdPrice(product.getProductId());
                // Rounds to cents after the float-to-double widening. Example: 4.99f widens to
                // 4.98999977…, times 100 gives 498.99997…, which Math.round turns into 499, and
                // 499 / 100.0 gives 4.99.
                uPrice = Math.round(uPrice * 100.0) / 100.0;
                json.put("usd_price", uPrice);
            }
            json.put("display_currency", currencyCode);

            // The error text is checked in order: the Play Pass or empty-order case first, then 0
            // gives an empty string, then a named code, then 1000 gives "Local_Verify_Failed", and
            // anything else gives "Unknown".
            if (PlayPassManager.getInstance().hasActivePlayPassSubscription() || (state.equals("success") && orderId.isEmpty())) {
                json.put("error_string", "play_pass_product");
            } else if (responseCode == 0) {
                json.put("error_string", "");
            } else if (responseCodeNames.containsKey(responseCode)) {
                json.put("error_string", responseCodeNames.get(responseCode));
            } else if (responseCode == 1000) {
                json.put("error_string", "Local_Verify_Failed");
            } else {
                json.put("error_string", "Unknown");
            }

            json.put("receipt_string", receiptString);
        } catch (Exception e) {
            Log.d("IAPTest", "getPhoenixLogString json parse fail");
        }
        return json.toString();
    }

    /**
     * USD price for a product id. It reads the IapUSDConfig flight value for that id and falls
     * back to the default listed here when the flight has none. Ids not listed return -1, which
     * callers treat as "no USD value".
     */
    private float getUsdPrice(String productId) {

        if (productId.equals("com.alvolor.pianotiles2gp.starterpackcheap.p2")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 1.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.starterpack.p10")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 4.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.studentpack.p5")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 4.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.advancepack.p10")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 9.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.masterpack.p30")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 29.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.masterpacknoads.p30")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 29.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.grandmasterpack.p50")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 49.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.h1")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 0.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.h30")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 29.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.h10")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 9.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.h5")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 4.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.vipweek.s7")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 4.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.vipmonth.s10")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 9.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.vipyear.s36")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 35.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.p2")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 1.99f);
        } else if (productId.equals("com.alvolor.pianotiles2gp.noads.p5")) {
            return FlightHelper.getFlightValue("IapUSDConfig", productId, "value", 4.99f);
        } else {
            // -1 is the sentinel checked by logPurchaseSuccess and logSubscriptionSuccess to fall
            // back to the store's local price.
            return -1;
        }
    }

    private void initPriceMap() {
        fillPriceMap();
    }


    /**
     * Builds the purchase result JSON that the game receives. The price fields come from the first
     * of the purchase's product ids that is in the product list. A null purchase gives only the
     * response code fields. Any exception is printed, and whatever was built up to that point is
     * returned.
     */
    private String buildPurchaseResponseJson(Purchase purchase, int responseCode) {

        JSONObject json = new JSONObject();

        try {
            if (purchase != null) {
                List<String> productIds = purchase.getProducts();
                json.put("OrderID", purchase.getOrderId());
                json.put("PackageName", purchase.getPackageName());
                json.put("ProductIds", toJsonArray(productIds));
                json.put("PurchaseTime", Long.toString(purchase.getPurchaseTime()));
                json.put("PurchaseState", purchase.getPurchaseState());
                json.put("DeveloperPayload", purchase.getDeveloperPayload());
                json.put("Signature", purchase.getSignature());
                json.put("PurchaseToken", purchase.getPurchaseToken());
                json.put("Receipt", purchase.getOriginalJson());

                // getProduct returns null for unknown ids, and products.contains(null) is false,
                // so unknown ids are skipped. The has check keeps the first match's price.
                for (String id : productIds) {
                    Product product = getProduct(id);
                    if (products.contains(product) && !json.has("PriceLocalized")) {
                        json.put("PriceLocalized", product.getLocalPrice());
                        json.put("PriceCurrencyCode", product.getPriceCurrencyCode());
                    }
                }
            }

            json.put("ResponseCode", Integer.toString(responseCode));
            if (responseCodeNames.containsKey(responseCode)) {
                json.put("ResponseCodeText", responseCodeNames.get(responseCode));
            } else {
                json.put("ResponseCodeText", "Unknown");
            }

            // For an OK subscription, the expiry from the last server verification is attached
            // once and then zeroed, so only the next built response carries it.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Product product = getProduct(purchase.getProducts().get(0));
                if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {

                    if (pendingExpiry != 0)
                    {
                        json.put("expiryTimestamp", String.valueOf(pendingExpiry));
                        pendingExpiry = 0;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Copies the elements into a new JSONArray in order.
     */
    private JSONArray toJsonArray(List list) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        return array;
    }

    /**
     * Logs the start of a purchase in up to two formats, each gated by its own flight flag.
     * Subscriptions go to logSubscriptionAttempt instead. Nothing is logged without a
     * currentProduct, so callers set currentProduct before calling this.
     */
    private void logPurchaseAttempt(Purchase purchase) {
        if (!logToAnalytics) {
            return;
        }
        boolean logAttempt = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableIAPAttempt", "value", true);
        boolean logOldPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);

        // The flight flags above are read before this check, but they have no effect when it
        // returns.
        if (currentProduct == null) return;

        if (currentProduct.getProductType() == Product.ProductType.SUBSCRIPTION) {
            logSubscriptionAttempt(purchase, "");
            return;
        }

        String orderId = "";
        String purchaseToken = "";
        String purchaseReceipt = "";
        if (purchase != null) {
            orderId = purchase.getOrderId();
            purchaseToken = purchase.getPurchaseToken();
            purchaseReceipt = purchase.getOriginalJson();
        }

        // The native side supplies the base attributes. The attempt is logged with response code 0
        // and as unverified.
        String json = NativeUtil.getIAPLoggingInfo();
        json = buildIapLogJson(json, LogState.ATTEMPT, currentProduct, 0, false,
                orderId, purchaseToken, currentProduct.getPriceCurrencyCode(),
                purchaseReceipt, "");

        if (logOldPhoenix) {
            String iapJson = NativeUtil.getPhoenixAttributesJsonString();
            iapJson = buildPhoenixEventJson(iapJson, LogState.ATTEMPT, currentProduct, 0);
            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP", iapJson);
        }

        if (logAttempt) {
            KaAnalyticsManager.sharedInstance().LogPhoenixEvent(LogName.IAP_ATTEMPT, json);
        }
    }

    /**
     * Logs a failed purchase for currentProduct in both formats and then clears it. When analytics
     * is off it only clears. When currentProduct is already null it returns without clearing,
     * because there is nothing to clear.
     */
    private void logPurchaseFail(Purchase purchase, int responseCode, boolean isVerified) {
        if (!logToAnalytics) {
            clearCurrentProduct();
            return;
        }

        if (currentProduct == null) return;

        // Subscriptions take their own fail path, which also clears currentProduct.
        if (currentProduct.getProductType() == Product.ProductType.SUBSCRIPTION) {
            logSubscriptionFail(purchase, responseCode, isVerified, "");
            return;
        }
        boolean logOldPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);

        String orderId = "";
        String purchaseToken = "";
        String purchaseReceipt = "";
        if (purchase != null) {
            orderId = purchase.getOrderId();
            purchaseToken = purchase.getPurchaseToken();
            purchaseReceipt = purchase.getOriginalJson();
        }

        Log.d("IapTest", "log iap fail");
        // old format
        if (logOldPhoenix) {
            String iapJson = NativeUtil.getPhoenixAttributesJsonString();
            iapJson = buildPhoenixEventJson(iapJson, LogState.FAIL, currentProduct, responseCode);
            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP", iapJson);
        }

        // new format
        String json = NativeUtil.getIAPLoggingInfo();
        json = buildIapLogJson(json, LogState.FAIL, currentProduct, responseCode, isVerified,
                orderId, purchaseToken, currentProduct.getPriceCurrencyCode(),
                purchaseReceipt, "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent(LogName.IAP_FAIL, json);

        clearCurrentProduct();
    }

    /**
     * Logs a successful one-time purchase. The product is looked up from the purchase's first id,
     * not taken from currentProduct, so restored and background purchases can reach this too. Play
     * Pass ids and subscriptions are handed to their own handlers. The newer-format event is sent
     * only when the purchase matches currentProduct. After that comes either the local tester log
     * or the LogIAPSuccess / LogTenjinEvent reporting.
     */
    private void logPurchaseSuccess(Purchase purchase, boolean isVerified, boolean shouldLogToPhoenix) {
        if (!logToAnalytics) return;

        List<String> productIds = purchase.getProducts();
        String productId = productIds.get(0);
        Product product = getProduct(productId);

        boolean logToPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableIAPSuccess", "value", true);
        boolean sendToTenjin = FlightHelper.getFlightValue("IapConfig", "tenjinIAPLogging", "value", true);

        // An unknown id ends the purchase without logging.
        if (product == null) {
            clearCurrentProduct();
            return;
        }

        if (PlayPassManager.isPlayPassId(product.getProductId())) {
            onPlayPassPurchase(purchase, isVerified, "", shouldLogToPhoenix);
            clearCurrentProduct();
            return;
        }

        if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
            logSubscriptionSuccess(purchase, isVerified, "", shouldLogToPhoenix);
            return;
        }

        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        String purchaseReceipt = purchase.getOriginalJson();

        String json = NativeUtil.getIAPLoggingInfo();
        json = buildIapLogJson(json, LogState.SUCCESS, product, 0, isVerified,
                orderId, purchaseToken, product.getPriceCurrencyCode(),
                purchaseReceipt, "");

        // shouldLogToPhoenix is passed as true by every caller in this class.
        if (logToPhoenix && shouldLogToPhoenix) {
            // With no purchase in flight this returns here, before the reporting below and before
            // currentProduct is cleared.
            if (currentProduct == null) return;

            // if the purchased product is not the one being bought, do not log
            if (!product.getProductId().equals(currentProduct.getProductId())) {
                clearCurrentProduct();
                return;
            }

            KaAnalyticsManager.sharedInstance().LogPhoenixEvent(LogName.IAP_SUCCESS, json);
            Log.d("IapTest", "log iap success");
        }

        // isTester reflects the last server verification response, so test purchases only print
        // what would have been reported.
        if (isTester) {
            Log.d("IapTest", "is tester, skip logging");
            Log.d("IapTest", "product id : " + product.getProductId() + " currency : " + product.getPriceCurrencyCode() + " quantity : " + purchase.getQuantity() + " price : " + (product.getPriceInMicros() / 1000000));
            float dollar = getUsdPrice(product.getProductId());
            if (dollar == -1) {
                Log.d("IapTest", "USD value not found");
            } else {
                // Only USD values in the range (0, 100] would be reported. Example: 4.99
                // qualifies, while 0 or 149.99 would not.
                boolean shouldLogTenjin = dollar > 0 && dollar <= 100;
                Log.d("IapTest", "USD value (Dollar) : " + dollar + ", should log to Tenjin: " + shouldLogTenjin);
            }

        } else if (sendToTenjin && NativeUtil.isCloudSaveSync()) { // prevent log when not sync cloud data
            // A Play Pass purchase or one with an empty order id is reported as a named event
            // without a price, because no money changed hands.
            if (PlayPassManager.getInstance().hasActivePlayPassSubscription() || orderId.isEmpty()) {
                String event = "play_pass_iap_" + product.getProductId();
                KaAnalyticsManager.sharedInstance().LogTenjinEvent(event);
            } else {
                // An unmapped id (-1) is reported in the store's local currency, for example
                // 4990000 micros / 1000000f = 4.99. A mapped id inside (0, 100] is reported in
                // USD. Any other mapped value is not reported at all.
                float dollar = getUsdPrice(product.getProductId());
                if (dollar == -1) {
                    KaAnalyticsManager.sharedInstance().LogIAPSuccess(product.getProductId(),
                            product.getPriceCurrencyCode(), purchase.getQuantity(), product.getPriceInMicros() / 1000000f, purchase.getOriginalJson(), purchase.getSignature());
                } else if (dollar > 0 && dollar <= 100) {
                    KaAnalyticsManager.sharedInstance().LogIAPSuccess(product.getProductId(),
                            "USD", purchase.getQuantity(), dollar, purchase.getOriginalJson(), purchase.getSignature());
                }
            }
        }

        // Ends the purchase only on paths that reach this line. The early returns above handle
        // their own clearing, or none.
        clearCurrentProduct();
    }

    private void onPlayPassPurchase(Purchase purchase, boolean isVerified, String reason, boolean shouldLogToPhoenix) {
    }

    /**
     * Subscription form of logPurchaseAttempt. An empty source is replaced by the native logging
     * source and goes into the base JSON in place of the full native attributes. It does not check
     * currentProduct before building the JSON, but it logs only when currentProduct is set.
     */
    private void logSubscriptionAttempt(Purchase purchase, String source) {
        if (!logToAnalytics) {
            return;
        }

        boolean logAttempt = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableSubscriptionAttempt", "value", true);
        boolean logOldPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);

        String orderId = "";
        String purchaseToken = "";
        String purchaseReceipt = "";
        if (purchase != null) {
            orderId = purchase.getOrderId();
            purchaseToken = purchase.getPurchaseToken();
            purchaseReceipt = purchase.getOriginalJson();
        }

        Product product = currentProduct;

        // If the small JSON cannot be built, the base stays "". buildIapLogJson would then fail to
        // parse it.
        String basicJson = "";
        try {
            JSONObject subJson = new JSONObject();
            subJson.put("source", source.isEmpty() ? NativeUtil.getLoggingSource() : source);
            basicJson = subJson.toString();
        } catch (Exception ignored) {}

        if (product != null) {
            String json = buildIapLogJson(basicJson, LogState.ATTEMPT, currentProduct, 0, false,
                    orderId, purchaseToken, product.getPriceCurrencyCode(),
                    purchaseReceipt, "");

            if (logOldPhoenix) {
                String iapJson = NativeUtil.getPhoenixAttributesJsonString();
                iapJson = buildPhoenixEventJson(iapJson, LogState.ATTEMPT, currentProduct, 0);
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP", iapJson);
            }

            if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                if (logAttempt) {
                    KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Subscription_Attempt", json);
                }
            }
        }
    }

    /**
     * Logs a subscription failure in both formats for currentProduct and always clears
     * currentProduct, even when there is no product to log.
     */
    private void logSubscriptionFail(Purchase purchase, int responseCode, boolean isVerified, String source) {
        if (!logToAnalytics) {
            clearCurrentProduct();
            return;
        }

        boolean logFail = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableSubscriptionFail", "value", true);
        boolean logOldPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);

        String orderId = "";
        String purchaseToken = "";
        String purchaseReceipt = "";
        if (purchase != null) {
            orderId = purchase.getOrderId();
            purchaseToken = purchase.getPurchaseToken();
            purchaseReceipt = purchase.getOriginalJson();
        }

        String basicJson = "";
        try {
            JSONObject subJson = new JSONObject();
            subJson.put("source", source.isEmpty() ? NativeUtil.getLoggingSource() : source);
            basicJson = subJson.toString();
        } catch (Exception ignored) {}

        Product product = currentProduct;
        if (product != null) {
            String json = buildIapLogJson(basicJson, LogState.FAIL, product, responseCode, isVerified,
                    orderId, purchaseToken, product.getPriceCurrencyCode(),
                    purchaseReceipt, "");

            // The native attributes are fetched even when the old-format event is off; the result
            // is then unused.
            String iapJson = NativeUtil.getPhoenixAttributesJsonString();
            if (logOldPhoenix) {
                iapJson = buildPhoenixEventJson(iapJson, LogState.FAIL, product, responseCode);
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP", iapJson);
            }

            if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                if (logFail) {
                    KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Subscription_Fail", json);
                }
            }
        }
        clearCurrentProduct();
    }

    /**
     * Logs a successful subscription. A non-renew success must match currentProduct and records
     * the order id. A "renew" success must carry an order id stored by an earlier purchase. After
     * that, the same tester or reporting branch as logPurchaseSuccess runs, except that a
     * free-trial payment state (2) sends a named event instead of a price.
     */
    private void logSubscriptionSuccess(Purchase purchase, boolean isVerified, String source, boolean shouldLogToPhoenix) {
        boolean logToPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableSubscriptionSuccess", "value", true);
        boolean sendToTenjin = FlightHelper.getFlightValue("IapConfig", "tenjinSubLogging", "value", true);

        List<String> productIds = purchase.getProducts();
        Product product = getProduct(productIds.get(0));

        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        String purchaseReceipt = purchase.getOriginalJson();

        String basicJson = "";
        try {
            JSONObject subJson = new JSONObject();
            subJson.put("source", source.isEmpty() ? NativeUtil.getLoggingSource() : source);
            basicJson = subJson.toString();
        } catch (Exception ignored) {}

        if (product != null) {
            // The order id is saved before the product match check, so a later renewal of this
            // order is recognised even when the match fails.
            if (!source.equals("renew")) {
                if (currentProduct == null) return;
                saveSubOrderId(orderId);

                // if the purchased product is not the one being bought, do not log
                if (!product.getProductId().equals(currentProduct.getProductId())) {
                    clearCurrentProduct();
                    return;
                }
            } else {
                // Only orders saved by an earlier purchase count as renewals. This stops unrelated
                // subscriptions from being logged as renewals.
                if (!isKnownSubOrder(orderId)) {
                    clearCurrentProduct();
                    return;
                }
            }
            String json = buildIapLogJson(basicJson, LogState.SUCCESS, product, 0, isVerified,
                    orderId, purchaseToken, product.getPriceCurrencyCode(),
                    purchaseReceipt, "");

            if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                if (logToPhoenix && shouldLogToPhoenix) {
                    KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Subscription_Success", json);
                    Log.d("IapTest", "log subscription success");
                }
            }
        }

        // Unlike logPurchaseSuccess, this part runs even when the product lookup above returned
        // null.
        if (isTester) {
            Log.d("IapTest", "is tester, skip logging");
            float dollar = getUsdPrice(product.getProductId());
            if (dollar == -1) {
                Log.d("IapTest", "USD value not found");
            } else {
                boolean shouldLogTenjin = dollar > 0 && dollar <= 100;
                Log.d("IapTest", "USD value (Dollar) : " + dollar + ", should log to Tenjin: " + shouldLogTenjin);
            }

        } else if (sendToTenjin && NativeUtil.isCloudSaveSync()) {
            // Payment state 2 is treated as a free trial, as the verification code also assumes.
            // It is reported as a named event without revenue.
            if (NativeUtil.getGPSubscriptionPaymentState() == 2) { // free trial
                String event = "FreeTrial " + product.getProductId();
                KaAnalyticsManager.sharedInstance().LogTenjinEvent(event);
            } else {
                float dollar = getUsdPrice(product.getProductId());
                if (dollar == -1) {
                    KaAnalyticsManager.sharedInstance().LogIAPSuccess(product.getProductId(),
                            product.getPriceCurrencyCode(), purchase.getQuantity(), product.getPriceInMicros() / 1000000f, purchase.getOriginalJson(), purchase.getSignature());
                } else if (dollar > 0 && dollar <= 100) {
                    KaAnalyticsManager.sharedInstance().LogIAPSuccess(product.getProductId(),
                            "USD", purchase.getQuantity(), dollar, purchase.getOriginalJson(), purchase.getSignature());
                }
            }
        }

        clearCurrentProduct();
    }

    /**
     * Hands the one-time product details JSON to the native side on the GL thread. The
     * subscription version below works the same way.
     */
    private void notifyIapDetails(String details) {
        Log.d("IapTest", "onGetAllIapDetails");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                NativeUtil.onGetAllIapDetails(details);
            }
        });
    }

    private void notifySubDetails(String details) {
        Log.d("IapTest", "onGetAllSubDetails");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                NativeUtil.onGetAllSubDetails(details);
            }
        });
    }

    /**
     * Called directly on the current thread, not posted to the GL thread.
     */
    private void notifyTransactionEnded() {
        NativeUtil.onTransactionEnded();
    }

    /**
     * The product id is left empty, so error logs from this path do not name a product.
     */
    private void onPurchaseFailed(Purchase purchase, int responseCode, boolean isVerified) {
        String productId = "";
        handlePurchaseError(purchase, responseCode, isVerified, productId);
    }

    /**
     * Central failure handler. It first notifies the game, using currentProduct to choose the
     * subscription or one-time callback. It then chooses how to report the code, and logs an
     * analytics failure when the purchase was not verified or when verifyBeforeReward is on.
     * currentProduct is cleared last, because logPurchaseFail needs it.
     */
    private void handlePurchaseError(Purchase purchase, int responseCode, boolean isVerified, String productId) {
        String response = buildPurchaseResponseJson(purchase, responseCode);
        notifyTransactionFailed(response, currentProduct);

        // Ordinary store outcomes are not sent to the error log. Billing-unavailable cases show a
        // dialog, a verification failure only writes to the local log, and every other code goes
        // to KaErrorLog, with the product id when one is given.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // these store errors are not reported
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                // With no network, ITEM_UNAVAILABLE is treated like the ordinary outcomes above.
                // Otherwise it falls through to the NOT_INIT handling and shows the billing
                // dialog.
                if (!NetUtil.isNetworkAvailable(GameApp.mContext)) {
                    break;
                }
                // and go to NOT_INIT
            case CustomResponseCode.NOT_INIT:
                Log.d("KaErrorLog", "No log to KaErrorLog. errorString: " + (responseCodeNames.containsKey(responseCode) ? responseCodeNames.get(responseCode) : Integer.toString(responseCode)));
                showBillingUnavailableDialog();
                break;
            case CustomResponseCode.VERIFIED_FAIL:
                Log.d("KaErrorLog", "No log to KaErrorLog. errorString: VERIFIED_FAIL\nProduct: " + (productId.isEmpty() ? "null" : productId));
                break;
            default:
                String errorString = (responseCodeNames.containsKey(responseCode)) ? "Error: " + responseCodeNames.get(responseCode) : "Error: " + Integer.toString(responseCode);
                if (!productId.isEmpty()) {
                    errorString = errorString + "\nProduct: " + productId;
                }
                KaErrorLog.getSharedInstance().logError("Purchase Failed", errorString);
                break;
        }

        // When verifyBeforeReward is off, verified failures are left to the verification
        // callbacks, which log them themselves.
        if (!isVerified || verifyBeforeReward) {
            logPurchaseFail(purchase, responseCode, isVerified);
        }
        clearCurrentProduct();
    }

    /**
     * Reports an owned purchase to the game without a new charge. The three fixed subscription ids
     * go to the subscription-restore callback, with an old-format restore event logged at value 0.
     * Every other id goes to the one-time restore callback. Only the first product id of the
     * purchase decides the route.
     */
    private void onSingleRestore(final Purchase purchase) {
        Log.d("IapTest", "on single restore, id : " + purchase.getProducts());
        final String json = buildPurchaseResponseJson(purchase, BillingClient.BillingResponseCode.OK);
        List<String> productIds = purchase.getProducts();
        String productId = productIds.get(0);

        if (productId.equals("com.alvolor.pianotiles2gp.vipweek.s7") || productId.equals("com.alvolor.pianotiles2gp.vipmonth.s10") || productId.equals("com.alvolor.pianotiles2gp.vipyear.s36")) {
            boolean logToPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);
            if (logToPhoenix) {
                String iapJson = NativeUtil.getPhoenixAttributesJsonString();
                iapJson = buildPhoenixEventJson(iapJson, LogState.RESTORE, getProduct(productId), 0);
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP_Restore", iapJson);
            }
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    NativeUtil.onSubTransactionRestored(json);
                }
            });

        } else {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    NativeUtil.onTransactionRestored(json);
                }
            });
        }
    }

    /**
     * Posted to the GL thread. It is triggered only by an empty subscription history.
     */
    private void notifyRestoreEmpty() {
        Log.d("IapTest", "onRestoreEmpty");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                NativeUtil.onRestoreEmpty();
            }
        });
    }

    /**
     * Tells the game a transaction failed. With no product known, it only ends the transaction,
     * directly on the current thread. Otherwise it posts the subscription or one-time failure
     * callback to the GL thread, based on the product type.
     */
    private void notifyTransactionFailed(final String json, Product product) {
        if (product == null) {
            NativeUtil.onTransactionEnded();
            return;
        }

        if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    Log.d("IapTest", "onSubTransactionFailed");
                    NativeUtil.onSubTransactionFailed(json);
                }
            });
        } else {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    Log.d("IapTest", "onTransactionFailed");
                    NativeUtil.onTransactionFailed(json);
                }
            });
        }
    }
    // endregion

    // region Public Method
    public static BillingManager getInstance() {
        // Shared instance created when the class loads.
        return instance;
    }

    /**
     * Queries the product details of all products.
     */
    private void queryProductDetails() {
        // With no products there is nothing to query, so the pending count is left as it was.
        if (products.size() == 0) return;

        List<String> nonSubs = new ArrayList<>();
        for (Product product : products) {
            if (!product.getProductType().equals(Product.ProductType.SUBSCRIPTION)) {
                nonSubs.add(product.getProductId());
                Log.d("IapTest", "non sub list add : " + product.getProductId());
            }
        }

        List<String> subs = new ArrayList<>();
        for (Product product : products) {
            if (product.getProductType().equals(Product.ProductType.SUBSCRIPTION)) {
                subs.add(product.getProductId());
                Log.d("IapTest", "sub list add : " + product.getProductId());
            }
        }

        Log.d("IapTest", "start query details");
        // The count is set before either query is sent, so the polling thread never sees a value
        // from a previous round mixed with this one.
        pendingDetailsQueries.set(nonSubs.size() + subs.size());
        // Only products the store returned details for are updated. An error response updates
        // nothing but still decrements the pending count.
        billingClient.querySkuDetails(nonSubs, BillingClient.ProductType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails details : result.getProductDetailsList()) {
                        String productId = details.getProductId();
                        Product product = getProduct(productId);
                        if (product != null) {
                            product.updateProductDetails(details);
                        }
                    }
                }
                pendingDetailsQueries.decrementAndGet();
            }
        });

        billingClient.querySkuDetails(subs, BillingClient.ProductType.SUBS, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails details : result.getProductDetailsList()) {
                        String productId = details.getProductId();
                        Product product = getProduct(productId);
                        if (product != null) {
                            product.updateProductDetails(details);
                        }
                    }
                }
                pendingDetailsQueries.decrementAndGet();
            }
        });
    }

    /**
     * Walks the one-time purchase history. Unknown ids and purchases that are not PURCHASED are
     * skipped. Consumables are consumed (unless verifyBeforeReward) and then verified.
     * Non-consumables are recorded as owned, then acknowledged or restored, and then verified. A
     * non-OK response leaves inAppQueryDone false, so getIsFetchCompleted stays false until a
     * later query succeeds.
     */
    private void queryInAppHistory() {
        billingClient.queryIAPPurchaseHistoryAsync(useProductDetails, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                if (list.size() == 0) {
                    Log.d("IapTest", "no non subscription history");
                    inAppQueryDone = true;
                    return;
                }

                for (Purchase p : list) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    List<String> productIds = p.getProducts();
                    Product product = getProduct(productIds.get(0));
                    if (product == null) {
                        continue;
                    }
                    if (product.getProductType() == Product.ProductType.CONSUMABLE) {
                        Log.d("IapTest", "found consumable history, id : " + p.getProducts().get(0));
                        if (!verifyBeforeReward) {
                            Log.d("IapTest", "give reward then verify");
                            // The consume is sent before verification, so the result of the
                            // verification only affects logging in this mode.
                            consumePurchase(p);
                        }
                        verifyConsumable(p);
                    } else if (product.getProductType() == Product.ProductType.NONCONSUMABLE) {
                        String id = productIds.get(0);
                        Log.d("IapTest", "found non consumable history, id : " + id);
                        if (ownedPurchases.containsKey(id)) {
                            ownedPurchases.remove(id);
                        }
                        ownedPurchases.put(id, p);
                        if (!verifyBeforeReward) {
                            Log.d("IapTest", "give reward then verify");
                            if (!p.isAcknowledged()) {
                                Log.d("IapTest", "non consumable verify success, not acknowledged");
                                // Only a purchase with an order id is acknowledged here. One
                                // without an order id is restored directly.
                                if (p.getOrderId() != null) {
                                    acknowledgePurchase(p);
                                } else {
                                    onSingleRestore(p);
                                }
                            } else {
                                Log.d("IapTest", "non consumable verify success, is acknowledged");
                                onSingleRestore(p);
                            }
                        }
                        verifyNonConsumable(p);
                    }
                }
                // Set after every purchase has been dispatched. The verifications and
                // acknowledgements it started may still be pending.
                inAppQueryDone = true;
                Log.d("IapTest", "query non subscription history finish");
            }
        });
    }

    /**
     * Walks the subscription history with the same pattern as queryInAppHistory. An empty history
     * marks the query done and tells the game there is nothing to restore. More than one active
     * subscription shows a warning toast on the UI thread. Each known subscription is recorded as
     * owned, acknowledged or restored when verifyBeforeReward is off, and then verified.
     */
    private void querySubHistory() {
        billingClient.querySubscriptionsPurchaseHistoryAsync(useProductDetails, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                if (list.size() == 0) {
                    Log.d("IapTest", "no sub history");
                    subQueryDone = true;
                    notifyRestoreEmpty();
                    return;
                }

                if (list.size() > 1) {
                    AppActivity.getActivityRef().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GameApp.mContext, NativeUtil.getLanguageTextByKey("error_multiple_subscriptions"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                for (Purchase p : list) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    List<String> productIds = p.getProducts();
                    Product product = getProduct(productIds.get(0));

                    if (product != null && product.getProductType().equals(Product.ProductType.SUBSCRIPTION)) {
                        Log.d("IapTest", "found subscription history, id : " + product.getProductId());
                        if (ownedPurchases.containsKey(product.getProductId())) {
                            ownedPurchases.remove(product.getProductId());
                        }
                        ownedPurchases.put(product.getProductId(), p);
                        if (!verifyBeforeReward) {
                            if (!p.isAcknowledged()) {
                                Log.d("IapTest", "sub verify success, not acknowledged");
                                acknowledgePurchase(p);
                            } else {
                                Log.d("IapTest", "sub verify success, is acknowledged");
                                onSingleRestore(p);
                            }
                        }
                        verifySubscription(p);
                    }
                }
                subQueryDone = true;
                Log.d("IapTest", "query sub history finish");
            }
        });
    }

    /**
     * Sends three independent asynchronous queries, whose callbacks may finish in any order. Only
     * the first two feed getIsFetchCompleted.
     */
    public void queryAllInventory() {
        Log.d("IapTest", "QueryAllInventory: Check all purchase history");
        queryInAppHistory();
        querySubHistory();
        queryPlaypassInventory();
    }

    /**
     * Scans the one-time purchase history for PLAYPASS products, records them as owned and handles
     * them like non-consumables. Any Play Pass id found sets the Play Pass flag on. When none is
     * found, a previously set flag is turned off. PlayPassManager is then asked to check again,
     * and may arrange one delayed re-run of this method.
     */
    public void queryPlaypassInventory() {
        billingClient.queryIAPPurchaseHistoryAsync(useProductDetails, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                // Collects the ids of the Play Pass products found, for the summary entry sent to
                // PlayPassManager's error logs.
                List<String> errorLogs = new ArrayList<>();
                boolean hasActivePlayPassSubscription = false;
                for (Purchase p : list) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    List<String> productIds = p.getProducts();
                    Product product = getProduct(productIds.get(0));

                    if (product != null) {
                        if (product.getProductType() == Product.ProductType.PLAYPASS) {
                            if (ownedPurchases.containsKey(product.getProductId())) {
                                ownedPurchases.remove(product.getProductId());
                            }
                            ownedPurchases.put(product.getProductId(), p);
                            if (!verifyBeforeReward) {
                                Log.d("IapTest", "give reward then verify");
                                if (!p.isAcknowledged()) {
                                    Log.d("IapTest", "non consumable verify success, not acknowledged");
                                    acknowledgePurchase(p);
                                } else {
                                    Log.d("IapTest", "non consumable verify success, is acknowledged");
                                    onSingleRestore(p);
                                }
                            }
                            verifyNonConsumable(p);
                            errorLogs.add(product.getProductId());

                            if (PlayPassManager.isPlayPassId(product.getProductId())) {
                                hasActivePlayPassSubscription = true;
                                PlayPassManager.getInstance().setHasActivePlayPassSubscription(true);
                            }
                        }
                    } else {
                        // For an unknown product, the id is read from the purchase's raw JSON so
                        // that the error log can name it.
                        try {
                            JSONObject originalJson = new JSONObject(p.getOriginalJson());
                            String productId = originalJson.getString("productId");
                            com.alvolor.sharedlibs.utils.Log.e("BillingManager", "Product null:" + productId);
                            PlayPassManager.logErrorLogs(BillingManager.this, "queryPlaypassInventory(): IAP Product not found! Product id:" + productId);
                        } catch (JSONException e2) {
                            com.alvolor.sharedlibs.utils.Log.e("BillingManager", "JSONException:" +
                                    com.alvolor.sharedlibs.utils.Log.getStackTraceString(e2));
                            PlayPassManager.logErrorLogs(BillingManager.this, "queryPlaypassInventory(): JSON Exception:" + com.alvolor.sharedlibs.utils.Log.getStackTraceString(e2));
                        }
                    }
                }

                if (!errorLogs.isEmpty()) {
                    PlayPassManager.logErrorLogs(BillingManager.this, "Product list:" + errorLogs);
                } else {
                    PlayPassManager.logErrorLogs(BillingManager.this, "Product list empty!");
                }

                //Double check if has active playpass
                if (PlayPassManager.getInstance().hasActivePlayPassSubscription() && !hasActivePlayPassSubscription) {
                    // This covers a flag left on from an earlier run when no Play Pass purchase
                    // was found this time.
                    PlayPassManager.getInstance().setHasActivePlayPassSubscription(false);
                }
                PlayPassManager.getInstance().checkForPlayPass();

                // The done flag is set before scheduling, so the re-run does not schedule yet
                // another check.
                if (PlayPassManager.getInstance().shouldDoSecondaryPlayPassCheck()) {
                    int delay = PlayPassManager.getInstance().getSecondaryPlayPassCheckInterval();
                    PlayPassManager.getInstance().setHasDoneSecondaryPlayPassCheck(true);
                    try {
                        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                queryPlaypassInventory();
                            }
                        }, delay, TimeUnit.SECONDS);
                        // shutdown does not cancel a delayed task that is already scheduled,
                        // because the JDK's default policy still runs it, and the executor thread
                        // then ends after it.
                        executor.shutdown();
                    } catch (Exception ignored) {
                    }
                }
                Log.d("IapTest", "query Play Pass history finish");
            }
        });
    }

    // Sets up the verifiers, the products and the billing client
    public void initialize(Application application, String consumableStr, String nonConsumableStr, String subscriptionStr, String playPassStr) {
        // A call made while connecting, or after a successful init, is ignored.
        // onBillingServiceDisconnected clears both flags, so its retry can get past this check.
        if (initializing || getIsInitialized()) return;
        initializing = true;

        Log.d("IapTest", "start init billing manager");

        // One-time purchases get a server verifier and a device-side verifier, which
        // InAppVerifierHandler combines.
        IapServerVerification googleVerify = new IapServerVerification(AppInfo.getPackageName(),
                AppInfo.getPackageName(),
                "YOUR_GOOGLE_PLAY_PUBLIC_KEY",
                "YOUR_VERIFICATION_SECRET");

        DeviceVerifier tenjinVer = new DeviceVerifier("YOUR_GOOGLE_PLAY_PUBLIC_KEY");

        inAppVerifier = new InAppVerifierHandler(googleVerify, tenjinVer);

        Locale.getDefault().getCountry();

        // The flight values are read once per initialize. Changes take effect at the next
        // initialize.
        verifyBeforeReward = FlightHelper.getFlightValue("IapConfig", "IapVerifyBeforeUserReward", "value", false);
        serverVerify = FlightHelper.getFlightValue("IapConfig", "IapIsServerVerify", "value", true);
        logToAnalytics = FlightHelper.getFlightValue("IapConfig", "IapLogToAnalytics", "value", true);

        SubscriptionServerVerification googleVerifiy = new SubscriptionServerVerification(
                AppInfo.getPackageName(),
                AppInfo.getPackageName(),
                "YOUR_GOOGLE_PLAY_PUBLIC_KEY",
                "YOUR_VERIFICATION_SECRET");

        DeviceVerifier tenjinVerify = new DeviceVerifier("YOUR_GOOGLE_PLAY_PUBLIC_KEY");

        subscriptionVerifier = new SubscriptionVerifierHandler(googleVerifiy, tenjinVerify);

        // Products must exist before the client connects, because onInitializationFinished queries
        // their details straight away.
        setUpProducts(consumableStr, nonConsumableStr, subscriptionStr, playPassStr);

        // Closes any earlier connection before replacing the client, for example when a disconnect
        // retry calls initialize again.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // This object is the client's listener, so readiness, disconnects and purchase updates all
        // arrive back here.
        billingClient = new BillingClientV3(application, this);
        billingClient.initialize();

        initPriceMap();
    }

    /**
     * Reports false until billing is ready and both history queries have succeeded, so an owned
     * item looks unowned until then.
     */
    public boolean isProductOwned(String productId) {
        return isBillingReady() && getIsFetchCompleted() && ownedPurchases.containsKey(productId);
    }

    /**
     * Reports false for every id.
     */
    @Override
    public boolean isSkuConsumable(String productId) {
        return false;
    }

    /**
     * Sends the details of every product that has them to the game, in two JSON arrays split by
     * subscription or not. It does nothing until init and both history queries are done, so calls
     * made earlier are dropped.
     */
    public void getAllIapDetails() {
        if (getIsInitialized() && getIsFetchCompleted()) {
            JSONArray nonSubArray = new JSONArray();
            JSONArray subArray = new JSONArray();

            try {
                for (Product product : products) {
                    if (!product.getIsProductReady()) {
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    json.put("price_amount_micros", product.getPriceInMicros());
                    json.put("price_currency_code", product.getPriceCurrencyCode());
                    json.put("price", product.getLocalPrice());
                    json.put("productId", product.getProductId());
                    // Converts micros to units. Example: 4990000 / 1000000.0 = 4.99.
                    json.put("price_amount", ((double) product.getPriceInMicros() / 1000000));
                    json.put("type", "");

                    json.put("title", product.getProductDetails().getTitle());
                    json.put("description", product.getProductDetails().getDescription());

                    if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                        subArray.put(json);
                    } else {
                        nonSubArray.put(json);
                    }
                }
            } catch (Exception e) {
            }

            // If an exception stops the loop, the arrays built so far are still sent.
            String nonSubDetails = nonSubArray.toString();
            String subDetails = subArray.toString();
            notifyIapDetails(nonSubDetails);
            notifySubDetails(subDetails);
        }
    }

    /**
     * Play Pass history is not part of this check.
     */
    public boolean getIsFetchCompleted() {
        return inAppQueryDone && subQueryDone;
    }

    public boolean getIsInitialized() {
        return (!initializing) && initialized;
    }

    @Nullable
    public Product getProduct(String productId) {
        for (Product product : products) {
            if (productId.equals(product.getProductId())) {
                return product;
            }
        }
        return null;
    }

    // region BillingClientListener
    @Override
    public void onInitializationFinished() {
        // Marks the client usable before the queries below, because they go through
        // isBillingReady-free paths that need the client connected.
        initializing = false;
        initialized = true;

        useProductDetails = billingClient.getIsProductDetailsSupported();
        Log.d("IapTest", "billing client finish init");
        Log.d("IapTest", "is detail support : " + useProductDetails);

        queryProductDetails();
        // Owned state is rebuilt from scratch by the history queries that follow.
        ownedPurchases.clear();
        queryAllInventory();

        // When the fetch is ready, make an event to let the cocos side know.
        // Thread is used to run the check of the product array to see if all products are initialized
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once a second, from a separate thread, until every product has its details
                // or all details queries have answered, and then pushes the details to the game.
                try {
                    boolean allReady = false;
                    while (!allReady) {
                        Thread.sleep(1000);
                        allReady = true;
                        for (Product p : products) {
                            if (!p.getIsProductReady()) {
                                allReady = false;
                            }
                        }
                        // A product the store has no details for never becomes ready: stop once
                        // every details query has answered.
                        allReady = allReady || pendingDetailsQueries.get() <= 0;
                    }
                    Log.d("IapTest", "getAllIapDetails() from thread");
                    getAllIapDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "Thread-CheckProductDetails").start();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Both flags are cleared so that isBillingReady fails fast and initialize will run again.
        initializing = false;
        initialized = false;
        final Timer timer = new Timer();
        // Schedules a reconnect 20000 ms later. Example: with retryCount 10, ten disconnects
        // schedule ten retries, and an eleventh schedules none.
        if (retryCount > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If the client has reconnected by itself within the delay, no re-init is
                    // done.
                    if (!billingClient.getBillingClientIsReady()) {
                        initialize(GameApp.getInstance(), AppInfo.consumableStr, AppInfo.nonConsumableStr, AppInfo.subscriptionStr, AppInfo.playPassStr);
                    }
                    // Each disconnect creates its own Timer, and it is cancelled once its single
                    // task has run.
                    timer.cancel();
                }
            }, 20000);
            retryCount--;
        }
    }

    /**
     * Debug helper that consumes every owned non-subscription purchase, so that it can be bought
     * again. On success, each product id of the purchase is removed from ownedPurchases and
     * reported to the game.
     */
    public void debugConsumeAll() {
        Log.d("IapTest", "start debug consume");

        if (ownedPurchases.size() == 0) {
            Log.d("IapTest", "nothing to consume");
            return;
        }

        for (String productId : ownedPurchases.keySet()) {
            Product product = getProduct(productId);
            // Assumes every owned id is in the product list. getProduct returns null for others.
            if (product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                continue;
            }

            final Purchase purchase = ownedPurchases.get(productId);
            billingClient.debugConsume(purchase, new ConsumeResponseListener() {
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (String pId : purchase.getProducts()) {
                            ownedPurchases.remove(pId);
                            NativeUtil.onDebugConsume(pId);
                            Log.d("IapTest", "debug consume, id : " + pId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts a one-time purchase. When billing is not ready, it reports NOT_INIT and asks the
     * native side to re-init. An unknown id, or a product without details, is reported as
     * ITEM_UNAVAILABLE with its id, and missing details are re-queried so that a later attempt can
     * work. On success it launches the store flow, marks the product in flight and logs the
     * attempt.
     */
    public void purchaseProduct(final Activity activity, String productId) {
        if (!isBillingReady()) {
            onPurchaseFailed(null, CustomResponseCode.NOT_INIT, false);
            NativeUtil.initBillingClient();
            return;
        }

        final Product p = getProduct(productId);
        if (p == null) {
            handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
            return;
        }

        if (p.getProductDetails() == null) {
            queryProductDetails();
            handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
            return;
        }
        billingClient.purchase(activity, p);

        // Set after the launch call and before logging, because logPurchaseAttempt needs
        // currentProduct.
        currentProduct = p;
        logPurchaseAttempt(null);
    }

    public void restoreAllPurchase() {
        Log.d("IapTest", "Restore all is billing ready: " + isBillingReady());
        // A restore is skipped while a purchase is in flight, which keeps its history callbacks
        // from mixing with that purchase.
        if (isBillingReady() && currentProduct == null) {
            queryAllInventory();
        }
    }

    /**
     * Checks the current subscriptions first. If any exists, the first one is replaced by the
     * requested product through the upgrade flow. Otherwise a new subscription is started once
     * details are available. currentProduct is set and the attempt logged only on the
     * new-subscription path.
     */
    public void subscribeProduct(final Activity activity, final String productId) {
        if (!isBillingReady()) {
            onPurchaseFailed(null, CustomResponseCode.NOT_INIT, false);
            NativeUtil.initBillingClient();
            return;
        }

        final Product product = getProduct(productId);

        if (product == null) {
            handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
            return;
        }

        billingClient.querySubscriptionsPurchaseHistoryAsync(useProductDetails, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // The response code is not checked here. The list alone decides which flow runs.
                if (list.size() > 0) {
                    if (list.size() > 1) {
                        AppActivity.getActivityRef().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GameApp.mContext, NativeUtil.getLanguageTextByKey("error_multiple_subscriptions"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Product newProduct = getProduct(productId);
                    if (newProduct == null) {
                        handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
                        return;
                    }
                    // currently subscribed and selected a different subscription: upgrade
                    billingClient.upgradeSubscription(activity, list.get(0), newProduct);
                } else {
                    if (product.getProductDetails() == null) {
                        queryProductDetails();
                        handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
                        return;
                    }
                    // not currently subscribed: initiate subscription
                    billingClient.subscribe(activity, product);
                    currentProduct = product;
                    logPurchaseAttempt(null);
                }
            }
        });
    }

    /**
     * Replaces the current subscription with productId. Details are required up front, because the
     * upgrade call needs them. A failed history query is reported as a purchase failure. An empty
     * history shows an expired-subscription toast and ends the transaction.
     */
    public void upgradeSubscriptionProduct(final Activity activity, final String productId) {
        if (!isBillingReady()) {
            onPurchaseFailed(null, CustomResponseCode.NOT_INIT, false);
            NativeUtil.initBillingClient();
            return;
        }

        final Product product = getProduct(productId);

        if (product == null) {
            handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
            return;
        } else {
            // during upgrade, ProductDetails needs to be available before upgradeSubscription() can be called.
            if (product.getProductDetails() == null) {
                queryProductDetails();
                handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
                return;
            }
        }

        billingClient.querySubscriptionsPurchaseHistoryAsync(useProductDetails, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onPurchaseFailed(null, billingResult.getResponseCode(), false);
                    return;
                }

                if (list.size() > 0) {
                    if (list.size() > 1) {
                        AppActivity.getActivityRef().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GameApp.mContext, NativeUtil.getLanguageTextByKey("error_multiple_subscriptions"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Product newProduct = getProduct(productId);
                    if (newProduct == null) {
                        handlePurchaseError(null, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, false, productId);
                        return;
                    }
                    // currently subscribed and selected a different subscription: upgrade
                    billingClient.upgradeSubscription(activity, list.get(0), newProduct);
                } else {
                    AppActivity.getActivityRef().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GameApp.mContext, NativeUtil.getLanguageTextByKey("error_expired_subscription"), Toast.LENGTH_LONG).show();
                        }
                    });
                    notifyTransactionEnded();
                }
            }
        });
        // These run right after the query is sent, before its callback, so currentProduct is set
        // even if the callback later finds nothing to upgrade.
        currentProduct = product;
        logPurchaseAttempt(null);
    }

    /**
     * Handles a successful acknowledge. Subscriptions and non-consumables are recorded as owned
     * and reported to the game as completed on the GL thread. Success is logged here only when
     * verifyBeforeReward is on, because in the other mode the verification callbacks log it.
     * Consumable and Play Pass acknowledgements only add to the count.
     */
    @Override
    public void onPurchaseAcknowledged(final Purchase purchase) {
        acknowledgedCount++;
        List<String> productIds = purchase.getProducts();
        String id = productIds.get(0);
        Product p = getProduct(id);
        Log.d("IapTest", "acknowledge success, id : " + purchase.getProducts());

        // Assumes the acknowledged product is in the product list. getProduct returns null
        // otherwise.
        final String productId = p.getProductId();
        final String json = buildPurchaseResponseJson(purchase, BillingClient.BillingResponseCode.OK);

        switch (p.getProductType()) {
            case CONSUMABLE:
                break;
            case SUBSCRIPTION:
                if (ownedPurchases.containsKey(productId)) {
                    ownedPurchases.remove(productId);
                }
                ownedPurchases.put(productId, purchase);
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.onSubTransactionCompleted(json);
                    }
                });
                // Here the purchase was verified before it was acknowledged, so it is logged as
                // verified.
                if (verifyBeforeReward) {
                    logPurchaseSuccess(purchase, verifyBeforeReward, true);
                }
                break;
            case NONCONSUMABLE:
                if (ownedPurchases.containsKey(productId)) {
                    ownedPurchases.remove(productId);
                }
                ownedPurchases.put(productId, purchase);
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.onTransactionCompleted(json);
                    }
                });
                if (verifyBeforeReward) {
                    logPurchaseSuccess(purchase, verifyBeforeReward, true);
                }
                break;
            case PLAYPASS:
                break;
        }
    }

    /**
     * Notifies the game using the purchase's own product, not currentProduct, because this can
     * come from a history or restore path. The failure is logged only when verifyBeforeReward is
     * on.
     */
    @Override
    public void onPurchaseAcknowledgeFailed(final Purchase purchase, int responseCode) {
        String json = buildPurchaseResponseJson(purchase, responseCode);
        List<String> productIds = purchase.getProducts();
        String id = productIds.get(0);
        Product p = getProduct(id);
        notifyTransactionFailed(json, p);
        if (verifyBeforeReward) {
            logPurchaseFail(purchase, responseCode, verifyBeforeReward);
        }
    }

    /**
     * Handles a successful consume: adds to the count and reports completion to the game on the GL
     * thread. Success is logged here only when verification came first.
     */
    @Override
    public void onPurchaseConsumed(final Purchase purchase) {
        acknowledgedCount++;
        Log.d("IapTest", "on consume success, id : " + purchase.getProducts());
        final String json = buildPurchaseResponseJson(purchase, BillingClient.BillingResponseCode.OK);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                NativeUtil.onTransactionCompleted(json);
            }
        });

        if (verifyBeforeReward) {
            logPurchaseSuccess(purchase, true, true);
        }
    }

    @Override
    public void onPurchaseConsumeFailed(final Purchase purchase, int responseCode) {
        // Called directly, not posted to the GL thread, and the game is always given the one-time
        // failure callback.
        NativeUtil.onTransactionFailed(buildPurchaseResponseJson(purchase, responseCode));
        if (verifyBeforeReward) {
            logPurchaseFail(purchase, responseCode, verifyBeforeReward);
        }
    }

    @Override
    public void onPurchaseError(int errorCode) {
    }

    /**
     * Store callback for purchase changes. ITEM_ALREADY_OWNED triggers a full inventory query, so
     * the owned item gets restored. OK goes through every PURCHASED item by type, using the same
     * consume, acknowledge and verify order as the history queries. Any other code is reported as
     * a failure for the first purchase, if there is one.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Purchase transaction = null;
        if (list != null && list.size() > 0) {
            transaction = list.get(0);
        }

        Log.d("IapTest", "on purchase update, Rcode : " + responseCode);

        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryAllInventory();
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase p : list) {
                    String id = p.getProducts().get(0);
                    Product product = getProduct(id);
                    if (product == null) {
                        continue;
                    }
                    // Purchases that are not yet PURCHASED, such as pending ones, are skipped.
                    // They come back in a later update or a history query.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // PLAYPASS products have no case here. Their handling happens in
                        // queryPlaypassInventory.
                        switch (product.getProductType()) {
                            case CONSUMABLE:
                                if (!verifyBeforeReward) {
                                    Log.d("IapTest", "give reward then verify " + id);
                                    consumePurchase(p);
                                }
                                verifyConsumable(p);
                                break;
                            case NONCONSUMABLE:
                                if (!verifyBeforeReward) {
                                    Log.d("IapTest", "give reward then verify");
                                    if (!p.isAcknowledged()) {
                                        Log.d("IapTest", "non consumable verify success, not acknowledged");
                                        acknowledgePurchase(p);
                                    } else {
                                        Log.d("IapTest", "non consumable verify success, is acknowledged");
                                        onSingleRestore(p);
                                    }
                                }
                                verifyNonConsumable(p);
                                break;
                            case SUBSCRIPTION:
                                if (!verifyBeforeReward) {
                                    if (!p.isAcknowledged()) {
                                        Log.d("IapTest", "sub verify success, not acknowledged");
                                        acknowledgePurchase(p);
                                    } else {
                                        Log.d("IapTest", "sub verify success, is acknowledged");
                                        onSingleRestore(p);
                                    }
                                }
                                verifySubscription(p);
                                break;
                        }
                    }
                }
            }
        } else {
            onPurchaseFailed(transaction, responseCode, false);
        }
    }
    // endregion

    private void fillPriceMap() {
        // Rebuilt on each initialize. Ids not listed give analytics events without a "value"
        // field.
        productPrices.clear();

        productPrices.put("com.alvolor.pianotiles2gp.h30", 29.99f);
        productPrices.put("com.alvolor.pianotiles2gp.h10", 9.99f);
        productPrices.put("com.alvolor.pianotiles2gp.h5", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.h1", 0.99f);
        productPrices.put("com.alvolor.pianotiles2gp.masterpack.p30", 29.99f);
        productPrices.put("com.alvolor.pianotiles2gp.starterpack.p10", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.resurrection.h5", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.resurrection.h3", 2.99f);
        productPrices.put("com.alvolor.pianotiles2gp.fragment.h2", 1.99f);
        productPrices.put("com.alvolor.pianotiles2gp.fragment.h1", 0.99f);
        productPrices.put("com.alvolor.pianotiles2gp.p2", 1.99f);
        productPrices.put("com.alvolor.pianotiles2gp.noads.p5", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.vipweek.s7", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.vipmonth.s10", 9.99f);
        productPrices.put("com.alvolor.pianotiles2gp.vipyear.s36", 35.99f);
        productPrices.put("com.alvolor.pianotiles2gp.starterpackcheap.p2", 1.99f);
        productPrices.put("com.alvolor.pianotiles2gp.grandmasterpack.p50", 49.99f);
        productPrices.put("com.alvolor.pianotiles2gp.studentpack.p5", 4.99f);
        productPrices.put("com.alvolor.pianotiles2gp.advancepack.p10", 9.99f);
        productPrices.put("com.alvolor.pianotiles2gp.masterpacknoads.p30", 29.99f);
    }

    //Subscription stuff
    private int pendingExpiry = 0;

    /**
     * Stores the trial start time and turns the free-trial status on, but only when the response
     * has a non-empty startTimestamp. Parse errors are ignored, which leaves the trial status
     * unset.
     */
    private void applyFreeTrialStart(Purchase purchase, JSONObject response) {
        try {
            if (response.has("startTimestamp")) {
                String freeTrialStartTime = response.getString("startTimestamp");
                if (!freeTrialStartTime.isEmpty()) {

                    NativeUtil.setFreeTrialStartTime(freeTrialStartTime);
                    NativeUtil.setFreeTrialStatus(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Verifies a non-consumable in two stages: locally, then on the server. Both stages handle
     * failure the same way. With verifyBeforeReward, error code 310003 fails the purchase, and any
     * other error still acknowledges or restores it. Without it, the failure is only logged as
     * VERIFIED_FAIL. A server success updates isTester and then either logs success or, with
     * verifyBeforeReward, acknowledges or restores.
     */
    private void verifyNonConsumable(Purchase purchase) {
        inAppVerifier.verifyPurchase(purchase, false, new VerifyListener() {
            @Override
            public void onVerificationFailed(final Purchase purchase, KaServerError error) {
                if (verifyBeforeReward) {
                    if (error.getErrorCode() == 310003) {
                        onPurchaseFailed(purchase, error.getErrorCode(), true);
                    } else {
                        if (!purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase);
                        } else {
                            onSingleRestore(purchase);
                        }
                    }
                } else {
                    logPurchaseFail(purchase, CustomResponseCode.VERIFIED_FAIL, false);
                }
            }

            @Override
            public void onVerificationSuccess(final Purchase purchase, JSONObject response) {
                Log.d("IapTest", "non consumable local verify success");
                // The server stage runs only after the local stage succeeds.
                inAppVerifier.verifyPurchase(purchase, true, new VerifyListener() {
                    @Override
                    public void onVerificationFailed(final Purchase purchase, KaServerError error) {
                        if (verifyBeforeReward) {
                            if (error.getErrorCode() == 310003) {
                                onPurchaseFailed(purchase, error.getErrorCode(), true);
                            } else {
                                if (!purchase.isAcknowledged()) {
                                    acknowledgePurchase(purchase);
                                } else {
                                    onSingleRestore(purchase);
                                }
                            }
                        } else {
                            logPurchaseFail(purchase, CustomResponseCode.VERIFIED_FAIL, false);
                        }
                    }

                    @Override
                    public void onVerificationSuccess(Purchase purchase, JSONObject response) {
                        Log.d("IapTest", "non consumable server verify success");

                        // A missing or null purchaseType means a real purchase, and 0 means a test
                        // purchase. Any other value leaves isTester as it was.
                        try {
                            if (!response.has("purchaseType") || response.isNull("purchaseType")) {
                                isTester = false;
                            } else if (response.getInt("purchaseType") == 0) {
                                isTester = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            KaErrorLog.getSharedInstance().logError("verifyNonConsumablePurchase Failed", "mIsTester json parse fail");
                        }

                        // In this mode the purchase was already acknowledged before verification,
                        // so only the success log is left to do.
                        if (!verifyBeforeReward) {
                            logPurchaseSuccess(purchase, true, true);
                            return;
                        }

                        if (!purchase.isAcknowledged()) {
                            Log.d("IapTest", "non consumable server verify success, not acknowledged");
                            acknowledgePurchase(purchase);
                        } else {
                            Log.d("IapTest", "non consumable server verify success, is acknowledged");
                            onSingleRestore(purchase);
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumable form of verifyNonConsumable. Where that method acknowledges, this one consumes.
     * After server success with verifyBeforeReward, the consumptionState field decides whether to
     * consume now: 0 means not yet consumed.
     */
    private void verifyConsumable(Purchase purchase) {
        inAppVerifier.verifyPurchase(purchase, false, new VerifyListener() {
            @Override
            public void onVerificationFailed(final Purchase purchase, KaServerError error) {
                if (verifyBeforeReward) {
                    if (error.getErrorCode() == 310003) {
                        onPurchaseFailed(purchase, error.getErrorCode(), true);
                    } else {
                        // Errors other than 310003 still consume, so the user gets the item even
                        // when verification could not finish.
                        consumePurchase(purchase);
                    }
                } else {
                    logPurchaseFail(purchase, CustomResponseCode.VERIFIED_FAIL, false);
                }
            }

            @Override
            public void onVerificationSuccess(final Purchase purchase, JSONObject response) {
                Log.d("IapTest", "consumable local verify success, result: " + response.toString());
                inAppVerifier.verifyPurchase(purchase, true, new VerifyListener() {
                    @Override
                    public void onVerificationFailed(final Purchase purchase, KaServerError error) {
                        if (verifyBeforeReward) {
                            if (error.getErrorCode() == 310003) {
                                onPurchaseFailed(purchase, error.getErrorCode(), true);
                            } else {
                                consumePurchase(purchase);
                            }
                        } else {
                            logPurchaseFail(purchase, CustomResponseCode.VERIFIED_FAIL, false);
                        }
                    }

                    @Override
                    public void onVerificationSuccess(final Purchase purchase, JSONObject response) {
                        Log.d("IapTest", "consumable server verify success, result: " + response.toString());

                        try {
                            if (!response.has("purchaseType") || response.isNull("purchaseType")) {
                                isTester = false;
                            } else if (response.getInt("purchaseType") == 0) {
                                isTester = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            KaErrorLog.getSharedInstance().logError("verifyConsumablePurchase Failed", "mIsTester json parse fail");
                        }

                        if (!verifyBeforeReward) {
                            logPurchaseSuccess(purchase, true, true);
                            return;
                        }

                        try {
                            if (response.has("consumptionState")) {
                                if (response.getInt("consumptionState") == 0) {
                                    Log.d("IapTest", "consumable server verify success, not consumed");
                                    consumePurchase(purchase);
                                } else {
                                    Log.d("IapTest", "consumable server verify success, is consumed");
                                    // An already consumed purchase is sent through debugConsume,
                                    // and the result is only logged. Completion is not reported to
                                    // the game from here.
                                    billingClient.debugConsume(purchase, new ConsumeResponseListener() {
                                        public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Log.d("IapTest", "debug consume consumable");
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            KaErrorLog.getSharedInstance().logError("verifyConsumablePurchase Failed", "consumptionState json parse fail");
                        }
                    }
                });
            }
        });
    }

    /**
     * Verifies a subscription locally, then on the server. Either failure is reported as
     * VERIFIED_FAIL, marked as verified. A server success tracks payment state changes against the
     * stored state (trial start, cancellation) and stores the new state and expiry. It then either
     * logs success or renewal, or, with verifyBeforeReward, acknowledges or restores.
     */
    private void verifySubscription(Purchase purchase) {
        subscriptionVerifier.verifyPurchase(purchase, false, new SubscriptionVerificationListener() {
            @Override
            public void onSubscriptionVerificationFailed(Purchase purchase, KaServerError kaServerError) {
                onPurchaseFailed(purchase, CustomResponseCode.VERIFIED_FAIL, true);
            }

            @Override
            public void onSubscriptionVerificationSuccess(final Purchase purchase, JSONObject response) {
                Log.d("IapTest", "sub local verify success, not acknowledged");
                subscriptionVerifier.verifyPurchase(purchase, true, new SubscriptionVerificationListener() {
                    @Override
                    public void onSubscriptionVerificationFailed(Purchase purchase, KaServerError kaServerError) {
                        onPurchaseFailed(purchase, CustomResponseCode.VERIFIED_FAIL, true);
                    }

                    @Override
                    public void onSubscriptionVerificationSuccess(Purchase purchase, JSONObject response) {
                        Log.d("IapTest", "sub server verify success");
                        // -1 means the response had no payment state. It is compared with the
                        // stored state to spot a cancellation.
                        int paymentState = -1;
                        // Read before anything is stored, so the comparisons below use the state
                        // from the previous verification.
                        int oldExpiry = NativeUtil.getGPSubscriptionExpireTime();
                        int oldPaymentState = NativeUtil.getGPSubscriptionPaymentState();
                        try {
                            if (!response.has("purchaseType") || response.isNull("purchaseType")) {
                                isTester = false;
                            } else if (response.getInt("purchaseType") == 0) {
                                isTester = true;
                            }
                            if (!response.isNull("paymentState")) {
                                paymentState = response.getInt("paymentState");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            KaErrorLog.getSharedInstance().logError("verifySubscriptionPurchase Failed", "json parse fail");
                        }

                        // A trial is logged only when the state changes to 2, and only if no free
                        // trial was recorded before.
                        if (paymentState == 2 && oldPaymentState != 2) {
                            // first time free trial
                            if (!NativeUtil.getFreeTrialStatus()) {
                                // The product is looked up twice from the first purchase id. Both
                                // lookups assume it is in the product list.
                                applyFreeTrialStart(purchase, response);
                                // log trial success
                                boolean logToPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableSubscriptionTrialSuccess", "value", true);
                                if (logToPhoenix) {
                                    String json = NativeUtil.getIAPLoggingInfo();
                                    json = buildIapLogJson(json, LogState.TRIAL, getProduct(purchase.getProducts().get(0)), 0, true,
                                            purchase.getOrderId(), purchase.getPurchaseToken(), getProduct(purchase.getProducts().get(0)).getPriceCurrencyCode(),
                                            purchase.getOriginalJson(), "");
                                    KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Subscription_Trial_Success", json);
                                }
                            }
                        } else if (paymentState == -1 && oldPaymentState != -1) {
                            // payment state no longer present: log as cancelled
                            boolean logOldPhoenix = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableOldIAP", "value", true);
                            // A change to -1 is logged as a user cancellation in both formats.
                            // logSubscriptionFail also clears currentProduct.
                            boolean logFail = FlightHelper.getFlightValue("PNXLoggingConfig", "EnableSubscriptionFail", "value", true);
                            if (logOldPhoenix) {
                                String iapJson = NativeUtil.getPhoenixAttributesJsonString();
                                iapJson = buildPhoenixEventJson(iapJson, LogState.CANCEL, getProduct(purchase.getProducts().get(0)), BillingClient.BillingResponseCode.USER_CANCELED);
                                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_IAP_Fail", iapJson);
                            }
                            if (logFail) {
                                logSubscriptionFail(purchase, BillingClient.BillingResponseCode.USER_CANCELED, true, "");
                            }
                        }
                        // Stored for the next verification's comparison and for
                        // logSubscriptionSuccess's free-trial check.
                        NativeUtil.setGPSubscriptionPaymentState(paymentState);

                        try {
                            // A missing expiryTimestamp gives 0. buildPurchaseResponseJson skips a
                            // value of 0.
                            pendingExpiry = response.has("expiryTimestamp") ? response.getInt("expiryTimestamp") : 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            KaErrorLog.getSharedInstance().logError("verifySubscriptionPurchase Failed", "expiryTimestamp json parse fail");
                        }

                        // Free-trial subscriptions (state 2) are not logged as paid successes, and
                        // their expiry is not stored.
                        if (!verifyBeforeReward) {
                            // log subscription success
                            if (NativeUtil.getGPSubscriptionPaymentState() != 2) {
                                String source = NativeUtil.getLoggingSource();
                                Log.d("SubExpiryTimeStamp", String.format("Subscription source check: %s.", source));

                                // Purchase versus renewal. Example: stored 0, or stored 1000 with
                                // new 1000, or any non-empty source gives a purchase. Stored 1000
                                // with new 3600000 and an empty source gives a renewal, which
                                // logSubscriptionSuccess accepts only for a saved order id.
                                if (oldExpiry == 0 || pendingExpiry == oldExpiry || !source.isEmpty()) {
                                    // no stored expiry, unchanged expiry or purchase from a source
                                    logPurchaseSuccess(purchase, true, true);
                                } else {
                                    // newly auto-renewed subscription
                                    logSubscriptionSuccess(purchase, true, "renew", true);
                                }

                                Log.d("SubExpiryTimeStamp", String.format("Subscription expire timestamp updated from %d to %d", oldExpiry, pendingExpiry));
                                // Stored after the comparison, so the next verification compares
                                // against this expiry.
                                NativeUtil.setGPSubscriptionExpireTime(pendingExpiry);
                            }
                            return;
                        }

                        if (!purchase.isAcknowledged()) {
                            Log.d("IapTest", "sub server verify success, not acknowledged");
                            acknowledgePurchase(purchase);
                        } else {
                            Log.d("IapTest", "sub server verify success, is acknowledged");
                            onSingleRestore(purchase);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the product list from four comma-separated id strings, in the order consumables,
     * non-consumables, subscriptions, Play Pass. The type of each product comes from which string
     * its id was in. An empty string adds one product with an empty id, because splitting "" gives
     * one empty element. Duplicates are kept, and getProduct returns the first.
     */
    private void setUpProducts(String consumableIds, String nonConsumableIds, String subscriptionIds, String playPassIds) {
        List<Product> productList = new ArrayList<>();

        List<String> consumableIdList = new ArrayList<>(Arrays.asList(consumableIds.split(",")));
        for (int i = 0; i < consumableIdList.size(); i++) {
            productList.add(new Product(consumableIdList.get(i), Product.ProductType.CONSUMABLE));
        }

        List<String> nonConsumableIdList = new ArrayList<>(Arrays.asList(nonConsumableIds.split(",")));
        for (int i = 0; i < nonConsumableIdList.size(); i++) {
            productList.add(new Product(nonConsumableIdList.get(i), Product.ProductType.NONCONSUMABLE));
        }

        List<String> subscriptionIdList = new ArrayList<>(Arrays.asList(subscriptionIds.split(",")));
        for (int i = 0; i < subscriptionIdList.size(); i++) {
            productList.add(new Product(subscriptionIdList.get(i), Product.ProductType.SUBSCRIPTION));
        }

        List<String> playPassIdList = new ArrayList<>(Arrays.asList(playPassIds.split(",")));
        for (int i = 0; i < playPassIdList.size(); i++) {
            productList.add(new Product(playPassIdList.get(i), Product.ProductType.PLAYPASS));
        }

        // The list is swapped in whole, so a re-initialize drops the details fetched for the old
        // products.
        products = productList;
        Log.d("IapTest", "set up all product");
    }

    /**
     * Shows a blocking billing-unavailable alert with localized text on the UI thread. Nothing is
     * shown when there is no activity or it is finishing.
     */
    private void showBillingUnavailableDialog() {
        final Activity activity = AppActivity.getActivityRef();
        if (activity == null || activity.isFinishing())
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                String title = NativeUtil.getLanguageTextByKey("Billing_Unavailable_Title");
                String message = NativeUtil.getLanguageTextByKey("Billing_Unavailable_Desc");
                String confirmText = NativeUtil.getLanguageTextByKey("button_ok");
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Cocos2dxActivity.getContext());

                dlgBuilder.setTitle(title);
                dlgBuilder.setMessage(message);
                // Not cancelable, so only the OK button closes it.
                dlgBuilder.setCancelable(false);

                dlgBuilder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                dlgBuilder.create().show();
            }
        });
    }
}
