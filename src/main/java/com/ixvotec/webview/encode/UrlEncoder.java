package com.ixvotec.webview.encode;

import android.content.Context;
import android.text.TextUtils;

/**
 * Signs content an H5 page sends on: the MD5 of the content joined with this app's package name.
 */
public class UrlEncoder {
    public static String getSign(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return Md5Util.getStringMd5(content + context.getPackageName());
    }
}
