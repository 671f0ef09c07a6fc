/*
 * Queues error reports, saves them to two files through a serializer, and sends each one to a
 * server, keeping a process-wide singleton state. Flow: reportError builds a map, logError drops
 * duplicates, adds it to the pending list, saves, then sendQueued calls sendError for each pending
 * error not in flight. The reply comes back through onHttpRequestComplete or the Volley callbacks,
 * and onServerResponse either moves the error to the logged list or schedules a resend after 10
 * seconds. init and setSerializer must both run before logging, otherwise loadFromStorage fails
 * and nothing is queued. Saves run on a background thread with list copies, and flushing and
 * flushPending merge saves requested meanwhile.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

/*
    Sends and caches errors in the correct order.
 */
public class ErrorReporter implements HttpClient.TextResponseCallback {

    // cache of logged errors
    public ArrayList<HashMap<String, String>> loggedErrors = new ArrayList<>();

    // pending errors to be logged
    public ArrayList<HashMap<String, String>> pendingErrors = new ArrayList<>();

    // errors which are currently in the process of being sent to the server
    public ArrayList<HashMap<String, String>> inFlightErrors = new ArrayList<>();

    // set to true once logged errors have been loaded from storage
    public boolean contextReady = false;

    // set while a save is in progress
    public boolean flushing = false;

    // calls another flush if true
    public boolean flushPending = false;

    //  app version
    public String appVersion = null;

    // error log data name in server
    public String appName = null;

    // serializes data to and from storage
    public ObjectSerializer serializer = null;

    // stores context to retrieve storage info, etc
    public Context context = null;

    // handlers for delaying events
    public Handler handler;
    /**
     * Built like handler, lazily, on the context's main looper once a context is set; it runs
     * onSaveDone after each save.
     */
    public Handler uiHandler;

    // shared request queue, created on first use
    private RequestQueue requestQueue;

    /**
     * The holder class creates the single instance on first access, so every caller shares the
     * same lists and flags.
     */
    public static ErrorReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only the sent-error cache and its file are cleared; pending errors stay queued and keep
     * being retried.
     */
    public void clearCachedErrors() {
        loggedErrors.clear();
        if (context != null) {
            context.deleteFile("kaHcErrorCached.sav");
        }
    }

    /**
     * Created once and then cached. Without a context, new Handler() binds to the calling thread's
     * looper, and that binding stays even after init sets a context.
     */
    public Handler getHandler() {
        if (handler == null) {
            if (context == null) {
                handler = new Handler();
            } else {
                handler = new Handler(context.getMainLooper());
            }
        }
        return handler;
    }

    public Handler getUiHandler() {
        if (uiHandler == null) {
            if (context == null) {
                uiHandler = new Handler();
            } else {
                uiHandler = new Handler(context.getMainLooper());
            }
        }
        return uiHandler;
    }

