package com.ixvotec.webview.util;

import android.text.TextUtils;

import com.ixvotec.util.CMLog;
import com.ixvotec.util.SharePreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoadImage {
    //写入内部存储的文件夹名字
    public final static String H5_DOWN_FOLDER_NAME = "/h5_down/";
    public static final int TIME_OUT = 10 * 1000;

    private String downloadPath;
    private static PreLoadImage instance;

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    public static synchronized PreLoadImage getInst() {
        if (instance == null) {
            synchronized (PreLoadImage.class) {
                if (instance == null) {
                    instance = new PreLoadImage();
                }
            }
        }
        return instance;
    }

    public PreLoadImage() {
        downloadPath = FileUtil.openFileInFilesDir(H5_DOWN_FOLDER_NAME, ".nomedia");
        CMLog.info("ly", "PreLoadImage mPath = " + downloadPath);
    }

    public String[] getNeedDownLoadImageUrl(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        JSONArray urlArray;
        // Stays null when the string is not a valid JSON object.
        String[] imageUrl = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            urlArray = jsonObject.optJSONArray("all_url");
            imageUrl = new String[urlArray.length()];

            for (int i = 0; i < urlArray.length(); i++) {
                JSONObject jsonObject1 = (JSONObject) urlArray.get(i);
                // An entry without a "url" field gives an empty string.
                imageUrl[i] = jsonObject1.optString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageUrl;
    }

    /**
     *  判断某个时间段是否需要下载图片
     */
    public boolean isTimeNeedDown(String string) {

        boolean isNeedDown = false;
        try {
            JSONObject json = new JSONObject(string);
            // Missing fields read as 0, so a missing endTime never matches the current time.
            long startTime = json.optLong("startTime");
            long endTime = json.optLong("endTime");

            // Times are compared in seconds with both ends inclusive: start 100 and end 200 match
            // currTime 100 through 200.
            long currTime = System.currentTimeMillis() / 1000;
            if (currTime >= startTime && currTime <= endTime) {
                isNeedDown = true;
            } else {
                // Outside the window the flag is cleared. A parse error leaves it unchanged and
                // returns false.
                SharePreferenceHelper.setBoolean("key_load_over_image", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return isNeedDown;
    }
}
