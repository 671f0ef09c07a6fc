/*
 * Hashes a file in 8 KB chunks, so the file never has to fit in memory. Any exception, such as a
 * missing or unreadable file, gives null.
 */
package com.ixvotec.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {
    /**
     * Lower-case hex MD5 of a file's bytes, or null when the file cannot be read.
     */
    public static String fileToMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads each byte to two digits and prints negative bytes unsigned: 0x0a gives
                // "0a" and -1 gives "ff". The 16-byte digest therefore always becomes 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
