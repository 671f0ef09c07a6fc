/*
 * Resolves the icon cache location. getPictureCacheDir builds an iconcache folder under the app
 * cache directory and creates it when absent, while getPictureParentDir delegates to FileUtil.
 */
package com.ixvotec.util;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.webview.util.FileUtil;

import java.io.File;

public class PathUtil {
    public static File getPictureCacheDir() {
        File filesDir = GameApp.mContext.getCacheDir();
        // With no cache directory on the context, callers get null rather than a path.
        if (filesDir == null) {
            return null;
        }
        File cacheDir = new File(filesDir.getAbsolutePath() + "/iconcache/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static String getPictureParentDir() {
        return FileUtil.openFileInFilesDir("/iconcache/", ".nomedia");
    }
}
