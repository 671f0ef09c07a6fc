package com.cynovik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Named JSON save files in the app's files folder.
 */
public class SaveFileHelper {

    /**
     * Null when the file does not exist or does not hold a JSON object.
     */
    public static JSONObject loadDataAsJSONObject(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), JsonAuthority.ENCODING));
        } catch (Exception e) {
            Konsole.e("SaveFileHelper", "load failed: " + name, e);
            return null;
        }
    }

    public static boolean save(Context context, String name, JSONObject data) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(data.toString().getBytes(JsonAuthority.ENCODING));
            return true;
        } catch (Exception e) {
            Konsole.e("SaveFileHelper", "save failed: " + name, e);
            return false;
        }
    }
}
