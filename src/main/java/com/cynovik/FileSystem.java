package com.cynovik;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * JSON files of the log queue. Paths are absolute; the context is kept for the callers that set
 * it.
 */
public class FileSystem {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * Writes data as JSON, creating the parent folders. False when nothing could be written.
     */
    public static boolean tryWriteJson(String path, Object data) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), JsonAuthority.ENCODING)) {
            GsonUtility.gson.toJson(data, writer);
            return true;
        } catch (Exception e) {
            Konsole.e("FileSystem", "write failed: " + path, e);
            file.delete();
            return false;
        }
    }

    /**
     * The files of a folder; an empty array when the folder is missing.
     */
    public static File[] getFiles(String directory) {
        File[] files = new File(directory).listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * The JSON content of a file as lists, maps, strings, Long/Double and Boolean, or fallback
     * when the file is missing or unreadable.
     */
    public static Object tryReadJSON(String path, Object fallback) {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), JsonAuthority.ENCODING)) {
            Object data = GsonUtility.gson.fromJson(reader, Object.class);
            return data != null ? data : fallback;
        } catch (Exception e) {
            Konsole.e("FileSystem", "read failed: " + path, e);
            return fallback;
        }
    }
}
