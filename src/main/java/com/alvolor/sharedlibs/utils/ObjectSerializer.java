package com.alvolor.sharedlibs.utils;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Serializable objects in the app's private files, one object per file name.
 */
public class ObjectSerializer {

    /**
     * Writes the object under the given file name, replacing the earlier content.
     */
    public synchronized boolean serialize(Context context, String fileName, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            Log.e("ObjectSerializer", "Unable to save " + fileName, e);
            return false;
        }
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public synchronized Object deserialize(Context context, String fileName) {
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e("ObjectSerializer", "Unable to load " + fileName, e);
            return null;
        }
    }
}
