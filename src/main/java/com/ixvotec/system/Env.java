package com.ixvotec.system;

import android.content.Context;

import java.io.File;

public class Env {
    /**
     * The app's own directory on external storage (no permission needed), falling back to the
     * internal files directory when external storage is not mounted.
     */
    public static String getExternalStorageDirectoryx(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
