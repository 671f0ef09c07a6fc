/*
 * Turns a string into its MD5 digest written as lowercase hex, with getStringMd5 hashing the
 * string's bytes and passing the digest to encodeHex.
 */
package com.ixvotec.webview.encode;

import java.security.MessageDigest;

public class Md5Util {

    public static String encodeHex(byte[] data) {
        char[] out;
        if (data == null) {
            return null;
        } else {
            int l = data.length;
            out = new char[l << 1];

            for (int i = 0, j = 0; i < l; ++i) {
                // Each byte gives two characters, high nibble first, so the byte 0x3F becomes "3f"
                // and the output is twice the input length.
                out[j++] = "0123456789abcdef".charAt((240 & data[i]) >>> 4);
                out[j++] = "0123456789abcdef".charAt(15 & data[i]);
            }

            return new String(out);
        }
    }

    public static String getStringMd5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
        } catch (Exception e) {
            // A null input makes getBytes throw, which lands here and yields null.
            return null;
        }
        byte[] res =  md5.digest();
        return Md5Util.encodeHex(res);
    }
}
