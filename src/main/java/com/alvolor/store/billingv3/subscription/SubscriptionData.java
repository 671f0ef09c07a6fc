/*
 * Holds one subscription's state, parsed from a purchase JSON object into typed fields, plus a
 * server timestamp and a verification-failed flag. It can be built from raw data (sku, JSON,
 * timestamp) or from the compact form that toJSONObject writes. That form keeps only the sku, the
 * original JSON, the timestamp and the flag. Both constructors go through updateData, which
 * rebuilds the parsed fields from the stored JSON. updatePurchaseState later refreshes just the
 * renewal and payment fields.
 */
package com.alvolor.store.billingv3.subscription;

import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.utils.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionData
{
	/**
	 * Set in updateData from the JSON's own "verificationFailed" key, false when that key is
	 * absent, or set directly through setVerificationFailed.
	 */
	public boolean verificationFailed = false;
	public String  sku;
	public String  orderId;
	public String  purchaseToken;
	public boolean autoRenewing;
	@Nullable
	public Long expiryTimestamp;
	@Nullable
	public Long startTimestamp;
	
	@Nullable
	public Long autoResumeTimestamp;
	
	@Nullable
	public Integer cancelReason;
	
	@Nullable
	public Object cancelSurveyResult;
	
	/**
	 * 1 when acknowledged, 0 otherwise. updateData leaves it unchanged if the JSON has neither
	 * acknowledgement key, so a fresh object keeps 0.
	 */
	public int acknowledgementState;
	public String countryCode;
	public String developerPayload;
	/**
	 * This field and the other Object-typed fields are filled by getIntOrNull, so after updateData
	 * they hold an Integer or null.
	 */
	public Object introductoryPriceInfo;
	
	@Nullable
	public Integer paymentState;
	
	@Nullable
	public Long priceAmount;
	@Nullable
	public Object priceChange;
	
	public String priceCurrencyCode;
	@Nullable
	public Integer purchaseType;
	/**
	 * Supplied by the caller rather than read from the JSON; toJSONObject stores it under
	 * "serverTimeStamp".
	 */
	public long   kaServerTimestamp;
	
	@Nullable
	public Long userCancellationTimestamp;
	public JSONObject originalJsonData;
	
	public boolean isExpired;
	
	public void setVerificationFailed(boolean verificationFailed)
	{
		this.verificationFailed = verificationFailed;
	}
	
	public SubscriptionData(String sku, JSONObject json, long serverTimestamp)
	{
		updateData(sku, json, serverTimestamp);
	}
	
	/**
	 * Reads the form that toJSONObject writes. A missing sku, originalJsonData or serverTimeStamp
	 * key throws JSONException before any field is set.
	 */
	public SubscriptionData(JSONObject json) throws JSONException
	{
		updateData(
				json.getString("sku"), 
				json.getJSONObject("originalJsonData"),
				json.getLong("serverTimeStamp"));
	}
	
	/**
	 * Any failure, such as a missing key or a value that can't be read as a number, yields null
	 * instead of an exception. The Long and String helpers below behave the same way.
	 */
	private Integer getIntOrNull(JSONObject json, String key)
	{
		try 
		{
			return json.getInt(key);
		} 
		catch (Exception e) 
		{
		}
		return null;
	}
	
	private Long getLongOrNull(JSONObject json, String key)
	{
		try 
		{
			return json.getLong(key);
		} 
		catch (Exception e) 
		{
		}
		return null;
	}
	
	private String getStringOrNull(JSONObject json, String key)
	{
		try 
		{
			return json.getString(key);
		} 
		catch (Exception e) 
		{
		}
		return null;
	}
	
	/**
	 * Works like the helpers above, but falls back to the given default instead of null.
	 */
	private boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue)
	{
		try
		{
			return json.getBoolean(key);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
	
	public void updateData(String sku, JSONObject json, long serverTimestamp)
	{
		try 
		{
			// sku and originalJsonData are assigned first, so they are kept even if a required key
			// below is missing.
			this.sku = sku;
			this.originalJsonData = json;
			// orderId and autoRenewing are required. If either is absent, the JSONException is
			// caught and logged, and every field after it keeps its previous value.
			this.orderId = json.getString("orderId");
			this.autoRenewing = json.getBoolean("autoRenewing");
			
			// A numeric acknowledgementState wins. Otherwise the "acknowledged" text counts as
			// acknowledged when it is "true" in any case or "1", so "TRUE" gives 1 and "yes" gives
			// 0.
			if (json.has("acknowledgementState"))
			{
				acknowledgementState = json.getInt("acknowledgementState");
			}
			else if (json.has("acknowledged"))
			{
				if (json.getString("acknowledged").equalsIgnoreCase("true")
				 || json.getString("acknowledged").equals("1"))
				{
					acknowledgementState = 1;
				}
				else
				{
					acknowledgementState = 0;
				}
			}
			
			this.autoResumeTimestamp = getLongOrNull(json, "autoResumeTimestamp");
			this.cancelReason = getIntOrNull(json, "cancelReason");
			this.cancelSurveyResult = getIntOrNull(json, "cancelSurveyResult");
			this.countryCode = getStringOrNull(json, "countryCode");
			this.developerPayload = getStringOrNull(json, "developerPayload");
			this.expiryTimestamp = getLongOrNull(json, "expiryTimestamp");
			this.introductoryPriceInfo = getIntOrNull(json, "introductoryPriceInfo");
			this.paymentState = getIntOrNull(json, "paymentState");
			this.priceAmount = getLongOrNull(json, "priceAmount");
			this.priceChange = getIntOrNull(json, "priceChange");
			this.priceCurrencyCode = getStringOrNull(json, "priceCurrencyCode");
			this.purchaseType = getIntOrNull(json, "purchaseType");
			this.startTimestamp = getLongOrNull(json, "startTimestamp");
			this.userCancellationTimestamp = getLongOrNull(json, "userCancellationTimestamp");
			
			this.kaServerTimestamp = serverTimestamp;
			this.verificationFailed = getBooleanOrDefault(json, "verificationFailed", false);
			
			// The token is overwritten only when present, so an update from JSON without one keeps
			// the token set earlier.
			String purchaseToken = getStringOrNull(json, "purchaseToken");
			if (purchaseToken != null)
			{
				this.purchaseToken = purchaseToken;
			}
		} 
		catch (JSONException e) 
		{
			Log.e("serververify", "error generate json subscription data\n"+json.toString(), e);
		}
	}
	
	/**
	 * autoRenewing is read first. If it is missing, the exception also skips the paymentState
	 * update, leaving both fields unchanged.
	 */
	public void updatePurchaseState(JSONObject json)
	{
		try
		{
			this.autoRenewing = json.getBoolean("autoRenewing");
			this.paymentState = getIntOrNull(json, "paymentState");
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Each timestamp is multiplied by 1000 before building a Date, so it is treated as seconds: a
	 * value of 60 prints as one minute after the epoch.
	 */
	public void logDebugData()
	{
		Log.e("SubData", ""
				+"\nacknowledgementState : "+acknowledgementState
				+"\nautoRenewing : "+autoRenewing
				+"\nautoResumeTimestamp : "+autoResumeTimestamp+" "+(autoResumeTimestamp!=null?new Date(autoResumeTimestamp*1000):"null")
				+"\ncancelReason : "+cancelReason
				+"\ncancelSurveyResult : "+cancelSurveyResult
				+"\ncountryCode : "+countryCode
				+"\ndeveloperPayload : "+developerPayload
				+"\nexpiryTimestamp : "+expiryTimestamp+" "+(expiryTimestamp!=null?new Date(expiryTimestamp*1000):"null")
				+"\nintroductoryPriceInfo : "+introductoryPriceInfo
				+"\norderId : "+orderId
				+"\npaymentState : "+paymentState
				+"\npriceAmount : "+priceAmount
				+"\npriceChange : "+priceChange
				+"\npriceCurrencyCode : "+priceCurrencyCode
				+"\npurchaseType : "+purchaseType
				+"\nstartTimestamp : "+startTimestamp+" "+(startTimestamp!=null?new Date(startTimestamp*1000):"null")
				+"\nuserCancellationTimestamp : "+userCancellationTimestamp+" "+(userCancellationTimestamp!=null?new Date(userCancellationTimestamp*1000):"null")
				+"\nverificationFailed : "+verificationFailed
				+"\npurchaseToken: "+purchaseToken
				);
	}
	
	/**
	 * Writes the compact form that the JSONObject constructor reads back. The parsed fields are
	 * not stored, because updateData rebuilds them from originalJsonData.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("sku", sku);
		json.put("originalJsonData", originalJsonData);
		json.put("serverTimeStamp", kaServerTimestamp);
		json.put("verificationFailed", verificationFailed);
		return json;
	}
}
