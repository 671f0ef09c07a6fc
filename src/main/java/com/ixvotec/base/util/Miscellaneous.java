/*
 * Static string helpers: wildcard matching, lowercase hex encoding of bytes and a null-or-empty
 * check. wildcardMatch screens empty inputs, then hands full index ranges to matchWildcardAt,
 * which recurses to backtrack on '?' and '*'.
 */
package com.ixvotec.base.util;

public class Miscellaneous {
    // Matches wc[i..j) against s[k..l); '?' matches zero or one character, '*' any run.
    private static boolean matchWildcardAt(String wc, int i, int j, String s, int k, int l) {
        while (k < l && i < j) {
            char c = wc.charAt(i);
            if (c == '?') {
                i++;
                // Try the '?' as matching nothing first; only if that fails does it consume one
                // character of s.
                if (matchWildcardAt(wc, i, j, s, k, l))
                    return true;
                k++;
            } else if (c == '*') {
                int a;
                // Skip consecutive '*' and '?' after a '*', since the run matches any text anyway.
                do {
                    ++i;
                    if (i >= j) {
                        break;
                    }
                    a = wc.charAt(i);
                } while (a == '*' || a == '?');

                if (i >= j) {
                    return true;
                }
                // Try every remaining start position in s for the rest of the pattern.
                for (; k < l; k++) {
                    if (matchWildcardAt(wc, i, j, s, k, l))
                        return true;
                }
                return false;
            } else if (c == s.charAt(k)) {
                i++;
                k++;
            } else {
                return false;
            }
        }
        if (k < l) {
            return false;
        }
        // Pattern left over after s is used up matches only if it is all '*' and '?'.
        for (int a; i < j; i++) {
            a = wc.charAt(i);
            if (a != '*' && a != '?') {
                break;
            }
        }
        return i >= j;
    }

    public static String encodeHex(byte[] data) {
        if (data == null) {
            return null;
        }
        final int len = data.length;
        StringBuilder out = new StringBuilder(len << 1);
        final String DIGITS_LOWER = "0123456789abcdef";
        for (int i = 0; i < len; i++) {
            // High nibble first, so byte 0xA5 gives "a5".
            out.append(DIGITS_LOWER.charAt((data[i] & 0xF0) >>> 4));
            out.append(DIGITS_LOWER.charAt(data[i] & 0x0F));
        }
        return out.toString();
    }

    public static boolean isEmpty(String str) {
        if (str == null || str.length() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean wildcardMatch(String wc, String s) {
        if (isEmpty(wc) && isEmpty(s)) {
            return true;
        }
        // An empty s never matches a non-empty pattern, not even "*".
        if (isEmpty(wc) || isEmpty(s)) {
            return false;
        }
        return matchWildcardAt(wc, 0, wc.length(), s, 0, s.length());
    }
}
