package com.alvolor.helpchatter;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a Serializable object in an app-private file.
 */
public class ObjectSerializer {

    /** Returns null when the file is missing or unreadable. */
    public Object load(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public void save(Context context, String fileName, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("ObjectSerializer.save: error=" + e);
        }
    }
}