    /**
     * Package name and version fill only fields that are still null, so values passed to
     * setAppName or setAppVersion before init win. Then checkVersion decides whether to drop the
     * sent-error cache.
     */
    public void init(Context context) {
        this.context = context;

        // try to load the current version from the package so I know when the
        // app has updated
        if (appName == null || appVersion == null) {
            // defaults
            PackageInfo packageInfo = null;

            // load package information
            try {
                packageInfo = context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // package was not found, should not happen
            }

            // set application name
            if (appName == null) {
                // An empty string is used when the package lookup failed.
                appName = packageInfo != null ? packageInfo.packageName : "";
            }

            // set application version
            if (appVersion == null) {
                appVersion = packageInfo != null ? packageInfo.versionName : "";
            }
        }

        // With the context set above, this is true only when the stored version differs from
        // appVersion, so the cache clears once per app update.
        if (checkVersion()) {
            clearCachedErrors();
        }
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * loadFromStorage fails until a serializer is set, so logError and sendQueued do nothing
     * before this call.
     */
    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Reports an error with the given name and description.
     *
     * @param errorName     Name of the error.
     * @param description   Additional description.
     */
    public void reportError(String errorName, String description) {
        // Description must not be null, since isEmpty is called on it. A non-empty one becomes the
        // fixed tag, ",udid=", the device id, a comma and the text; an empty one becomes the tag
        // alone.
        String kaDescription;
        if (!description.isEmpty()) {
            kaDescription = "Helpchatter_vPT2.0.7.11" +
                ",udid=" +
                Helpchatter.getUDID() +
                "," +
                description;
        } else {
            kaDescription = "Helpchatter_vPT2.0.7.11";
        }

        // HashMap equality compares entries, so two reports with the same name and built
        // description count as the same error.
        HashMap<String, String> error = new HashMap<>();
        error.put("error", errorName);
        error.put("description", kaDescription);

        logError(error);
    }

    /**
     * Order matters: stored lists are loaded first so the duplicate check sees errors from earlier
     * runs, and the pending list is saved before sending.
     */
    public final void logError(HashMap<String, String> error) {
        if (!loadFromStorage()) {
            AppLogger.logWarning("Helpchatter", "Unable to log error; failed to setContext logs from storage.");
            return;
        }

        // The error was already logged.
        if (loggedErrors.contains(error) || pendingErrors.contains(error)) {
            // An error already sent or still queued is dropped, so the same report reaches the
            // server at most once until the cache is cleared.
            AppLogger.logInfo("Helpchatter", "This error has already been logged.");
            return;
        }

        // The hash map has to have the name of the error in it.
        String errorName = error.get("error");
        if (errorName == null) {
            AppLogger.logWarning("Helpchatter", "Invalid error name (null).");
            return;
        }

        // Saved before sendQueued, so the new error is also persisted when sending fails.
        pendingErrors.add(error);

        scheduleSave();
        sendQueued();
    }

    /**
     * Errors already in inFlightErrors are skipped, so an error waiting for a reply or a retry is
     * not sent a second time.
     */
    public void sendQueued() {
        if (!loadFromStorage()) {
            AppLogger.logWarning("Helpchatter", "Unable to send queued logs; failed to setContext logs from storage.");
            return;
        }

        for (int i = 0; i < pendingErrors.size(); i++) {
            HashMap<String, String> error = pendingErrors.get(i);
            if (!isPending(error)) {
                sendError(error);
            }
        }
    }

    /**
     * Needs a context and returns silently without one. Sends appName, the error name as
     * errorDescription, and the description, or the literal "null" when it is absent or empty.
     */
    public final void sendError(HashMap<String, String> error) {
        if (context == null) {
            return;
        }
        String errorName = error.get("error");
        String description = error.get("description");
        if (errorName == null) {
            AppLogger.logWarning("Helpchatter", "Invalid error name (null).");
            return;
        }
        String kaDescription;
        if (description != null && !description.isEmpty()) {
            kaDescription = description;
        } else {
            kaDescription = "null";
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("appName", appName);
        params.put("errorDescription", errorName);
        params.put("additionalInfo", kaDescription);
        // Added before the request starts so isPending reports it as in flight while the reply is
        // outstanding.
        inFlightErrors.add(error);

        // Two transports: an async POST that passes the error map as state and calls back
        // onHttpRequestComplete, or a Volley GET to a signed URL.
        if (Utilities.getInstance().isAsyncHttpSupported()) {
            HttpClient.post(StringDecoder.decode("QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYyRkVBNUUyMzA3QTRFQUNFMjk0NThFMEY5\n                                                                               NjI5ODM3NUM0QzY2N0Q2OUY3RjAzODQyRjAwOThFNzY3RUIyOTc1MEZDQkNBMzVBNzYxRUUxNjQy\n                                                                               RTIxMjY0NEI1RkNFN0VEQkFDNTc3MzcwRUFDQkUzQTkxNUM5RENEQURDOEY3Mg=="),
                true, params, error, this);
        } else {
            // One Volley queue is created on first use and reused for every later send.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            RequestQueue queue = requestQueue;
            String url = Utilities.getInstance().buildSignedUrl(params,
                StringDecoder.decode("QkRBQ0I0Q0E2NDIyRjREMEFEMzNGOTQwMTA4NEREQkYyRkVBNUUyMzA3QTRFQUNFMjk0NThFMEY5\n                                                                               NjI5ODM3NUM0QzY2N0Q2OUY3RjAzODQyRjAwOThFNzY3RUIyOTc1MEZDQkNBMzVBNzYxRUUxNjQy\n                                                                               RTIxMjY0NEI1RkNFN0VEQkFDNTc3MzcwRUFDQkUzQTkxNUM5RENEQURDOEY3Mg=="));
            // Both Volley outcomes end in the same handlers as the async path, and a failure is
            // reported with status -1.
            queue.add(new StringRequest(Request.Method.GET, url,
                response -> onSendSuccess(error, response),
                error1 -> onSendError(error, error1)));
        }
    }

    private void onSendSuccess(HashMap<String, String> params, String response) {
        onServerResponse(params, response);
    }

    /**
     * Volley's error details are dropped; only the retry matters here.
     */
    private void onSendError(HashMap<String, String> params, VolleyError error) {
        onRequestFailed(params, -1);
    }

    // Internal response handler
    @Override
    public void onHttpRequestComplete(boolean success,
                                      int statusCode,
                                      String responseContent,
                                      Object state,
                                      Throwable exception) {
        // State is the error map passed to HttpClient.post in sendError.
        HashMap<String, String> error = (HashMap<String, String>) state;

        // Only the status decides the outcome: anything but 200 counts as a failure, and the
        // success flag and exception are not read.
        if (statusCode != 200) {
            onRequestFailed(error, statusCode);
        } else {
            onServerResponse(error, responseContent);
        }
    }

    /**
     * Removed from in-flight first; retryLater adds it back for the waiting period.
     */
    public final void onRequestFailed(HashMap<String, String> logError, int statusCode) {
        inFlightErrors.remove(logError);
        AppLogger.logDebug("Helpchatter",
            String.format("Request failed. Request error: %d.", statusCode));

        // retry later
        retryLater(logError, 10000L);
    }

    /**
     * While waiting, the error stays in inFlightErrors so sendQueued skips it. When the delay ends
     * it is removed and sendError adds it again. With a context set, each failure schedules
     * another attempt after 10000 ms, so an error keeps being retried until the server reports
     * NoError.
     */
    public final void retryLater(final HashMap<String, String> logError, long timeInMs) {
        if (!isPending(logError)) {
            inFlightErrors.add(logError);
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inFlightErrors.remove(logError);
                sendError(logError);
            }
        }, timeInMs);
    }

