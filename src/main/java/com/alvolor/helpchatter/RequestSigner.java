/*
 * Signs request parameters and reads server replies. computeSignature joins the parameter values
 * in ascending key order, appends a key and hashes the result through md5Hex into a lowercase hex
 * string. toResponseError maps a raw reply string onto ResponseError by substring matching.
 */
package com.alvolor.helpchatter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class RequestSigner
{
	/**
	 * Outcome categories of a server reply; toResponseError can return every value except
	 * ConnectionError.
	 */
	public enum ResponseError
	{
		NoError,
		Unknown,
		InvalidInput,
		WrongHash,
		InvalidAppname,
		UserAlreadyExists,
		UserWrongPassword,
		SaveFileDoesNotExist,
		WrongPasswordForSaveFile,
		UserDoesNotExist,
		GiftAlreadyClaimed,
		GiftAlreadySent,
		ConnectionError;
	}

	/**
	 * Only values enter the base string, and keys only fix their order: {b=2, a=1} with key k
	 * gives "12k" before hashing. Returns null when md5Hex does.
	 */
	public static String computeSignature(HashMap<String, String> params, String key)
	{
		TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
		Iterator iterator = sortedParams.keySet().iterator();

		String baseStr = "";

		while(iterator.hasNext())
		{
			String currentKey = (String) iterator.next();
			String paramVal = sortedParams.get(currentKey);
			baseStr += paramVal;
		}

		baseStr += key;
		String hash = md5Hex(baseStr);
		return hash;
	}

	public static String md5Hex(String message)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Encodes with the platform default charset, so non-ASCII input hashes as that
			// charset's bytes.
			byte[] array = md.digest(message.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits, so substring(1,3) yields a zero-padded
				// pair: byte 0x0A becomes 0x10A, then "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 not available: no signature
		}
		return null;
	}

	public static ResponseError toResponseError(String responseData)
	{
	    if (responseData==null)
	    {
	        return ResponseError.Unknown;
        }

		// Checked before any error code, so a reply containing both words anywhere counts as
		// success.
		if (responseData.contains("status") && responseData.contains("ok"))
		{
			return ResponseError.NoError;
		}

        if (responseData.contains("Error::0000001"))
        {
            return ResponseError.Unknown;
        } else if (responseData.contains("Error::0000002"))
        {
            return ResponseError.InvalidInput;
        } else if (responseData.contains("Error::0000003"))
        {
            return ResponseError.WrongHash;
        } else if (responseData.contains("Error::0000004"))
        {
            return ResponseError.InvalidAppname;
        } else if (responseData.contains("Error::0000005"))
        {
            return ResponseError.UserAlreadyExists;
        } else if (responseData.contains("Error::0000006"))
        {
            return ResponseError.UserWrongPassword;
        } else if (responseData.contains("Error::0000011"))
        {
            return ResponseError.SaveFileDoesNotExist;
        } else if (responseData.contains("Error::0000012"))
        {
            return ResponseError.WrongPasswordForSaveFile;
        } else if (responseData.contains("Error::0000013"))
        {
            return ResponseError.UserDoesNotExist;
        } else if (responseData.contains("Error::0000101"))
        {
            return ResponseError.GiftAlreadyClaimed;
        } else if (responseData.contains("Error::0000102"))
        {
            return ResponseError.GiftAlreadySent;
        } else
        {
            return ResponseError.Unknown;
        }
	}
}
