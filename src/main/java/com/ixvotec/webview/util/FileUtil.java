package com.ixvotec.webview.util;

import com.ixvotec.tile2.GameApp;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * Makes the directory dir under the app's files directory with the marker file name in it
     * (e.g. ".nomedia") and returns the directory's path ending in a separator, ready for a file
     * name to be appended. Null when the directory cannot be made.
     */
    public static String openFileInFilesDir(String dir, String name) {
        File folder = new File(GameApp.mContext.getFilesDir(), dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        try {
            new File(folder, name).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return folder.getAbsolutePath() + File.separator;
    }
}