    /**
     * RequestSigner maps the reply text to an error code. NoError moves the error from pending to
     * logged and saves; any other code triggers a resend.
     */
    public final void onServerResponse(HashMap<String, String> logError, String responseContent) {
        inFlightErrors.remove(logError);
        RequestSigner.ResponseError error = RequestSigner.toResponseError(responseContent);

        if (error == RequestSigner.ResponseError.NoError) {
            // Remove from pending logs and add to sent logs.
            pendingErrors.remove(logError);
            // Kept in loggedErrors, this map stops logError from accepting the same report again.
            loggedErrors.add(logError);
            scheduleSave();

            AppLogger.logInfo("Helpchatter", getClass().getName() + ": Error sent to server." +
                String.format("\nReason: %s", logError.get("error")) +
                String.format("\nDescription: %s", logError.get("description")));
        } else {
            AppLogger.logDebug("Helpchatter",
                String.format("Error log sending failed. Server error: %s.", responseContent));
            retryLater(logError, 10000L);
        }
    }

    /**
     * Checks inFlightErrors, not pendingErrors, with content equality.
     */
    public final boolean isPending(HashMap<String, String> logError) {
        for (int i = 0; i < inFlightErrors.size(); i++) {
            HashMap<String, String> pendingError = inFlightErrors.get(i);
            if (pendingError.equals(logError)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the files only once per process. A stored list replaces the in-memory one only when it
     * is a non-empty ArrayList whose first element is a HashMap, so a missing or empty file keeps
     * the current list.
     */
    public final boolean loadFromStorage() {
        if (contextReady) {
            return true;
        }
        if (context == null) {
            AppLogger.logWarning("Helpchatter", "Unable to setContext error log data; context not set.");
            return false;
        }
        if (serializer == null) {
            AppLogger.logWarning("Helpchatter", "Unable to setContext error log data; serializer not set.");
            return false;
        }

        // load logged errors
        Object objLoggedErrors = serializer.load(context, "kaHcErrorCached.sav");
        if (objLoggedErrors != null &&
            objLoggedErrors instanceof ArrayList &&
            ((ArrayList<?>)objLoggedErrors).size() > 0 &&
            ((ArrayList<?>)objLoggedErrors).get(0) instanceof HashMap) {
            loggedErrors = (ArrayList<HashMap<String, String>>)objLoggedErrors;
        }

        // load pending errors
        Object objPendingErrors = serializer.load(context, "kaHcErrorPending.sav");
        if (objPendingErrors != null &&
            objPendingErrors instanceof ArrayList &&
            ((ArrayList<?>)objPendingErrors).size() > 0 &&
            ((ArrayList<?>)objPendingErrors).get(0) instanceof HashMap) {
            pendingErrors = (ArrayList<HashMap<String, String>>)objPendingErrors;
        }

        // Set even when neither file held data, so later calls skip the reads.
        contextReady = true;
        return true;
    }

    /**
     * The copies are taken on the calling thread, so the save thread never reads the live lists.
     * Only one save runs at a time; for example, three calls during one save lead to just one
     * extra save afterwards.
     */
    public final void scheduleSave() {
        if (!flushing) {
            flushing = true;
            final ArrayList<HashMap<String, String>> logged = new ArrayList<>(loggedErrors);
            final ArrayList<HashMap<String, String>> pending = new ArrayList<>(pendingErrors);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveToStorage(logged, pending);
                }
            }).start();
        } else {
            // set this so we repeat the flush
            // in case there was another change between now and
            // when we finish flushing
            flushPending = true;
        }
    }

