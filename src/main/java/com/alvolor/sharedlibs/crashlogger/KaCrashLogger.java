package com.alvolor.sharedlibs.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.KaAppseeAndKaErrorLogHelper;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.sharedlibs.utils.ObjectSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * KaCrashLogger listens for and records uncaught Java exceptions that caused a crash, and submits
 * the crash log to the platform server.
 */
public class KaCrashLogger implements KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler {

    /** The singleton instance of this crash logger */
    private static KaCrashLogger sharedInstance = null;

    /** The platform name for submitting crashes. */
    private final String platformName = "Android";
    private Context context = null;

    /** The current app package name */
    private String appPackageName = null;

    /** The current app version name. */
    private String appVersionName = null;

    /** The device ID to include in crash logs. */
    private String deviceId = null;

    /** The current log ID. */
    private int logId = -10;

    /** Used to save/load data. */
    private ObjectSerializer serializer = null;

    /** This Handler is used to post delayed crash log submissions to the server. */
    private Handler handler;

    /** The max number of times we retry sending crash log submit requests to the server. */
    private int maxRetryCount = 5;

    /** The current number of times we retried crash log submit requests. */
    private int retryCount = 0;

    /** The default exception handler for Android before we started overriding it. */
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

    /** The device model to include in crash logs. */
    private String deviceModel = null;

    /** SharedPreferences for storing the current log ID. */
    private SharedPreferences preferences = null;

    /** A list of all queued crash logs on the device that have not yet been sent to the server. */
    private ArrayList queuedLogs = new ArrayList();

    /** The time this crash logger was created. */
    private long startTime = 0;

    /** The string representation of the Android OS version of the current device. */
    private String osVersion = null;

    /** The data to use for submitting the crash log (useful for debugging). */
    private HashMap latestLog = null;

    private KaCrashLoggerListener listener;

    /**
     * Forwards an uncaught exception from the default exception handler to the given crash logger.
     * @param crashLogger The crash logger to handle the crash.
     * @param thread The thread that crashed.
     * @param ex The exception that crashed the thread.
     */
    static void forwardUncaughtException(KaCrashLogger crashLogger, Thread thread, Throwable ex) {
        crashLogger.handleCrash(thread, ex);
    }

    int crashCount = 0;
    int maxCrashCount = 1;

