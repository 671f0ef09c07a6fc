package com.ixvotec.webview.util;

import android.os.Build;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.Commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device answers and files for H5 pages.
 */
public class WebUtils {
    public static final String GAME_LICENSE_FILE = "game_license";

    /** Saves what the page hands over in the app's files as {@link #GAME_LICENSE_FILE}. */
    public static void createGameLicenseFile(String content) {
        File file = new File(GameApp.mContext.getFilesDir(), GAME_LICENSE_FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Model, brand, Android version, app version and language, as JSON. */
    public static String getDeviceInfo() {
        return deviceJson().toString();
    }

    /** The device info with the device id, as JSON, for event pages. */
    public static String createActDeviceInfo() {
        JSONObject json = deviceJson();
        try {
            json.put("did", Commons.getAndroidID(GameApp.mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static JSONObject deviceJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("model", Build.MODEL);
            json.put("brand", Build.BRAND);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("app_version", Commons.getVersionName(GameApp.mContext));
            json.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
