/*
 * A process-wide singleton that drives Google Play subscription queries and purchases through the
 * IabHelper held by PayUtil, and reports results to a single IPayCallback. The public entry points
 * set bits in callMethodFlag and then run queryAsy, which either initializes billing or starts an
 * asynchronous inventory query with this object as listener. queryAsyFinished records which
 * rotate-table SKUs are owned and which are not, and fetches SKU details on a worker thread when
 * the info bit is set. sendFailure turns each set bit into its own failure report, then clears the
 * bits. doPay launches either a replacing purchase flow or a plain subscription flow, and
 * onIabPurchaseFinished reports the outcome.
 */
package com.google.pay;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ixvotec.base.IPayCallback;
import com.google.pay.util.IabHelper;
import com.google.pay.util.IabResult;
import com.google.pay.util.Inventory;
import com.google.pay.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles Google Play subscription queries and purchases.
 */
public class SubsPayUtil implements IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener {
    private static final String URL_HOST = "http://xxx/wtserver/get/req?";

    /**
     * Request code passed to both purchase-flow launches in doPay.
     */
    private static final int SUBS_REQUEST_CODE = 1002;

    private static final int PROID_REPLACE_EXIST = 0;
    private static final int PROID_HAS_SUBS = 1;
    private static final int PROID_CANCEL_EXIST = 2;

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static SubsPayUtil instance = null;

    private IPayCallback mPayCallback;

    private IInAppBillingService billingservice;

    /**
     * Screen-page purchase arguments stored by screenPageSubscribePay and reset to empty by
     * payFailure.
     */
    private String mScreenPageProId = "";
    private String mScreenPageToken = "";
    private String mScreenPageData = "";
    private String mScreenPageAppid = "";

    /**
     * SKUs whose details callBackSubscribeInfo requests from the billing service.
     */
    public String[] mSubsProductSku = new String[]{"week_gp_001", "month_gp_001", "year_gp_001"};

    /**
     * Owned subscriptions found by the last successful inventory query, and null until one
     * completes; doPay matches tokens against it and onIabPurchaseFinished checks auto-renewal on
     * it.
     */
    private ArrayList<Purchase> subsPurchases;

    /**
     * SKU that replaceNewSku skips when its flag is 0.
     */
    private String mFreeID = "week_gp_001";

    /**
     * Every SKU checked against the inventory; the text before the first underscore groups them by
     * period, and replaceNewSku uses that group to pick an alternative.
     */
    public String[] mSkuRotateTable = new String[]{
            "week_gp_001", "week_gp_002", "week_gp_003", "week_gp_004", "week_gp_005", "week_gp_006", "week_gp_007", "week_gp_008", "week_gp_009",
            "month_gp_001", "month_gp_002", "month_gp_003", "month_gp_004", "month_gp_005", "month_gp_006", "month_gp_007", "month_gp_008", "month_gp_009",
            "year_gp_001", "year_gp_002", "year_gp_003", "year_gp_004", "year_gp_005", "year_gp_006", "year_gp_007", "year_gp_008", "year_gp_009",
    };

    /**
     * Sent as the third argument after a successful purchase; getAndroidId reads the ID afresh and
     * does not store it here.
     */
    private String mAndroidId = "";

    // SKUs of the rotate table the user is not yet subscribed to
    private ArrayList<String> mSkuReplaceList = new ArrayList<>();
    /**
     * True while an inventory query is pending; queryAsyFinished ignores successful results that
     * arrive while it is false.
     */
    private boolean isQueryInventory = false;

    // Bit 1: subscribe state, bit 2: subscribe info, bit 4: subscribe pay
    private int callMethodFlag = 0;
    /**
     * SKU of the flow last launched by doPay, used to recognize a failed rebuy of an owned
     * auto-renewing subscription.
     */
    private String mCurrentBuyItem = "";

    private SubsPayUtil() {
    }

    public static SubsPayUtil getInstance() {
        if (instance == null) {
            instance = new SubsPayUtil();
        }
        return instance;
    }

    public void setPayCallback(IPayCallback payCallback) {
        this.mPayCallback = payCallback;
    }

