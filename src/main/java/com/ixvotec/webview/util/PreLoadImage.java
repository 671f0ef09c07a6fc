/*
 * Downloads a cloud-configured list of H5 share images into a private folder and records
 * completion in shared preferences. startLoadImageAll reads the config, uses isTimeNeedDown to
 * check the time window and getNeedDownLoadImageUrl to get the URLs, then calls loadImage on each.
 * isTimeNeedDown also clears the "key_load_over_image" flag whenever the current time is outside
 * the window.
 */
package com.ixvotec.webview.util;

import android.text.TextUtils;

import com.ixvotec.cloud.CloudConfigGetter;
import com.ixvotec.cloud.CloudConfigKey;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.webview.encode.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoadImage {
    //写入内部存储的文件夹名字
    public final static String H5_DOWN_FOLDER_NAME = "/h5_down/";
    /**
     * Used for both the connect and the read timeout, in milliseconds: 10 000 ms each.
     */
    public static final int TIME_OUT = 10 * 1000;

    /**
     * Built by FileUtil; loadImage appends file names straight onto it, and a null value stops
     * startLoadImageAll.
     */
    private String downloadPath;
    private static PreLoadImage instance;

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

    /**
     * On the background thread, downloads every image of the H5 share image list into
     * downloadPath while the list's time window is open. The list is the cloud config value
     * CLOUD_KEY_H5_DOWN_LOAD_IMAGE: {"startTime":s,"endTime":s,"all_url":[{"url":"..."}]}. Each image is stored under the MD5 of
     * its URL; key_load_over_image is set once all of them are stored, and later calls in the
     * same window do nothing.
     */
    public void startLoadImageAll() {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                String config = CloudConfigGetter.getInstance().getStringValue(CloudConfigKey.FUNCTION_TYPE,
                        CloudConfigKey.SECTION_COMMON, CloudConfigKey.CLOUD_KEY_H5_DOWN_LOAD_IMAGE, "");
                // An empty or malformed config makes isTimeNeedDown return false, so nothing is
                // read or downloaded.
                if (downloadPath == null || !isTimeNeedDown(config)
                        || SharePreferenceHelper.getBoolean(SharePreferenceHelper.KEY_LOAD_OVER_IMAGE, false)) {
                    return;
                }
                String[] urls = getNeedDownLoadImageUrl(config);
                if (urls == null) {
                    return;
                }
                // Because &= does not short-circuit, every URL is still tried after a failure; one
                // failure leaves the flag false, so the next call in the window tries again.
                boolean loadOver = true;
                for (String url : urls) {
                    loadOver &= loadImage(url);
                }
                // An empty all_url array leaves loadOver true, so the flag is set without any
                // download.
                SharePreferenceHelper.setBoolean(SharePreferenceHelper.KEY_LOAD_OVER_IMAGE, loadOver);
            }
        });
    }

    /**
     * True when the image is in downloadPath, fetched now or before.
     */
    private boolean loadImage(String url) {
        // The same URL always hashes to the same 32-character name, which lets an existing file
        // count as already downloaded.
        File file = new File(downloadPath + Md5Util.getStringMd5(url));
        if (file.exists()) {
            return true;
        }
        // Bytes go to a ".part" sibling and are renamed only after the full copy, so an
        // interrupted copy never passes the exists() check above.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // Any status other than 200 counts as a failure and writes nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return part.renameTo(file);
        } catch (IOException e) {
            CMLog.info("ly", "PreLoadImage failed " + url + ": " + e);
            // Drops the partial file so a later attempt starts from scratch.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null for empty text, malformed JSON or a missing all_url array; an entry without a
     * url gives "".
     */
    public String[] getNeedDownLoadImageUrl(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        JSONArray urlArray;
        String[] imageUrl = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            urlArray = jsonObject.optJSONArray("all_url");
            if (urlArray == null) {
                return null;
            }
            imageUrl = new String[urlArray.length()];

            for (int i = 0; i < urlArray.length(); i++) {
                JSONObject jsonObject1 = (JSONObject) urlArray.get(i);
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
            long startTime = json.optLong("startTime");
            long endTime = json.optLong("endTime");

            // The config holds seconds, and both bounds are inclusive: startTime 100 and endTime
            // 200 accept 100 through 200. A missing field reads as 0, so a config without endTime
            // never opens the window.
            long currTime = System.currentTimeMillis() / 1000;
            if (currTime >= startTime && currTime <= endTime) {
                isNeedDown = true;
            } else {
                // Malformed JSON skips this reset and just returns false.
                SharePreferenceHelper.setBoolean("key_load_over_image", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return isNeedDown;
    }
}
