/*
 * Receives the outcome of SubscriptionServerVerification: the response's "result" object on
 * success, or a KaServerError on failure.
 */
package com.alvolor.store.billingv3.interfaces;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;

import org.json.JSONObject;

public interface SubscriptionVerificationListener 
{
	void onSubscriptionVerificationSuccess(Purchase purchase, JSONObject data);
	void onSubscriptionVerificationFailed(Purchase purchase, KaServerError error);
}
