/*
 * Verifies a Google Play in-app purchase with a remote server. The constructor stores an app name,
 * a package name, a key string and a hash key. verify passes these with the purchase to
 * postVerification, which builds a form from the purchase fields, appends a hash over them and
 * posts it asynchronously. The reply is parsed as JSON and routed to the VerifyListener: success
 * with the "result" object, or failure with a KaServerError.
 */
package com.alvolor.store.billingv3.iap;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.store.billingv3.interfaces.VerifyListener;

import java.util.HashMap;

import org.json.JSONObject;

public class IapServerVerification
{
	/**
	 * Default endpoint, used only when the system property iapServerVerification.url is not set at
	 * the time of the post.
	 */
	public static final String link = "https://api.platform.example/platform2/verifyGoogleStoreReceipt.php";
	private String appName;
	private String packageName;
	private String signedData;
	private String privateKey;
	
	public IapServerVerification(String appName, String packageName, String signedData, String privateKey)
	{
		this.appName=appName;
		this.packageName= packageName;
		this.signedData = signedData;
		this.privateKey  = privateKey;
	}
	
	/**
	 * The publicKey argument is posted as "publicKey" and the purchase JSON as "signedData".
	 * privateKey only keys the hash and is never posted itself.
	 */
	private void postVerification(String appName, String packageName, String publicKey, String privateKey, Purchase purchase, final VerifyListener listener)
	{
		String applicationName = appName;
		String applicationPackageName = packageName;
		String base64PublicKey = publicKey;
		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// Only the first product id is sent, so a purchase listing several products is verified
		// under that one id.
		String sku = purchase.getProducts().get(0);
		String token = purchase.getPurchaseToken();
		String playStoreHashKey = privateKey;
		
		HashMap<String, String> parameterList = new HashMap<String, String>();
		parameterList.put("appName", applicationName);
		parameterList.put("packageName", applicationPackageName);
		parameterList.put("publicKey", base64PublicKey);
		parameterList.put("productId", sku);
		parameterList.put("token", token);
		parameterList.put("signedData", signedData);
		parameterList.put("signature", signature);
		
		// The hash is computed over the seven fields before "hash" itself is added, so it never
		// covers its own value; inserting it earlier would change the hashed input.
		String hashCode = KaServerUtils.generateHashWithPrivateKey(parameterList, playStoreHashKey);
		parameterList.put("hash", hashCode);
		
		// The post returns at once, and the handler below runs when the request completes. The
		// handler captures purchase and listener for the callbacks.
		KaHttpRequestLoopJ.post(System.getProperty("iapServerVerification.url", link), false, parameterList, new KaHttpRequestLoopJ.KaHttpRequestByteResponseHandler(){

			@Override
			public void onHttpRequestComplete(
					boolean success, 
					int responseStatusCode,
					byte[] responseData, 
					Object tag) 
			{
				try
				{
					// Dispatch depends only on the body: while a body is present, neither the
					// success flag nor the status code is checked.
					if (responseData != null) 
					{  

						String responseString = new String(responseData, "UTF-8");  
						JSONObject responseJsonObject = new JSONObject(responseString);   						
						// An "error" key wins even if "result" is also present, and its object is
						// turned into a KaServerError.
						if (responseJsonObject.has("error"))
						{
							JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
							Log.e("IapTest", "server error : "+errorJsonObject.toString());
							
							KaServerError error = new KaServerError(errorJsonObject);
							
							listener.onVerificationFailed(purchase, error);
						}
						else if (responseJsonObject.has("result"))
						{
							JSONObject result = responseJsonObject.getJSONObject("result");
							listener.onVerificationSuccess(purchase, result);
						}
						else
						{
							// A body with neither key is reported as a failure with code 0.
							Log.e("IapTest", "server verify no result");
							listener.onVerificationFailed(purchase, new KaServerError(0, "no json key result"));
						}
					}  
					else
					{
						// A null body means no reply reached the handler, so the status code is
						// logged and a code-0 failure is reported.
						Log.e("ServerVerification", responseStatusCode+" response null");
						listener.onVerificationFailed(purchase, new KaServerError(0, "no server response"));
					}
				}
				catch (Exception e) 
				{  
					Log.e("ServerVerification", "error post", e);

				}  
			}
		});
	}

	public void verify(Purchase purchase, VerifyListener listener) 
	{
		// The stored signedData field fills the publicKey slot here, so its value is what the
		// server receives as "publicKey".
		postVerification(appName, packageName, signedData, privateKey, purchase, listener);
	}
}
