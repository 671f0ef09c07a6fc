/*
 * Reports store purchases as analytics events. Successful purchases arrive through the listener or
 * logSuccessfulPurchase. They are queued while another is in flight or PhoenixCloud is not
 * initialized, and are started one at a time on a single worker thread. Each is unwrapped into a
 * BillingReceipt, skipped if its order id is blank or already marked in shared preferences, then
 * posted with a hashed parameter set to a receipt server. The server's reply sets the shared
 * purchaseAttributes and inTrial fields before events are logged, marks the transaction and pulls
 * the next queued purchase through processBacklog2. Failures use an empty receipt for the
 * configured backup product, optionally after a price query, and log Attempt and Fail events.
 */
package com.miterix.unifiediap;

import callbacks.ProductDetailsResponseHandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.alvolor.androidsharedlibs.kainterface.billing.KaPurchaseListener;
import com.cynovik.DeviceInfo;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.miterix.PhoenixCloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPLogger {

    /**
     * Must be non-null and ready for a backup product's price to be queried; otherwise failures
     * are logged without a price.
     */
    private BillingClient billingClient;
    /**
     * Written by the verification callback just before logIAP2 reads it. Because only one purchase
     * is in flight at a time, each callback's value is read by that purchase's events.
     */
    private PurchaseTypeAttributes purchaseAttributes;
    private String source = "";
    /**
     * True when no purchase is being processed. handleSuccessfulPurchase sets it false when it
     * starts one directly, and processBacklog2 sets it back to true only on finding the queue
     * empty. Changed only under this object's lock.
     */
    private boolean queueIdle = true;
    /**
     * Purchases that arrived while another was in flight or before PhoenixCloud was ready. It is
     * read and changed only inside synchronized(this).
     */
    private final Queue<BacklogPurchase> backlogQueue = new LinkedList<BacklogPurchase>();
    /**
     * Single worker thread that runs the receipt parsing and the start of each verification
     * request off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Sent with every event as analytics_installation_id.
     */
    private String analyticsInstallationId = "";
    private String appName = "com.example.testapp";
    private String publicKey = "YOUR_PUBLIC_KEY";
    private String privateKey = "YOUR_PRIVATE_KEY";
    /**
     * Semicolon-separated product ids read by isOptimalProduct. The setter maps null to empty.
     */
    private String optimalIapList = "";
    private String bundleId = "";
    /**
     * Product used to describe a failure, since the failure callback carries only a message. Set
     * together with its type by SetBackupProduct.
     */
    private String backupProductId = "";
    private String backupProductType = "";
    private boolean debug = false;
    private boolean sandbox = false;
    private boolean verified = false;
    /**
     * Trial flag from the last server reply. It zeroes the logged price and picks the trial event
     * name for subscriptions.
     */
    private boolean inTrial = false;

    /**
     * Forwards through getInstance() to the singleton's handlers, so the listener and the public
     * log methods share one queue.
     */
    private final KaPurchaseListener purchaseListener = new KaPurchaseListener() {
        @Override
        public void onFailedPurchase(String debugMessage) {
            IAPLogger.getInstance().handleFailedPurchase(debugMessage);
        }
        @Override
        public void onSuccessfulPurchase(String purchaseReceipt, String itemPrice) {
            IAPLogger.getInstance().handleSuccessfulPurchase(purchaseReceipt, itemPrice);
        }
    };

    /**
     * Holder class: the singleton is created on the first getInstance() call, and class
     * initialization guarantees a single instance.
     */
    private static class InstanceHolder
    {
        private static final IAPLogger instance = new IAPLogger();
    }

    private IAPLogger() {
    }

    /**
     * Encodes a price as "micros;currency" for one-time products, or "micros;currency;period" for
     * subscriptions, the format parsePrice splits on ";". It returns empty for null or unpriced
     * items, and parsePrice turns that into null.
     */
    private String buildPriceString(ProductDetails item) {

        if (item == null) return "";

        if (item.getOneTimePurchaseOfferDetails() != null) { //inapp
            return item.getOneTimePurchaseOfferDetails().getPriceAmountMicros() + ";"+ item.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }

        // Picks the first offer with no tags, falling back to the first offer in the list.
        if (item.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = item.getSubscriptionOfferDetails();
            ProductDetails.SubscriptionOfferDetails selectedOffer = null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (offer.getOfferTags() == null || offer.getOfferTags().isEmpty()) {
                    selectedOffer = offer;
                    break;
                }
            }
            if (selectedOffer == null && !offers.isEmpty()) {
                selectedOffer = offers.get(0);
            }
            if (selectedOffer != null) {
                List<ProductDetails.PricingPhase> pricingPhases = selectedOffer.getPricingPhases().getPricingPhaseList();
                // Uses the final pricing phase, so an earlier phase such as a trial does not set
                // the logged price.
                ProductDetails.PricingPhase pricingPhase = pricingPhases.get(pricingPhases.size()-1);
                return pricingPhase.getPriceAmountMicros() + ";"+ pricingPhase.getPriceCurrencyCode() + ";" + billingPeriodName(pricingPhase.getBillingPeriod());
            }
        }

        return "";
    }

    /**
     * Names only periods of exactly one week, month or year. Any other period, such as "P3M",
     * gives an empty name.
     */
    public String billingPeriodName(String period) {
        if ("P1W".equals(period)) return "weekly";
        if ("P1M".equals(period)) return "monthly";
        if ("P1Y".equals(period)) return "yearly";
        return "";
    }

    /**
     * Takes the next queued purchase under the lock and hands it to the executor. On an empty
     * queue it marks the queue idle, so the next successful purchase starts immediately. It is
     * called after each purchase finishes or is skipped, so the queue drains one item at a time.
     */
    private void processBacklog2() {

        BacklogPurchase p = null;

        synchronized(this) { //lock down the access to the queue
            if (!backlogQueue.isEmpty()) {
                p = backlogQueue.poll();
            }
            else {
                log("processBacklog() - Queue is now empty");
                queueIdle = true;
            }
        }

        if (p != null) {
            log("processBacklog() - Processing backlog...");
            BacklogPurchase finalP = p;
            executor.execute(() -> processBacklogPurchase(finalP));
        }
    }

    private void processBacklogPurchase(BacklogPurchase p) {
        verifyPurchase(p.getPurchaseReceipt(), p.getItemPrice());
    }

    /**
     * Posts the receipt to the verification server. From either callback it sets
     * purchaseAttributes and inTrial, logs the events, marks loggedTX and moves to the next queued
     * purchase. Subscriptions go to a separate endpoint and send subscriptionId instead of
     * productId.
     */
    private void verifyReceipt(BillingReceipt receipt, String signature, ParsedItemPrice price, String inputReceipt, String loggedTX) {

        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put("appName", appName);
        paramsList.put("publicKey", publicKey);
        paramsList.put("packageName", receipt.getPackageName());
        if (receipt.isAutoRenewing()) {
            paramsList.put("subscriptionId", receipt.getProductId());
        }
        else {
            paramsList.put("productId", receipt.getProductId());
        }

        paramsList.put("token", receipt.getPurchaseToken());
        // The hash is computed from the fields added so far together with privateKey. Adding it
        // last keeps it out of its own input.
        paramsList.put("hash", KaServerUtils.generateHashWithPrivateKey(paramsList, privateKey));

        // The server base can be overridden with the iap.receiptServer system property.
        final String serverAddress = System.getProperty("iap.receiptServer", "https://api.receipts.example/platform2/");
        final String subscriptionDomain = "verifyGoogleStoreSubscriptionReceipt.php";
        final String inappDomain = "verifyGoogleStoreReceipt.php";
        final String requestURL = serverAddress + (receipt.isAutoRenewing() ? subscriptionDomain : inappDomain);

        FormBody.Builder builder = new FormBody.Builder();
        Request request;

        for(String keyStr : paramsList.keySet()) {
            builder.add(keyStr, paramsList.get(keyStr));
        }

        request = new Request.Builder().url(requestURL).post(builder.build()).build();

        // Builds a new client for each request, with 15-second connect, read and write limits.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

        // enqueue returns at once and the callback runs on OkHttp's thread. The next queued
        // purchase starts only from inside that callback.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network failure leaves the purchase unverified and not sandbox, with the
                // exception message as its error, so logIAP2 reports Fail.
                purchaseAttributes = new PurchaseTypeAttributes(false, false, e.getMessage()); //Network failure??
                inTrial = false;
                logIAP2(receipt, signature, price,true);

                SharedPreferences sharedPreferences = DeviceInfo.getSharedPreferences();
                if (sharedPreferences != null && loggedTX != null && !loggedTX.isEmpty()) {
                    // Marks the transaction even after a failure, so this receipt is not sent
                    // again.
                    sharedPreferences.edit().putInt(loggedTX, 1).apply();
                }

                processBacklog2();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {

                final String JSON_KEY_ERROR = "error";
                final String JSON_KEY_RESULT = "result";
                final String JSON_KEY_PAYMENT_STATE = "paymentState";
                final String JSON_KEY_PURCHASE_TYPE = "purchaseType";

                boolean isSandbox = false;
                boolean isVerified = false;
                boolean isInTrial = false;
                String errorString = "";

                // A non-2xx reply keeps all flags false and logs an error such as "HTTP Error:
                // 500".
                if (!response.isSuccessful()) {
                    errorString = "HTTP Error: " + response.code();
                }
                else {
                    String responseBody = (response.body() != null) ? response.body().string() : "";

                    try {
                        JSONObject responseObject = new JSONObject(responseBody);

                        // An error object takes priority over a result. Its code and message
                        // become the error string, and the purchase stays unverified.
                        if (responseObject.has(JSON_KEY_ERROR)) {
                            JSONObject errorObj = responseObject.getJSONObject(JSON_KEY_ERROR);
                            String code = errorObj.optString("code");
                            String message = errorObj.optString("message");
                            errorString = code + " " + message;
                        }
                        else if (responseObject.has(JSON_KEY_RESULT) && !responseObject.isNull(JSON_KEY_RESULT)) {
                            JSONObject resultObj = responseObject.getJSONObject(JSON_KEY_RESULT);
                            int purchaseType = resultObj.optInt(JSON_KEY_PURCHASE_TYPE, -99 );
                            int paymentState = resultObj.optInt(JSON_KEY_PAYMENT_STATE, -1);
                            // purchaseType 0 marks a test purchase. Any other value, including the
                            // -99 used for a missing key, counts as live.
                            switch (purchaseType) {
                                case 0: // purchase made with Test credencials
                                    isSandbox = true;
                                    break;
                                default: // purchase made with Live credencials
                                    isSandbox = false;
                                    break;
                            }
                            // Only paymentState 2 sets the trial flag; a missing state reads as -1
                            // and is not a trial.
                            switch (paymentState) {
                                case 2:
                                    isInTrial = true;
                                    break;
                                default:
                                    isInTrial = false;
                                    break;
                            }

                            // Any non-null result object counts as verified, whatever its states
                            // are.
                            isVerified = true;
                        }
                        else {
                            errorString = "Null Response Data";
                        }

                    } catch (JSONException e) {
                        errorString = "JSON Exception";
                        isVerified = false;
                    }

                }

                // The shared fields are set before logIAP2 because it reads purchaseAttributes and
                // logEvent reads inTrial.
                purchaseAttributes = new PurchaseTypeAttributes(isSandbox, isVerified, errorString);
                inTrial = isInTrial;
                logIAP2(receipt, signature, price,true);

                SharedPreferences sharedPreferences = DeviceInfo.getSharedPreferences();
                if (sharedPreferences != null && loggedTX != null && !loggedTX.isEmpty()) {
                    sharedPreferences.edit().putInt(loggedTX, 1).apply();
                }

                processBacklog2();
            }


        });
    }

    public static IAPLogger getInstance() {
        return IAPLogger.InstanceHolder.instance;
    }

    private void log(String message) {
    }

    /**
     * Logs Attempt and then Fail for a purchase that has no receipt. It uses a placeholder receipt
     * typed by backupProductType and unverified attributes that carry only the response code taken
     * from errorString. Price p1, currency p2 and type p3 come from the caller. A caller-given
     * product id replaces the empty one, and the bundle id is appended after it.
     */
    public void logFailure(String inputProductId, double p1, String p2, String p3, String errorString) {

        boolean isSubscription = "subs".equals(backupProductType);
        BillingReceipt receipt = new BillingReceipt(isSubscription);
        PurchaseTypeAttributes ptAttributes = new PurchaseTypeAttributes(false, false, extractResponseCode(errorString));
        IAPAttributes attributes = new IAPAttributes(receipt, this.source, p1, p2, ptAttributes);
        attributes.setSubscriptionType(p3);
        if (inputProductId != null && !inputProductId.isEmpty()) {
            attributes.setProductId(inputProductId);
        }
        if (this.bundleId != null && !this.bundleId.isEmpty())
        {
            attributes.setProductId(attributes.getProductId() + "_" + this.bundleId);
        }
        logEvent("Attempt", attributes, "", false);
        logEvent("Fail", attributes, "",false);

        log("Fail - " + attributes);
    }

    /**
     * Builds the event name as prefix plus result and logs it with the attribute parameters when
     * PhoenixCloud is initialized. For example, a non-trial subscription success gives
     * "LTV_Subscription_Success", a one-time Attempt priced 0 gives "PP_LTV_IAP_Attempt", and a
     * listed product's copy gives "LTV_Optimal_IAP_Success".
     */
    private void logEvent(String result, IAPAttributes attributes, String signature, boolean optimal) {

        StringBuilder eventNameBuilder = new StringBuilder();
        // A subscription counts as a trial when its price is 0 or the last server reply flagged a
        // trial. This local value picks the name, while the price below checks only the field.
        boolean isInTrial = attributes.isSubscription() && ((attributes.getDisplayPrice() == 0) || this.inTrial);

        if (optimal) {
            eventNameBuilder.append("LTV_Optimal_IAP_");
        }

        else if (attributes.isSubscription()) {
            eventNameBuilder.append("LTV_");
            if (isInTrial) {
                eventNameBuilder.append("Subscription_Trial_");
            }
            else {
                eventNameBuilder.append("Subscription_");
            }

        }

        else {
            // A failure passes price -1, so it never takes this zero-price branch even when its
            // currency is "N/A".
            if (attributes.getDisplayPrice() == 0
                && !result.equals("Fail")
                && !attributes.getDisplayCurrency().equals("N/A")
            ) {
                eventNameBuilder.append("PP_");
            }
            eventNameBuilder.append("LTV_");
            eventNameBuilder.append("IAP_");
        }

        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("product_id", attributes.getProductId());
        params.put("is_sandbox", attributes.isSandbox());
        params.put("is_verified", attributes.isVerified());
        params.put("transaction_id", attributes.getTransactionId());
        params.put("original_transaction_id", attributes.getOriginalTransactionId());
        params.put("source", attributes.getSource());
        // A trial logs price 0.0. Unless the trial flag is set, a failure event keeps its -1
        // price.
        double price = (attributes.getDisplayPrice() != 0 && !this.inTrial) ? attributes.getDisplayPrice() : 0.0;
        params.put("display_price", price);
        params.put("display_currency", attributes.getDisplayCurrency());
        params.put("error_string", attributes.getErrorString());
        params.put("receipt_string", attributes.getReceiptString());
        params.put("analytics_installation_id", this.analyticsInstallationId);
        params.put("transaction_type", "purchase");
        params.put("signature", signature);
        params.put("subscription_type", attributes.isSubscription() ? attributes.getSubscriptionType() : "");

        eventNameBuilder.append(result);
        String eventName = eventNameBuilder.toString();
        if (PhoenixCloud.isInitialized()) {
            PhoenixCloud.logEvent(eventName, params);
            log("Logged to Phoenix: " + eventName + " : " + params);
        }

        // The copy is logged at most once, since the recursive call passes optimal as true and so
        // cannot recurse again. Trial events are never copied.
        if (!optimal && !isInTrial && isOptimalProduct(attributes.getProductId())) {
            logEvent(result, attributes, signature,true);
        }
    }

    /**
     * Logs nothing without a receipt or a parsed price. A purchase whose price string was empty or
     * zero is therefore verified and marked but never reported.
     */
    private void logIAP2(BillingReceipt receipt, String signature, ParsedItemPrice price, boolean isVerified) {

        if (receipt == null) {
            log("logIAP() - no billing receipt");
            return;
        }

        if (price == null || !isVerified) {
            log("logIAP() - no price || not verified");
            return;
        }

        // Reads the purchaseAttributes that the verification callback has just set.
        IAPAttributes attributes = new IAPAttributes(receipt, this.source, price.getItemPrice(), price.getItemCurrency(), this.purchaseAttributes);
        attributes.setSubscriptionType(price.getSubscriptionType());

        if (this.bundleId != null && !this.bundleId.isEmpty())
        {
            attributes.setProductId(attributes.getProductId() + "_" + this.bundleId);
        }

        // A receipt the server failed or rejected still logs an Attempt, followed by Fail.
        String result = attributes.isVerified() ? "Success" : "Fail";

        logEvent("Attempt",attributes, signature,false); //Reporting a Successful purchase means that the process started
        logEvent(result, attributes, signature,false);

        log(result + " - " + attributes);
    }

    /**
     * Pulls the code out of the message format that logFailedPurchase builds: "Response Code: 3,
     * Debug Message:x" gives "3". Any other text, including a plain listener message, gives empty.
     */
    private String extractResponseCode(String errorString) {
        if (errorString == null) return "";

        String startKey = "Response Code: ";
        String endKey = ", Debug Message:";

        int startIndex = errorString.indexOf(startKey);
        int endIndex = errorString.indexOf(endKey);

        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
            return errorString.substring(startIndex + startKey.length(), endIndex).trim();
        }

        return "";
    }

    /**
     * Splits "micros;currency[;period]": "4990000;USD;monthly" gives about 4.99 USD, monthly, and
     * IAPAttributes later rounds the price to 4.99. It returns null for empty input, for fewer
     * than two parts, or for a price that is zero or not a number.
     */
    private ParsedItemPrice parsePrice(String inputPriceString) {

        if (inputPriceString == null || inputPriceString.isEmpty()) return null;

        String[] priceElements = inputPriceString.split(";");

        long itemPriceMicro = 0;
        String currency = "";
        String type = "";

        try
        {
            itemPriceMicro = Long.parseLong(priceElements[0]);
        }
        catch (NumberFormatException e)
        {
            itemPriceMicro = 0;
        }

        if (priceElements.length < 2 || itemPriceMicro == 0) return null;

        double itemPrice = itemPriceMicro * 0.000001;
        currency = priceElements[1];

        if (priceElements.length >= 3)
        {
            type = priceElements[2];
        }

        return new ParsedItemPrice(itemPrice, currency, type);
    }

    /**
     * Strips a trailing "_" plus bundleId, which the logging paths append, then compares
     * case-insensitively with each trimmed ";"-separated entry. With bundle "b", the id "Gold_b"
     * matches the list "silver; gold".
     */
    private boolean isOptimalProduct(String productId) {

        if (this.optimalIapList == null || optimalIapList.isEmpty()) return false;
        if (productId == null || productId.isEmpty()) return false;

        if (this.bundleId != null && !this.bundleId.isEmpty() && productId.endsWith("_" + this.bundleId)) {
            productId = productId.substring(0, productId.length() - (this.bundleId.length()+1));
        }

        String[] optimalIdList = this.optimalIapList.split(";");
        for (String id : optimalIdList) {
            if (id.trim().equalsIgnoreCase(productId)) return true;
        }

        return false;
    }

    /**
     * Unwraps a queued purchase and starts its verification. Every early exit calls
     * processBacklog2 so the queue keeps draining. It skips input that will not parse, order ids
     * that are empty or start with a space, and transactions already marked under
     * "IAPLogger_LoggedTX_" plus the order id.
     */
    private void verifyPurchase(String nullReceipt, String itemPrice) {

        if (nullReceipt == null || nullReceipt.isEmpty())
        {
            processBacklog2();
            return;
        }

        BillingReceipt billingReceipt;
        String signature;

        PurchaseResponse response;
        try {
            response = new PurchaseResponse(nullReceipt);
            billingReceipt = new BillingReceipt(response.getReceipt());
        } catch (JSONException e) {
            log(e.getMessage());
            processBacklog2();
            return;
        }

        if (billingReceipt.getOrderId().isEmpty() || (billingReceipt.getOrderId().charAt(0) == ' ')) {
            processBacklog2();
            return;
        }

        signature = response.getSignature();

        SharedPreferences sharedPreferences = DeviceInfo.getSharedPreferences();
        String loggedTX = "IAPLogger_LoggedTX_" + billingReceipt.getOrderId();
        boolean alreadyLogged = sharedPreferences != null && sharedPreferences.getInt(loggedTX, 0) == 1;

        if (alreadyLogged) {
            processBacklog2();
            return;
        }


        ParsedItemPrice price = parsePrice(itemPrice);

        // Only this path leaves the queue busy here; verifyReceipt's callbacks advance it.
        verifyReceipt(billingReceipt, signature, price, nullReceipt, loggedTX);

    }

    /**
     * Queries the backup product's details so the failure can be logged with its price, passing
     * this logger, the id and the error to the handler. Without a valid id, a valid type or a
     * ready client, or if building the query throws, it logs the failure at once with price -1 and
     * currency "N/A".
     */
    private void queryPriceAndLogFailure(String productId, String productType, String errorString) {

        if (productId == null || productId.isEmpty()) {
            logFailure(productId, -1, "N/A", "", errorString);
            return;
        }

        if (!"inapp".equals(productType) && !"subs".equals(productType)) {
            log("queryPriceAndLogFail() - missing or invalid product type: " + productType);
            logFailure(productId, -1, "N/A", "", errorString);
            return;
        }

        if (this.billingClient != null && this.billingClient.isReady()) {
            try {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseHandler(this, productId, errorString));
            }
            catch (Exception e) {
                log("queryPriceAndLogFail() failed: " + e.getMessage());
                logFailure(productId, -1, "N/A", "", errorString);
            }
        }
        else {
            logFailure(productId, -1, "N/A", "", errorString);
        }

    }

    private void processPurchase(String purchaseReceipt, String itemPrice) {
        verifyPurchase(purchaseReceipt, itemPrice);
    }

    /**
     * Starts the purchase at once only when nothing is in flight and PhoenixCloud is initialized;
     * otherwise it queues it for processBacklog2. The check and the idle flag change share one
     * lock, so two purchases arriving together cannot both start.
     */
    private void handleSuccessfulPurchase(String purchaseReceipt, String itemPrice) {

        synchronized (this) {
            if (!this.queueIdle || !PhoenixCloud.isInitialized()) {
                log("onSuccessfulPurchase() - Added to queue");
                this.backlogQueue.add(new BacklogPurchase(purchaseReceipt, itemPrice));
                return;
            }
            else {
                this.queueIdle = false;
            }
        }

        log("onSuccessfulPurchase() - Queue empty, Purchase Flow Started");
        executor.execute(() -> processPurchase(purchaseReceipt, itemPrice));
    }

    /**
     * A failure that arrives before PhoenixCloud is initialized is dropped, not queued.
     */
    private void handleFailedPurchase(String debugMessage) {
        if (!PhoenixCloud.isInitialized()) {
            log("onFailedPurchase() - Phoenix not yet initialized");
            return;
        }

        log("onFailedPurchase()");

        // Without a backup product or a ready billing client, the failure is logged at once with
        // price -1 and currency "N/A".
        if (this.backupProductId == null || this.backupProductId.isEmpty() || this.billingClient == null || !this.billingClient.isReady()) {
            this.logFailure(this.backupProductId, -1, "N/A", "", debugMessage);
        }
        else {
            this.queryPriceAndLogFailure(this.backupProductId, this.backupProductType, debugMessage);
        }
    }

    /**
     * A null or empty id clears the backup product. Otherwise the type must be "inapp" or "subs",
     * the two types that queryPriceAndLogFailure accepts.
     */
    public void SetBackupProduct(String productId, String productType) {

        if (productId == null || productId.isEmpty()) {
            this.backupProductId = "";
            this.backupProductType = "";
            return;
        }

        if (!"inapp".equals(productType) && !"subs".equals(productType)) {
            throw new IllegalArgumentException("Invalid productType for backup product: " + productType);
        }

        this.backupProductId = productId;
        this.backupProductType = productType;
    }

    public KaPurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * Initializes DeviceInfo before the backlog drains, because verifyPurchase reads its shared
     * preferences. The drain itself is skipped while PhoenixCloud is not initialized.
     */
    public void init(Context context) {
        DeviceInfo.initialize(context);
        startProcessingBacklog();
    }

    /**
     * Formats the message so that extractResponseCode can pull the numeric code back out.
     */
    public void logFailedPurchase(int responseCode, String debugMessage) {
        handleFailedPurchase("Response Code: " + responseCode + ", Debug Message:" + debugMessage);
    }

    /**
     * Skips acknowledged purchases. It wraps the receipt JSON and signature into one JSON string,
     * which verifyPurchase later hands to PurchaseResponse.
     */
    public void logSuccessfulPurchase(Purchase purchase, ProductDetails item) {

        if (purchase.isAcknowledged()) {
            return;
        }

        if (!purchase.getProducts().isEmpty()) {
            String productTypeString = purchase.getProducts().get(0);
        }

        String price = buildPriceString(item);
        JSONObject wrappedData = new JSONObject();
        try {
            wrappedData.put("receipt", purchase.getOriginalJson());
            wrappedData.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            log("Error wrapping purchase info: " + e.getMessage());
        }

        handleSuccessfulPurchase(wrappedData.toString(), price);
    }

    public void setAppName(String name) {
        this.appName = name;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public void setBundleID(String id) {
        this.bundleId = id != null ? id : "";
    }

    public void setDebug(boolean debugEnabled) {
        this.debug = debugEnabled;
    }

    public void setOptimalIAPList(String list) {
        this.optimalIapList = list != null ? list : "";
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setSandbox(boolean isSandbox) {
        this.sandbox = isSandbox;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTenjinAnalyticsInstallationID(String analyticsInstallationId) {
        this.analyticsInstallationId = analyticsInstallationId;
    }

    public void setVerified(boolean isVerified) {
        this.verified = isVerified;
    }

    /**
     * Does nothing until PhoenixCloud is initialized, so purchases queued meanwhile wait for a
     * later call.
     */
    public void startProcessingBacklog() {
        if (!PhoenixCloud.isInitialized()) {
            log("startProcessingBacklog() - Could not start, Phoenix not yet initialized");
            return;
        }

        log("startProcessingBacklog() - Starting backlog");
        processBacklog2();
    }

}
