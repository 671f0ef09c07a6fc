/*
 * Receives the outcome of purchase verification: the server's "result" object on success, or a
 * KaServerError describing the failure.
 */
package com.alvolor.store.billingv3.interfaces;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;

import org.json.JSONObject;

public interface VerifyListener 
{
	void onVerificationSuccess(Purchase purchase, JSONObject data);
	void onVerificationFailed(Purchase purchase, KaServerError error);
}