    /**
     * Runs on the uiHandler looper after a save and starts one more save if changes were requested
     * while it ran.
     */
    public final void onSaveDone() {
        flushing = false;
        if (flushPending) {
            flushPending = false;
            scheduleSave();
        }
    }

    /**
     * Saves copies of the current lists. The thread started by scheduleSave saves copies taken
     * before it starts.
     */
    public final void saveToStorage() {
        // Writes on the calling thread.
        saveToStorage(new ArrayList<>(loggedErrors), new ArrayList<>(pendingErrors));
    }

    private void saveToStorage(ArrayList<HashMap<String, String>> logged,
                               ArrayList<HashMap<String, String>> pending) {
        if (context == null) {
            AppLogger.logWarning("Helpchatter", "Unable to save error log data; context not set.");
            return;
        }

        // save logged errors
        serializer.save(context, "kaHcErrorCached.sav", logged);

        // save pending errors
        serializer.save(context, "kaHcErrorPending.sav", pending);

        // return to UI
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onSaveDone();
            }
        };

        // Flags are reset on the handler's looper rather than the save thread.
        getUiHandler().post(runnable);
    }


    /**
     * Returns true, meaning the cache should be cleared, when there is no context or the stored
     * version differs. The first run stores the version and returns false. For example, stored
     * "1.0" with appVersion "1.1" stores "1.1" and returns true.
     */
    public final boolean checkVersion() {
        if (context == null) {
            AppLogger.logWarning("Helpchatter", "Unable to check version; context not set.");
            return true;
        }
        SharedPreferences preferences =
            context.getSharedPreferences("com.alvolor.hcPref", Context.MODE_PRIVATE);
        String userVersion = preferences.getString("kaHcErrorVersion", "");

        // An empty stored value means no version was recorded yet.
        if (userVersion.equals("")) {
            preferences.edit().putString("kaHcErrorVersion", appVersion).apply();

            return false;
        }

        if (appVersion.equals(userVersion)) {
            return false;
        }

        preferences.edit().putString("kaHcErrorVersion", appVersion).apply();

        return true;
    }

    /**
     * Holds the single instance returned by getInstance.
     */
    public static class InstanceHolder {
        public static final ErrorReporter INSTANCE = new ErrorReporter();
    }

}
