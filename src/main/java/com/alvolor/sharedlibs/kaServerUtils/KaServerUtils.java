/*
 * Static helpers for server requests: MD5 hex digests, request hashes built from parameter maps,
 * GET query strings, and mapping of reply text to KaPlatformErrorCode. The map-based hash helpers
 * copy the map into a TreeMap and join the values in key order before hashing, so the result does
 * not depend on HashMap iteration order. getErrorCode searches the raw reply for substrings and
 * does not parse it.
 */
package com.alvolor.sharedlibs.kaServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KaServerUtils {

    /**
     * getErrorCode returns NoError or the codes it maps to, and falls back to Unknown;
     * ConnectionError is never produced here.
     */
    public static enum KaPlatformErrorCode {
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
        ConnectionError
    }

    /**
     * The comparison is case-sensitive, and md5 yields lowercase hex, so the expected value must
     * be lowercase.
     */
    public static boolean compareMD5(String pMD5, String toBeMD5){
        return pMD5.equals(KaServerUtils.md5(toBeMD5));
    }

    public static boolean compareMD5(String pMD5, byte[] toBeMD5){
        return pMD5.equals(KaServerUtils.md5(toBeMD5));
    }

    /**
     * The value of pKey is hashed on its own and is also part of the joined values. For example,
     * {b:"2", a:"1", key:"k"} with pKey "key" joins "12k" and returns md5(md5("k") + "12k").
     */
    public static String generateHash(HashMap<String, String> pData, String pKey) {
        String toBeMD5 = "";
        TreeMap<String, String> sortedData = new TreeMap<String, String>(pData);
        Set set = sortedData.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            toBeMD5 = toBeMD5 + sortedData.get(key);
        }
        return KaServerUtils.md5(KaServerUtils.md5(sortedData.get(pKey)) + toBeMD5);
    }

    public static String generateHash(JSONObject pData, String pKey) {
        try {
            // Hashes pData.toString() as it stands, without sorting keys; a missing pKey makes get
            // throw, and then "" is returned.
            return KaServerUtils.md5(KaServerUtils.md5(pData.get(pKey).toString()) + pData.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Values are joined in sorted key order and the private key is appended before one MD5 pass;
     * the key itself does not appear in the query.
     */
    public static String generateHashWithPrivateKey(HashMap<String, String> pData, String pPrivateKey) {
        String toBeMD5 = "";
        TreeMap<String, String> sortedData = new TreeMap<String, String>(pData);
        Set set = sortedData.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            toBeMD5 = toBeMD5 + sortedData.get(key);
        }
        return KaServerUtils.md5(toBeMD5 + pPrivateKey);
    }

    /**
     * Parameters follow HashMap iteration order. Values are URL-encoded but keys are not, and a
     * null value becomes "null". For example, {id:"a b"} gives address + "?id=a+b", and an empty
     * map gives address + "?".
     */
    public static String generateUrl(HashMap<String, String> pData, String pAddress) {
        String parameters = "?";
        Set set = pData.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = pData.get(key);
            if (!parameters.equals("?")) {
                parameters += "&";
            }
            try {
                parameters += key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                parameters += key + "=" + value;
            }
        }
        return pAddress + parameters;
    }

    public static KaPlatformErrorCode getErrorCode(String pServerData){
        if(pServerData == null)
            return KaPlatformErrorCode.Unknown;

        // This is checked before the error codes, so any reply containing both words anywhere
        // counts as success.
        if(pServerData.contains("status") && pServerData.contains("ok"))
            return KaPlatformErrorCode.NoError;

        if (pServerData.contains("Error::0000001")) return KaPlatformErrorCode.Unknown;
        else if (pServerData.contains("Error::0000002")) return KaPlatformErrorCode.InvalidInput;
        else if (pServerData.contains("Error::0000003")) return KaPlatformErrorCode.WrongHash;
        else if (pServerData.contains("Error::0000004")) return KaPlatformErrorCode.InvalidAppname;
        else if (pServerData.contains("Error::0000005")) return KaPlatformErrorCode.UserAlreadyExists;
        else if (pServerData.contains("Error::0000006")) return KaPlatformErrorCode.UserWrongPassword;
        else if (pServerData.contains("Error::0000011")) return KaPlatformErrorCode.SaveFileDoesNotExist;
        else if (pServerData.contains("Error::0000012")) return KaPlatformErrorCode.WrongPasswordForSaveFile;
        else if (pServerData.contains("Error::0000013")) return KaPlatformErrorCode.UserDoesNotExist;
        else if (pServerData.contains("Error::0000101")) return KaPlatformErrorCode.GiftAlreadyClaimed;
        else if (pServerData.contains("Error::0000102")) return KaPlatformErrorCode.GiftAlreadySent;
        else return KaPlatformErrorCode.Unknown;
    }

    public static String md5(byte[] pInput) {
        try {
            MessageDigest md5Instance = MessageDigest.getInstance("MD5");
            byte[] digestArray = md5Instance.digest(pInput);
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digestArray.length; i++) {
                // Adding 0x100 to the unsigned byte gives three hex digits; keeping the last two
                // zero-pads, so 0x0A gives "10a" and then "0a". A 16-byte digest yields 32
                // characters.
                stringBuffer.append(Integer.toHexString(0x0100 + (digestArray[i] & 0x00FF)).substring(1, 3));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null only if the platform has no MD5 provider.
            return null;
        }
    }

    /**
     * Joins the strings without separators and hashes the result; an empty list hashes the empty
     * string.
     */
    public static String md5(ArrayList<String> pInput) {
        String input = "";
        for(String str : pInput){
            input += str;
        }
        return md5(input);
    }

    public static String md5(String pInput) {
        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset.
        return md5(pInput.getBytes());
    }
}
