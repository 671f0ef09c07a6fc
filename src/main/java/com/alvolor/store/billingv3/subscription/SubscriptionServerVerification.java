/*
 * Verifies a Google Play subscription purchase with a remote server. Constructor values are kept
 * in protected fields, and verify hands them with the purchase to postVerification. That method
 * builds a form from the purchase, adds a hash keyed by the stored private key and posts it
 * asynchronously. The JSON reply goes to a SubscriptionVerificationListener: the "result" object
 * on success, or a KaServerError for an "error" key, a reply with neither key, or no reply body.
 */
package com.alvolor.store.billingv3.subscription;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.store.billingv3.interfaces.SubscriptionVerificationListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SubscriptionServerVerification 
{
	/**
	 * These fields are protected, so subclasses and same-package code can change them. verify
	 * reads them at each call, so such changes take effect on the next verification.
	 */
	protected String mAppName;
	protected String mPackageName;
	protected String mBilingKey;
	protected String mPrivateKey;
	
	public SubscriptionServerVerification(String appName, String packageName, String billingKey, String privateKey)
	{
		mAppName = appName;
		mPackageName = packageName;
		mBilingKey = billingKey;
		mPrivateKey = privateKey;
	}
	
	
	
	/**
	 * Fallback endpoint, used only when the system property subscriptionServerVerification.url is
	 * not set at the time of the post.
	 */
	public static final String link = "" 
	+ "NDY1N0YyMzEwMzEwRDgzNzc2QUFBREVGRUExMEZCQUQyRkVBNUUyMzA3QTRFQUNFMjk0NThFMEY5\n"  
	+ "NjI5ODM3NTEyRUY1NkFBQ0MxQTlEREIyNTVENzJCNUE1MEE3QUEwNTkzNzNBMDdDOTdGQzAzOTQx\n"
	+ "OUExQjBEOUUwMUEzM0Y0OTBGQUVEMDgxRUQ4NzZGRDM4OTI4RjZBOTE3RTdFNTI4MjVGQjdFQ0ZE\n"
	+ "OTExNThERTRBQ0FCMkU2QkE1QUEy\n";
	
	/**
	 * billingKey is posted as "publicKey" and the purchase JSON as "signedData". privateKey only
	 * keys the hash. The product goes under "subscriptionId", not "productId".
	 */
	private void postVerification(String appName, String packageName, String publicKey, String privateKey, Purchase purchase, final SubscriptionVerificationListener listener)
	{
		String applicationName = appName;
		String applicationPackageName = packageName;
		String base64PublicKey = publicKey;
		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// Only the first product id is used, so a purchase listing several products is verified by
		// that one id.
		String sku = purchase.getProducts().get(0);
		String token = purchase.getPurchaseToken();
		String playStoreHashKey = privateKey;
		
		HashMap<String, String> parameterList = new HashMap<String, String>();
		parameterList.put("appName", applicationName);
		parameterList.put("packageName", applicationPackageName);
		parameterList.put("publicKey", base64PublicKey);
		parameterList.put("subscriptionId", sku);
		parameterList.put("token", token);
		parameterList.put("signedData", signedData);
		parameterList.put("signature", signature);
		
		// The hash covers the seven fields above and is added afterwards, so it is never part of
		// its own input.
		String hashCode = KaServerUtils.generateHashWithPrivateKey(parameterList, playStoreHashKey);
		parameterList.put("hash", hashCode);
		
		// Asynchronous post; the handler below runs on completion. The flag passed here is true,
		// where the in-app verifier passes false.
		KaHttpRequestLoopJ.post(System.getProperty("subscriptionServerVerification.url", link), true, parameterList, new KaHttpRequestLoopJ.KaHttpRequestByteResponseHandler(){

			@Override
			public void onHttpRequestComplete(
					boolean success, 
					int responseStatusCode,
					byte[] responseData, 
					Object tag) 
			{
				try
				{
					if (responseData != null) 
					{  

						String responseString = new String(responseData, "UTF-8");  
						JSONObject responseJsonObject = new JSONObject(responseString);   						
						// An "error" key takes precedence over "result"; unlike the in-app
						// verifier, this branch does not log the error body.
						if (responseJsonObject.has("error"))
						{
							JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
							
							KaServerError error = new KaServerError(errorJsonObject);
							
							listener.onSubscriptionVerificationFailed(purchase, error);
						}
						else if (responseJsonObject.has("result"))
						{
							JSONObject result = responseJsonObject.getJSONObject("result");
							listener.onSubscriptionVerificationSuccess(purchase, result);
						}
						else
						{
							// A reply with neither key is reported as a code-0 failure.
							listener.onSubscriptionVerificationFailed(purchase, new KaServerError(0, "no json key result"));
						}
					}  
					else
					{
						// With no body, the status code is logged and a code-0 "no server
						// response" failure is reported.
						Log.e("ServerVerification", responseStatusCode+" response null");
						listener.onSubscriptionVerificationFailed(purchase, new KaServerError(0, "no server response"));
					}
				}
				catch (Exception e) 
				{  
					Log.e("ServerVerification", "error post", e);
					e.printStackTrace();
				}  
			}
		});
	}

	public void verify(Purchase purchase, SubscriptionVerificationListener listener) 
	{
		// The fields are read at call time, so changes made to them after construction affect
		// later verifications.
		postVerification(mAppName, mPackageName, mBilingKey, mPrivateKey, purchase, listener);
	}
}
