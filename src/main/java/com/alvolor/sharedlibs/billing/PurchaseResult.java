/*
 * Parses a purchase JSON object into public fields and keeps both the original object and its
 * string form for later use.
 */
package com.alvolor.sharedlibs.billing;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResult {

    public String orderId;
    public String packageName;
    public String token;
    public String sku;
    public String signature;
    public PurchaseState state;
    public long purchaseTime;
    public String signedData;

    private String jsonString;
    private JSONObject originalJson;

    /**
     * orderId, packageName, purchaseState, purchaseToken, productId and purchaseTime are required:
     * getString, getInt and getLong throw JSONException when a key is absent, and the constructor
     * passes it on.
     */
    public PurchaseResult(JSONObject iJSONObject) throws JSONException {
        state = PurchaseState.UNKNOWN;

        orderId = iJSONObject.getString("orderId");
        packageName = iJSONObject.getString("packageName");
        state = PurchaseState.fromValue(iJSONObject.getInt("purchaseState"));
        token = iJSONObject.getString("purchaseToken");
        sku = iJSONObject.getString("productId");
        purchaseTime = iJSONObject.getLong("purchaseTime");

        // signature and signed_data are optional; when they are missing the fields stay null.
        if (iJSONObject.has("signature")) {
            this.signature = iJSONObject.getString("signature");
        }

        if (iJSONObject.has("signed_data")) {
            this.signedData = iJSONObject.getString("signed_data");
        }

        this.originalJson = iJSONObject;
        // toString returns this snapshot, so later edits to the JSONObject returned by
        // getJSONObject do not show up in toString.
        this.jsonString = iJSONObject.toString();
    }

    @Nullable
    public JSONObject getJSONObject()
    {
        return this.originalJson;
    }

    @Override
    public String toString()
    {
        return this.jsonString;
    }
}
