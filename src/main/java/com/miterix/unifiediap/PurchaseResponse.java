package com.miterix.unifiediap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wrapper built in IAPLogger.logSuccessfulPurchase: the purchase JSON under "receipt" and its
 * signature under "signature".
 */
public class PurchaseResponse {
    private final String receipt;
    private final String signature;

    public PurchaseResponse(String wrappedPurchase) throws JSONException {
        JSONObject jsonObject = new JSONObject(wrappedPurchase);
        receipt = jsonObject.getString("receipt");
        signature = JsonUtil.getString(jsonObject, "signature", "");
    }

    public String getReceipt() {
        return receipt;
    }
    public String getSignature() {
        return signature;
    }
}
