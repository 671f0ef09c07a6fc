/*
 * Keeps one process-wide session log. startSession stores package, uuid, version and session id in
 * a shared JSONObject. Each logEventAsync posts to a single background thread, which numbers the
 * event, copies the session fields, adds name, category and data, and appends the result as one
 * line. Events are handled in the order they were posted, because the handler thread runs them one
 * at a time. Events logged before startSession carry only their own fields.
 */
package com.alvolor.sharedlibs.kaSesionLogs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.sharedlibs.utils.KaHandlerThread;
import com.alvolor.sharedlibs.utils.Log;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Session log: each event gets the next log id (prefs "com.alvolor.sessionlogsdefault", key
 * "logId") and is appended, with the current session's fields, as one JSON line to the app file
 * LOG_FILE.
 */
public class KaSessionLogs {

    public static final String LOG_FILE = "kaSessionLogs.log";

    private static KaSessionLogs sharedInstance;

    public boolean debugLogEnabled = false;

    private final Context context;
    private final KaHandlerThread thread = new KaHandlerThread("KaSessionLogsThread");
    private final JSONObject session = new JSONObject();

    private KaSessionLogs(Context context) {
        // The application context is kept, so the singleton holds no reference to an activity or
        // service.
        this.context = context.getApplicationContext();
    }

    public static synchronized KaSessionLogs getSharedInstance(Context context) {
        if (sharedInstance == null) {
            // Only the first caller's context is used; contexts passed later are ignored.
            sharedInstance = new KaSessionLogs(context);
        }
        return sharedInstance;
    }

    /**
     * Synchronized with logEvent, so a line never copies a half-updated session; a second call
     * replaces the earlier values.
     */
    public synchronized void startSession(String packageName, String uuid, String buildVersion, String sessionId) {
        try {
            session.put("package", packageName);
            session.put("uuid", uuid);
            session.put("version", buildVersion);
            session.put("session", sessionId);
        } catch (Exception e) {
            Log.e("KaSessionLogs", "startSession", e);
        }
    }

    public void logEventAsync(final String name, final String category, final HashMap data) {
        thread.doRunnable(new Runnable() {
            @Override
            public void run() {
                logEvent(name, category, data);
            }
        });
    }

    private synchronized void logEvent(String name, String category, HashMap data) {
        SharedPreferences prefs = context.getSharedPreferences("com.alvolor.sessionlogsdefault", Context.MODE_PRIVATE);
        // The counter survives restarts: if 41 is stored, this event gets 42, and the very first
        // event gets 1.
        long logId = prefs.getLong("logId", 0) + 1;
        prefs.edit().putLong("logId", logId).apply();
        try {
            // The copy goes through toString so the per-event keys land in a new object and never
            // in the shared session.
            JSONObject line = new JSONObject(session.toString());
            line.put("logId", logId);
            line.put("name", name);
            line.put("category", category);
            line.put("data", new JSONObject(data));
            // The file is opened in append mode and closed for each event, so every event adds
            // exactly one line to what is already there.
            try (FileOutputStream out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (debugLogEnabled) {
                Log.d("KaSessionLogs", line.toString());
            }
        } catch (Exception e) {
            // A failure here is only logged; the log id was already stored, so that number is used
            // up.
            Log.e("KaSessionLogs", "Unable to log " + name, e);
        }
    }
}