    /**
     * Reads ANDROID_ID through PayUtil's context, so that context must already be set.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(PayUtil.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void getSubscribeState(String subID) {
        // Bit 1 only makes sendFailure report state -1 on a failed query; the subID argument is
        // not used.
        callMethodFlag = callMethodFlag | 1;
        queryAsy();
    }

    public void getSubscribeInfo(String data) {
        callMethodFlag = callMethodFlag | 2;
        queryAsy();
    }

    /**
     * Three outcomes: if billing is not ready, try initInApp and report failure when it returns
     * false or throws; if subscriptions are unsupported, report failure; otherwise start the async
     * inventory query.
     */
    private void queryAsy() {
        isQueryInventory = true;

        // A missing helper forces the re-initialization branch.
        if (PayUtil.getInstance().getIba() == null) {
            PayUtil.getInstance().setIpaIsOk(false);
        }

        if (!PayUtil.getInstance().getIpaIsOk()) {
            try {
                // When initInApp succeeds, nothing more happens in this call; the inventory query
                // is issued only by a later call that finds billing ready.
                if (!PayUtil.getInstance().initInApp()) {
                    sendFailure();
                }
            } catch (Exception e) {
                isQueryInventory = false;
                sendFailure();
            }
        } else {
            if (!PayUtil.getInstance().subscriptionsSupported()) {
                sendFailure();
                isQueryInventory = false;
            } else {
                PayUtil.getInstance().getIba().queryInventoryAsync(this);
            }
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        queryAsyFinished(result, inv);
    }

    public void queryAsyFinished(IabResult result, Inventory inv) {
        // Failure is reported before the isQueryInventory check, so callbacks hear of it even for
        // an unexpected result.
        if (result.isFailure()) {
            sendFailure();
            return;
        }

        if (!isQueryInventory) {
            return;
        }

        // Start from the whole rotate table and drop each owned SKU; for example, owning only
        // month_gp_003 leaves 26 entries, in table order, for replaceNewSku to scan.
        mSkuReplaceList.clear();
        mSkuReplaceList.addAll(Arrays.asList(mSkuRotateTable));

        subsPurchases = new ArrayList<>();

        for (int i = 0; i < mSkuRotateTable.length; i++) {

            Purchase p = inv.getPurchase(mSkuRotateTable[i]);

            if (p != null) {
                subsPurchases.add(p);
                mSkuReplaceList.remove(p.getSku());
            }
        }

        // On success only the info bit produces a callback; the other bits are simply cleared
        // below.
        if ((callMethodFlag & 2) == 2) {
            callBackSubscribeInfo();
        }

        isQueryInventory = false;

        callMethodFlag = 0;
    }

    /**
     * Each set bit gets its own report, so flag 5 from screenPageSubscribePay (bits 1 and 4)
     * yields both isSubscribeState(-1, "") and a pay failure.
     */
    public void sendFailure() {
        if (mPayCallback != null) {
            if ((callMethodFlag & 1) == 1) {
                mPayCallback.isSubscribeState(-1, "");
            }
            if ((callMethodFlag & 2) == 2) {
                mPayCallback.onGetSubscribeInfoCallback("");
            }

            if ((callMethodFlag & 4) == 4) {
                payFailure("", "");
            }
        }

        // Bits are cleared even when no callback is set.
        callMethodFlag = 0;
    }


    /**
     * Queries the subscription SKU details and reports them to the callback.
     */
    public void callBackSubscribeInfo() {
        // getSkuDetails is a blocking call to the billing service, so it runs on a worker thread,
        // and the callback fires from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String subItemsInfoJson = "";
                ArrayList<String> skuList = new ArrayList<String>();
                for (int i = 0; i < mSubsProductSku.length; i++) {
                    skuList.add(mSubsProductSku[i]);
                }
                billingservice = PayUtil.getInstance().getIba().getService();
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                try {
                    // API version 3 with item type subs; on any exception the callback still
                    // fires, with an empty string.
                    Bundle skuDetails = billingservice.getSkuDetails(3, PayUtil.getInstance().getContext().getPackageName(), "subs", querySkus);
                    ArrayList<String> subsItems = skuDetails.getStringArrayList("DETAILS_LIST");
                    // List.toString puts the detail strings inside brackets, separated by commas.
                    subItemsInfoJson = subsItems != null ? subsItems.toString() : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mPayCallback != null) {
                    mPayCallback.onGetSubscribeInfoCallback(subItemsInfoJson);
                }
            }
        }).start();

        // Cleared at once, before the worker thread finishes.
        isQueryInventory = false;
    }


    /**
     * Stores the arguments, sets the pay bit and runs the state query, so a failed query reports
     * both a state failure and a pay failure.
     */
    public void screenPageSubscribePay(final String proId, final String token, String data, final String appid) {
        mScreenPageProId = proId;
        mScreenPageToken = token;
        mScreenPageData = data;
        mScreenPageAppid = appid;
        callMethodFlag = callMethodFlag | 4;
        getSubscribeState("");

    }

    /**
     * Reports a failed purchase when the product id or the request data is missing.
     */
    public void subscribePay(final String proId, final String token, final String requestData, final String appid, final String xid) {

        if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(proId)) {
            payFailure("", "");

            return;
        }

    }

    /**
     * Returns the first unowned SKU in the same period group as proId, proId itself if it is
     * empty, or already_subscribed_tip if none is left; with month_gp_001 and month_gp_002 owned,
     * proId month_gp_001 gives month_gp_003.
     */
    public String replaceNewSku(String proId, int flag) {

        if (TextUtils.isEmpty(proId)) {
            return proId;
        }

        for (int i = 0; i < mSkuReplaceList.size(); i++) {

            // Without the free flag the free SKU is never offered as a replacement
            if (flag == 0 && TextUtils.equals(mFreeID, mSkuReplaceList.get(i))) {
                continue;
            }

            // The group is the text before the first underscore, such as month.
            String oldItemCode = proId.split("_")[0];
            String newItemCode = mSkuReplaceList.get(i).split("_")[0];

            if (TextUtils.equals(oldItemCode, newItemCode)) {
                return mSkuReplaceList.get(i);
            }
        }

        return "already_subscribed_tip";
    }

    public void requestReplaceSku(String currentId, String token, String requestData, String appid, int free) {
    }

    /**
     * newProductId may be the already_subscribed_tip marker from replaceNewSku, which goes
     * straight back to the callback without launching a flow.
     */
    public void doPay(final String newProductId, final String token) {

        boolean isCallCallback = false;

        if (PayUtil.getInstance().getIpaIsOk() && !TextUtils.isEmpty(newProductId)) {

            if (TextUtils.equals("already_subscribed_tip", newProductId)) {
                if (mPayCallback != null) {
                    mPayCallback.onSubscribePayCallback(newProductId, "", "");
                }
                return;
            }

            try {

                // Takes at most one owned SKU: the first whose purchase token equals token.
                ArrayList<String> oldSkus = new ArrayList<>();

                if (subsPurchases != null) {
                    for (Purchase purchase : subsPurchases) {

                        if (!TextUtils.equals(token, purchase.getToken())) {
                            continue;
                        }

                        oldSkus.add(purchase.getSku());
                        break;
                    }
                }

                mCurrentBuyItem = newProductId;

                // If the context is not an Activity, the cast throws and the catch below reports a
                // failure.
                Activity context = (Activity) PayUtil.getInstance().getContext();

                // A different owned SKU is replaced by passing it as the old SKU list; the same
                // SKU or no match launches a plain subscription flow.
                if (oldSkus.size() > 0 && !TextUtils.equals(oldSkus.get(0), newProductId)) {
                    PayUtil.getInstance().getIba().launchPurchaseFlow(context, newProductId, "subs", oldSkus, SUBS_REQUEST_CODE, this, "");
                } else {
                    PayUtil.getInstance().getIba().launchSubscriptionPurchaseFlow(context, newProductId, SUBS_REQUEST_CODE, this, "");
                }

            } catch (Exception e) {
                e.printStackTrace();
                isCallCallback = true;
            }

        } else {
            isCallCallback = true;
        }

        // Unready billing, an empty product id or an exception all end in a pay callback with
        // empty arguments.
        if (isCallCallback) {
            if (mPayCallback != null) {
                mPayCallback.onSubscribePayCallback("", "", "");
            }
        }
    }


    /**
     * Passes proId and token through to the callback, for example already_subscribed_tip as proId,
     * then clears the screen-page arguments.
     */
    public void payFailure(String proId, String token) {

        if (mPayCallback != null) {
            mPayCallback.onSubscribePayCallback(proId, token, "");
        }

        mScreenPageProId = "";
        mScreenPageToken = "";
        mScreenPageData = "";
        mScreenPageAppid = "";
    }


    public void destroy() {

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {


        // Success with a purchase reports its signature, original JSON and mAndroidId; success
        // without one is reported as a failure.
        if (result.isSuccess()) {

            if (mPayCallback != null) {
                if (info != null) {
                    mPayCallback.onSubscribePayCallback(info.getSignature(), info.getOriginalJson(), mAndroidId);
                } else {
                    payFailure("", "");
                }
            }

        } else {

            if (subsPurchases != null && !TextUtils.isEmpty(mCurrentBuyItem)) {

                // An auto-renewing subscription to the same item is reported as already subscribed
                for (Purchase purchase : subsPurchases) {

                    if (TextUtils.equals(mCurrentBuyItem, purchase.getSku())) {

                        if (purchase.isAutoRenewing()) {
                            // Only error code 6 takes this path; any other error on the same owned
                            // SKU falls through to the plain failure.
                            if (result.getError() == 6) {

                                Log.d("zzb", "该服务已订阅过，不要再订阅了");

                                // Cleared so that later failures are not matched to this item.
                                mCurrentBuyItem = "";
                                payFailure("already_subscribed_tip", "");
                                return;
                            }
                        }
                    }

                }
            }

            payFailure("", "");
        }
    }

}