    /**
     * Initializes this crash logger.
     */
    public KaCrashLogger(@Nullable Looper looper) {
        // Delayed resends run on this looper's thread.
        if (looper != null) {
            handler = new Handler(looper);
        } else {
            // If thread is not looping then looper needs to be initialized by calling Looper.prepare().
            if (Looper.myLooper() == null) {
                // Without a looper on this thread the Handler below could not be created.
                Looper.prepare();
            }
            // Calls callback methods on the current thread.
            handler = new Handler();
        }

        queuedLogs = new ArrayList();
        startTime = System.currentTimeMillis();

        // Get the device info.
        osVersion = Integer.toString(Build.VERSION.SDK_INT, 10);
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // With manufacturer "Maker" and model "Phone1" this gives "Maker Phone1"; a model "Maker
        // Phone1" is kept as is.
        this.deviceModel = model.startsWith(manufacturer) ? model : (manufacturer + " " + model);


        // We override the Android default exception handler and call the captured one in the new
        // handler after logging the crash.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each new instance becomes the process-wide default handler and keeps the handler it
        // replaced as previousExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                forwardUncaughtException(KaCrashLogger.this,thread,throwable);
            }
        });
    }

    /**
     * Returns true if the app version has changed since the last check.
     * Stores the current app version when it has changed.
     */
    private boolean hasAppVersionChanged() {

        if (context != null) {
            int savedVersion = UserDefaults.getInt("com.kooapp.app.versionkey", -1);
            int currentVersion = 0;
            try {
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException nnf) {
                nnf.printStackTrace();
            }

            // -1 means no version was ever stored. The new version is stored as a side effect, so
            // only the first call after an upgrade returns true. A failed lookup stores 0.
            if (savedVersion == -1 || savedVersion != currentVersion) {
                UserDefaults.putInt("com.kooapp.app.versionkey", currentVersion);
                UserDefaults.synchronize();
                return true;
            }
        }

        return false;
    }

    /**
     * Generates a full string representation of an exception's stack trace.
     * @param throwable The exception to get the stack trace of.
     * @return The full string representation of an exception's stack trace.
     */
    public static String generateExceptionStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        String s = writer.toString();


        // Remove duplicate lines in the stack trace.
        s = removeDuplicateStackLines(s);
        return s;
    }

    /**
     * Remove duplicate lines in a stack trace
     */
    private static String removeDuplicateStackLines(String stackTrace) {
        // Splitting on "\n\t" gives one segment per indented frame line. The LinkedHashSet drops
        // every repeat, not just neighbours, and keeps the first one in place: frames "a, b, a, c"
        // become "a, b, c".
        Set<String> lines = new LinkedHashSet<String>(Arrays.asList(stackTrace.split("\n\t")));
        StringBuilder builder = new StringBuilder();
        boolean newLine = true;
        for (String line : lines) {
            if (newLine) {
                newLine = false;
            } else {
                builder.append("\n\t");
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Returns the number of seconds since the start of this crash logger.
     */
    private long getSecondsSinceStart() {
        // Integer division truncates, so 2999 ms counts as 2 seconds.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    /**
     * On install/upgrade, delete old logs that occurred before the app was installed/upgraded.
     */
    private void deleteStaleLogs() {
        if (hasAppVersionChanged()) {
            // This removes only the file on disk; the in-memory queue is left as it is.
            boolean fileExists = context.deleteFile("kaCrashLogQueued.sav");
            Log.d("KaCrashLogger", "Old logs deleted : " + Boolean.toString(fileExists));
        }
    }

    /**
     * Returns the current timestamp in the form "yyyy-MM-dd HH:mm:ss Z".
     * @return The current timestamp in the form "yyyy-MM-dd HH:mm:ss Z".
     */
    private String getCurrentTimestamp() {
        // Locale.US keeps digits and text the same whatever the device language is; Z adds the
        // zone offset in the form "+0000".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Increments the current log ID.
     * Returns the current log ID for use with submitCrashLog requests.
     */
    private int nextLogId() {
        // Returns 0 until setContext has loaded a stored ID; logId starts at -10 so the second
        // check also fails before then.
        if (preferences == null) return 0;
        if (logId < 0) return 0;

        // If the stored ID is 4, this returns 5 and stores 5, so IDs keep growing across launches.
        logId++;

        preferences.edit().putInt("NEXT_LOG_ID", logId).apply();

        return logId;
    }

    /**
     * Handles a crash log request error.
     */
    private void handleRequestFailure(int statusCode, HashMap logData) {
        Log.e("KaCrashLogger", String.format("Crash log sending failed. Request error: %d.", statusCode));
        // Failed requests are retried after 10 seconds, within the shared retry limit.
        sendLogAfterDelay(logData, 10 * 1000);
    }

    /**
     * Returns the singleton instance of the platform crash logger service.
     * @return The singleton instance of the platform crash logger service.
     */
    public static KaCrashLogger getSharedInstance() {
        if (KaCrashLogger.sharedInstance == null) {
            // Lazy creation passes a null looper, so the handler is bound to the calling thread;
            // call initialize first to choose the thread.
            KaCrashLogger.sharedInstance = new KaCrashLogger(null);
        }
        return KaCrashLogger.sharedInstance;
    }

    private void handleServerResponse(HashMap logData, String response) {
        KaServerUtils.KaPlatformErrorCode errorCode = KaServerUtils.getErrorCode(response);
        if (errorCode == KaServerUtils.KaPlatformErrorCode.NoError) {
            Log.d("KaCrashLogger", "Crash log submitted.");
            // Only a NoError response takes the entry out of the queue and rewrites the file; any
            // other result leaves it queued for another try.
            queuedLogs.remove(logData);
            saveQueuedLogs();
        } else {
            Log.w("KaCrashLogger", String.format("Crash log sending failed. Server error: %s.", response));
            sendLogAfterDelay(logData, 10 * 1000);
        }
    }

    /**
     * Handles an app crash.  *ONLY* call this from Android's uncaught exception handler method
     * <code>uncaughtException(thread, ex)</code> (default or custom).
     * @param thread The thread that crashed the app.
     * @param ex The exception that crashed the app.
     */
    private void handleCrash(Thread thread, Throwable ex) {
        if(listener != null) listener.appHasCrashed();
        
        // Only the first crash (maxCrashCount is 1) is logged and passed on to the previous
        // handler; later crashes skip both, though the listener above is still told about every
        // crash.
        if (canHandleCrash()) {
            crashCount++;
            // This logs through this instance, and the log is written to disk before the previous
            // handler gets control.
            logCrash(ex);
            previousExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Initializes the shared instance of the crash logger with the given Looper, if it has not
     * been created yet.  Failure to call this method will result in an initialization using the
     * current thread, which could possibly be the main thread of the UI system.
     * @param looper The looper to use for the crash logger (must not be {@code null}).
     */
    public static void initialize(@NonNull Looper looper) {
        // This has no effect if an instance already exists, including one made by
        // getSharedInstance.
        if (sharedInstance == null) {
            sharedInstance = new KaCrashLogger(looper);
        }
    }


    /** Loads queued logs into this log and updates the latest log. */
    private void loadQueuedLogs() {
        if (context == null) {
            Log.e("KaCrashLogger", "Unable to setContext crash log data; context not set.");
            return;
        }

        if (serializer == null) {
            Log.e("KaCrashLogger", "Unable to setContext crash log data; serializer not set.");
            return;
        }

        Object data = serializer.deserialize(context, "kaCrashLogQueued.sav");

        // Only a non-empty ArrayList whose first item is a HashMap replaces the in-memory queue;
        // anything else leaves it unchanged.
        if (data != null && data instanceof ArrayList) {
            ArrayList array = (ArrayList) data;
            if (array.size() <= 0) return;
            if (!(array.get(0) instanceof HashMap)) return;
            this.queuedLogs = array;
            // The last entry in the list is the most recently queued log.
            this.latestLog = (HashMap) array.get(array.size() - 1);
        }
    }

    /**
     * Generates crash log data from the crash log entry and queues it to be sent to the server.
     * @param entry The crash log entry to queue.
     */
    private void queueCrashLog(CrashLogEntry entry) {
        HashMap logData = new HashMap();
        logData.put("crashLog", entry.toString());
        enqueueLog(logData);
    }

    /** Adds a log to the queued logs list. */
    private void enqueueLog(HashMap logData) {
        latestLog = logData;
        queuedLogs.add(logData);
        // The queue is saved right away so a log recorded during a crash is on disk before the
        // process goes on.
        saveQueuedLogs();
    }

    /** Saves the queued logs list to disk. */
    private void saveQueuedLogs() {
        if (context == null) {
            Log.e("KaCrashLogger", "Unable to save crash log data; context not set.");
            return;
        }

        if (serializer == null) {
            Log.e("KaCrashLogger", "Unable to save crash log data; serializer not set.");
            return;
        }

        // The whole list is written each time, replacing the previous file contents.
        serializer.serialize(context, "kaCrashLogQueued.sav", queuedLogs);
    }

    /**
     * Returns true if fewer crashes than the maximum have been handled by this crash logger.
     * @return Whether another crash may be handled.
     */
    private boolean canHandleCrash() {
            return crashCount < maxCrashCount;
    }
    


    public interface KaCrashLoggerListener {
        void appHasCrashed();
    }


    /**
     * Returns the latest log created by this crash logger.
     * For debugging purposes only.
     * @return The latest log created by this crash logger.
     */
    public HashMap<String, String> getLatestLog() {
        return latestLog;
    }

    /**
     * Logs a crash based on the given exception.
     * @param exception The exception that caused the crash.
     */
    public void logCrash(Throwable exception) {
        CrashLogEntry entry = new CrashLogEntry();
        entry.buildVersion = appVersionName;
        entry.date = getCurrentTimestamp();
        entry.uid = deviceId;
        entry.model = deviceModel;
        entry.reason = exception.toString();
        entry.logId = nextLogId();
        entry.stackTrace = generateExceptionStackTraceString(exception);
        entry.systemName = platformName;
        entry.systemVersion = osVersion;
        entry.timeSpent = getSecondsSinceStart();
        queueCrashLog(entry);
    }

    @Override
    public void onHttpRequestComplete(boolean success, int statusCode, String response, Object logData) {
        // This holds the same map that sendLog passed as request context.
        HashMap logValues = (HashMap) logData;

        switch (statusCode) {
            case 200:
                handleServerResponse(logValues, response);
                break;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
                final String TAG = "CrashLogger";
                KaAppseeAndKaErrorLogHelper.logError(TAG,"response code:" + statusCode);
            // Codes 201 to 206 are logged as errors above and then fall through to here, so they
            // are retried like any other code except 200.
            default:
                handleRequestFailure(statusCode, logValues);
                break;
        }
    }

    /**
     * Sends a log using a KaHttpRequest with the given data.
     * @param logData The data to send in the crash log submit request.
     */
    public void sendLog(HashMap<String, String> logData) {

        String crashLog = logData.get("crashLog");

        HashMap params = new HashMap();
        params.put("appName", appPackageName);
        params.put("crashLog", crashLog);
        params.put("version", appVersionName);

        // logData goes along as the request context and comes back in onHttpRequestComplete, which
        // is how a response is matched to its queued entry.
        KaHttpRequestLoopJ.post(System.getProperty("kaCrashLogger.url", "https://api.crashreports.example/platform/submitCrashLog.php"), false, params , logData, KaCrashLogger.this);
    }

    /**
     * Sends a crash log using a KaHttpRequest with the given data after the given delay.
     * @param logData The data to send in the crash log submit request.
     * @param delayMillis The delay in milliseconds before sending the log.
     */
    public void sendLogAfterDelay(final HashMap<String, String> logData, long delayMillis) {
        // retryCount is shared by all logs and this class never resets it, so at most 5 delayed
        // resends happen over the life of this instance.
        if (retryCount >= maxRetryCount) {
            Log.e("KaCrashLogger", "Max retry count");
            return;
        }

        retryCount++;

        handler.postDelayed(new Runnable() {
            public void run() {
                sendLog(logData);
            }
        }, delayMillis);
    }

    /** Sends any queued logs on disk to the server to record. */
    public void sendQueuedLogs() {
        loadQueuedLogs();

        // Each entry is sent once here; it stays queued until a success response removes it.
        if (queuedLogs.size() > 0) {
            Log.i("KaCrashLogger", String.format("Sending %d crash logs to the server...", queuedLogs.size()));
            for (Object obj : queuedLogs) {
                HashMap logData = (HashMap) obj;
                sendLog(logData);
            }
        } else {
            Log.i("KaCrashLogger", "No crash logs to send.");
        }
    }

    /**
     * Sets the app package name to include in crash logs.
     * @param appPackageName The app package name to include in crash logs.
     */
    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * Sets the app version name to include in crash logs.
     * @param appVersionName The app version name to include in crash logs.
     */
    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * Saves the given context to use in crash logging and sending.
     * @param context The context to save.
     */
    public void setContext(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.alvolor.sharedlibs.crashlogger.KaCrashLogger.pref", Context.MODE_PRIVATE);
        // Loading a stored ID here, with 0 as the default, makes logId non-negative, so nextLogId
        // starts counting from this point.
        this.logId = preferences.getInt("NEXT_LOG_ID", 0);

        // Get the package name and app version name from the context if not already set.
        if (this.appPackageName == null || this.appVersionName == null) {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("KaCrashLogger", "Name not found exception on context package", e);
            }

            if (appPackageName == null) appPackageName = info != null ? info.packageName : "";
            if (appVersionName == null) appVersionName = info != null ? info.versionName : "";
        }


        // Delete logs from previous version on disk when the app version has changed.
        deleteStaleLogs();

    }

    /**
     * Sets the latest device ID to use for crash logs.
     * @param deviceId The latest device ID to use for crash logs.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets the crash logger listener of this KaCrashLogger.
     * @param listener The crash logger listener of this KaCrashLogger.
     */
    public void setKaCrashLoggerListener(KaCrashLoggerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the ObjectSerializer to use to store crash logs on disk.
     * @param serializer The ObjectSerializer to use to store crash logs on disk.
     */
    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    private class CrashLogEntry {
        public String buildVersion = "";
        public String date = "";
        public String uid = "";
        public String model = "";
        public String reason = "";
        public int logId = 0;
        public String stackTrace = "";
        public String systemName = "";
        public String systemVersion = "";
        public long timeSpent = 0;

        /**
         * Returns a string representation of this crash log entry to send to the crash logging server.
         * @return A string representation of this crash log entry to send to the crash logging server.
         */
        public String toString() {
            String log = "";
            // Each field goes on its own line as "key = value;", and the stack trace starts on the
            // line after its key.
            log += String.format("logId = %d;", logId);
            log += String.format("\ndate = %s;", date);
            log += String.format("\nbuildVersion = %s;", buildVersion);
            log += String.format("\nmodel = %s;", model);
            log += String.format("\nsystemName = %s;", systemName);
            log += String.format("\nsystemVersion = %s;", systemVersion);
            log += String.format("\ntimeSpent = %s;", Long.toString(timeSpent, 10));
            log += String.format("\nuid = %s;", uid);
            log += String.format("\nreason = %s;", reason);
            log += String.format("\nstackTrace = \n%s;", stackTrace);
            return log;
        }
    }
}
