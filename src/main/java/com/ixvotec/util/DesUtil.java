/*
 * Converts strings to and from Base64 text using DES with a fixed key string built into the class.
 * desEncode encrypts the string's bytes and Base64-encodes the result; desDecode reverses those
 * steps. With the same key and default charset, desDecode(desEncode(s)) returns s. Every failure,
 * including empty input, yields null rather than an exception.
 */
package com.ixvotec.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {
	/**
	 * 对传入的数据解密
	 * @param encryptString
	 * @param decryptKey
	 */
	  private static byte[] decrypt(byte[] encryptString, String decryptKey) {
		    try {
		      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
		      KeySpec keySpec = new DESKeySpec(decryptKey.getBytes());
		      SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
		      Cipher cipher = Cipher.getInstance("DES");
		      cipher.init(Cipher.DECRYPT_MODE, secretKey);
		      byte[] data = cipher.doFinal(encryptString);
		      return data;
		    } catch (Exception e) {
		    }
		    return null;
		}
	  
	  /**
	   * 对传入的字符串加密
	   * @param decryptString
	   * @param decryptKey
	   */
	  private static byte[] encrypt(byte[] decryptString, String decryptKey) {
	    try {
	      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
	      KeySpec keySpec = new DESKeySpec(decryptKey.getBytes());
	      SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
	      Cipher cipher = Cipher.getInstance("DES");
	      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	      byte[] data = cipher.doFinal(decryptString);
	      return data;
	    } catch (Exception e) {
	    }
	    return null;
	}
	  
	  /**
		 * 对一个加密过的字符串解密
		 * @param encodeString
		 */
		public static String desDecode(String encodeString){
			if(TextUtils.isEmpty(encodeString)){
				return null;
			}
			try {
				// The text is Base64-decoded with DEFAULT flags to undo the encoding used by
				// desEncode; input that is not valid Base64 throws and is returned as null.
				byte [] decryptRet = decrypt(Base64.decode(encodeString.getBytes(), Base64.DEFAULT), "DES_KEY_PLACEHOLDER");
				if(decryptRet == null){
					return null;
				}
				return new String(decryptRet);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
		}
		
		public static String desEncode(String decodeString) {
			if (TextUtils.isEmpty(decodeString)) {
				return null;
			}

			// String.getBytes uses the platform default charset, so desDecode must run with the
			// same default to rebuild the same text.
			byte[] encryptRet = encrypt(decodeString.getBytes(), "DES_KEY_PLACEHOLDER");

			if (encryptRet == null) {
				return null;
			}

			// DEFAULT flags wrap the output at 76 characters and end it with a newline; desDecode
			// accepts that layout.
			return Base64.encodeToString(encryptRet, Base64.DEFAULT);
		}
}
