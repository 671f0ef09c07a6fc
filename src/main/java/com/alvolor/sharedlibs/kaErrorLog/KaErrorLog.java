/*
 * Collects error reports as string maps, stores them through the serializer, and posts them to an
 * error-log endpoint, retrying when a post fails. Each logging method builds a map with "error"
 * and "description" keys and hands it to enqueueLog. enqueueLog loads the stored lists once,
 * rejects duplicates, adds the log to queuedLogs, starts a save and then sends every queued log
 * that is not already in flight. A server reply that parses as NoError moves the log from
 * queuedLogs to cachedLogs, so an identical report is not sent again; any other outcome schedules
 * a retry after ten seconds. setContext and setSerializer must be called before the first log,
 * because loading fails while either is missing.
 */
package com.alvolor.sharedlibs.kaErrorLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

import com.ixvotec.tile2.GameApp;
import com.alvolor.sharedlibs.android.lib.appinfo.AppInfo;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils.KaPlatformErrorCode;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;
import com.alvolor.sharedlibs.utils.Log;
import com.alvolor.sharedlibs.utils.ObjectSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Receives completions for its own posts; the request tag is the log map itself, so replies are
 * matched back to list entries by map equality.
 */
public class KaErrorLog implements KaHttpRequestLoopJ.KaHttpRequestStringResponseHandler {

    public static final String TAG = "KaErrorLog";
    public static final String ERROR_LINK = "https://api.errorlog.example/platform/submitErrorLog.php";
    /**
     * Ten seconds in milliseconds (1000 * 10); in this class it is the delay handed to
     * scheduleRetry after a failed send.
     */
    public static final long REQUEST_TIMEOUT = 1000 * 10;
    /**
     * File holding cachedLogs, the logs the server has accepted.
     */
    public static final String FILENAME = "kaErrorCached.sav";
    /**
     * File holding queuedLogs, the logs not yet accepted; they are read back on the first load and
     * sent by sendQueuedLogs.
     */
    public static final String QUEUED_FILENAME = "kaErrorQueued.sav";

    // Singleton ----------------------------------------------------------------------------------

    private static KaErrorLog sharedInstance = null;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static KaErrorLog getSharedInstance() {
        if(sharedInstance == null){
            sharedInstance =  new KaErrorLog();
        }
        return sharedInstance;
    }

    // Public Members -----------------------------------------------------------------------------

    public boolean isDebug = false;

    // Protected Members --------------------------------------------------------------------------

    protected Handler saveHandler;
    /**
     * Both handlers are created lazily on first use, and after that the same object is returned.
     */
    protected Handler httpRequestHandler;

    /**
     * Once true, loadLogsFromStorage skips the files, so the in-memory lists are the source of
     * truth from then on.
     */
    protected boolean didLoadLogs = false;
    /**
     * isSaving is true while a worker thread writes the snapshots; isSavingQueued records that
     * another save was requested in the meantime.
     */
    protected boolean isSaving = false;
    protected boolean isSavingQueued = false;

    /**
     * Logs the server accepted, kept so an identical new log is rejected by enqueueLog.
     */
    protected ArrayList<HashMap<String, String>> cachedLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Logs waiting for server acceptance; entries leave this list only on a NoError reply.
     */
    protected ArrayList<HashMap<String, String>> queuedLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Logs posted and awaiting a reply; isLogSending checks this list to avoid posting the same
     * log twice.
     */
    protected ArrayList<HashMap<String, String>> sendingLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Logs waiting on a delayed retry; these are also skipped by sendQueuedLogs.
     */
    protected ArrayList<HashMap<String, String>> retryingLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Snapshots copied on the calling thread and written by the save thread, so the live lists can
     * change while a write is in progress.
     */
    protected ArrayList<HashMap<String, String>> savingCachedLogs = new ArrayList<HashMap<String, String>>();
    protected ArrayList<HashMap<String, String>> savingQueuedLogs = new ArrayList<HashMap<String, String>>();

    // Private Members ----------------------------------------------------------------------------

    private String appVersionName = null;
    private String appPackageName = null;

    private ObjectSerializer serializer = null;
    private Context context = null;

    // Public Methods -----------------------------------------------------------------------------

    public void clearCache(){
        // Only the sent-log cache and its file are cleared; queued logs are kept.
        this.cachedLogs.clear();
        if(this.context != null){
            this.context.deleteFile(FILENAME);
        }
    }

    /**
     * With a non-empty description the text is "app version: V\nudid: U\n" + description + "\n" +
     * object string; with an empty one it is "app version: V" + "\n" + object string, with no
     * udid.
     */
    public void logErrorWithObject(String errorName, String description, KaErrorLogObject objectInfo)
    {
        String str = "app version: " + appVersionName;
        String uuid = "udid: " + AppInfo.getUUID();

        if(!description.equals("")){
            str = str + "\n" + uuid + "\n";
        }

        HashMap<String, String> log = new HashMap<String, String>();
        log.put("error", errorName);
        log.put("description", str + description + "\n" + objectInfo.objectStringify());

        enqueueLog(log);
    }

    /**
     * Expects a non-null description, since equals is called on it; when the description is empty,
     * the stack trace follows the version line directly, with no separator.
     */
    public void logExceptionStack(String errorName, String description, Throwable t){
        String str = "app version: " + appVersionName;
        String uuid = "udid: " + AppInfo.getUUID();

        if(!description.equals("")){
            str = str + "\n" + description + "\n" + uuid + "\n";
        }

        HashMap<String, String> log = new HashMap<String, String>();
        log.put("error", errorName);
        log.put("description", str + generateExceptionStackTraceString(t));

        enqueueLog(log);
    }

    /**
     * Java picks this overload for Exception arguments. It accepts a null description, and it
     * always adds the udid line before the deduplicated stack trace.
     */
    public void logExceptionStack(String errorName, String description, Exception e){
        String str = "app version: " + appVersionName;
        String uuid = "udid: " + AppInfo.getUUID();

        if(description != null) {
            if (!description.equals("")) {
                str = str + "\n" + description;
            }
        }

        str = str + "\n" + uuid + "\n";

        HashMap<String, String> log = new HashMap<String, String>();
        log.put("error", errorName);
        log.put("description", str + generateExceptionStackTraceString(e));

        enqueueLog(log);
    }

    /**
     * Takes the context from Cocos2dxActivity instead of this.context, and returns without logging
     * when that context is null.
     */
    public void logError(String errorName, String description){
        String str = "app version: " + appVersionName;
        String uuid = "udid: " + AppInfo.getUUID();
        String phoneModel = "model: " + GameApp.getPhoneModel();

        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            Log.e(TAG, "Unable to log error; context not set.");
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("com.alvolor.pref", Context.MODE_PRIVATE);
        int index = settings.getInt("kaIndex", 0);
        String indexString = "Index: " + Integer.toString(index);
        // The stored counter goes up on every call (the first call reads 0 and stores 1). Because
        // each non-empty description embeds a new index, two identical messages make different
        // maps and both pass enqueueLog's duplicate check.
        settings.edit().putInt("kaIndex", index + 1).apply();

        if(!description.equals("")){
            str = str + "\n" + uuid + "\n" + phoneModel + "\nBuild: 302\n" + indexString +"\n";
        }

        HashMap<String, String> log = new HashMap<String, String>();
        log.put("error", errorName);
        log.put("description", str + description);

        enqueueLog(log);
    }

    /**
     * Without a context, new Handler() binds to the calling thread's Looper; with one, it binds to
     * the main Looper. The first call fixes the choice.
     */
    public Handler getHttpRequestHandler(){
        if(this.httpRequestHandler == null){
            if(this.context == null){
                this.httpRequestHandler = new Handler();
            }
            else{
                this.httpRequestHandler = new Handler(this.context.getMainLooper());
            }
        }

        return this.httpRequestHandler;
    }

    public Handler getSaveHandler(){
        if(this.saveHandler == null){
            if(this.context == null){
                this.saveHandler = new Handler();
            }
            else{
                this.saveHandler = new Handler(this.context.getMainLooper());
            }
        }

        return this.saveHandler;
    }

    /**
     * Only requestError decides the route: exactly 200 leads to reply parsing, and any other value
     * counts as a failed request.
     */
    @Override
    public void onHttpRequestComplete(boolean success, int requestError, String serverResponse, final Object tag) {
        if(requestError != 200){
            this.onSendRequestFailed((HashMap<String, String>)tag, requestError);
        }
        else {
            this.onSendResponseReceived((HashMap<String, String>) tag, serverResponse);
        }
    }

    /**
     * Skips logs already in sendingLogs or retryingLogs, so repeated calls never post a log twice
     * while it is outstanding.
     */
    public void sendQueuedLogs(){
        if(!this.loadLogsFromStorage()){
            Log.e(TAG, "Unable to send queued logs; failed to setContext logs from storage.");
            return;
        }

        for(int i=0; i<this.queuedLogs.size(); i++){
            HashMap<String, String> log = this.queuedLogs.get(i);
            if(!this.isLogSending(log)){
                this.sendLogToServer(log);
            }
        }
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * Package and version are looked up only when they were not set beforehand, and they fall back
     * to "" if the lookup fails. A changed version then clears the sent-log cache, so reports from
     * the new version can be sent even if they match older ones.
     */
    public void setContext(Context context) {
        this.context = context;

        if(this.appPackageName == null || this.appVersionName == null) {
            PackageManager manager = this.context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(
                        this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignored) {}

            if(this.appPackageName == null){
                this.appPackageName = (info != null) ? info.packageName : "";
            }

            if(this.appVersionName == null){
                this.appVersionName = (info != null) ? info.versionName : "";
            }
        }

        if(this.isAppVersionChanged()){
            this.clearCache();
        }
    }

    /**
     * Both loading and saving depend on this serializer.
     */
    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    // Private Methods ----------------------------------------------------------------------------

    private void enqueueLog(HashMap log){
        // Loading must come first, so that the duplicate check below sees the stored logs and not
        // only those added in this session.
        if(!this.loadLogsFromStorage()) {
            Log.e(TAG, "Unable to log error; failed to setContext logs from storage.");
            return;
        }

        // HashMap equality compares every key and value, so a log counts as a duplicate only when
        // both error and description match exactly.
        if(this.cachedLogs.contains(log) || this.queuedLogs.contains(log)){
            Log.d(TAG, "This error has already been logged.");
            return;
        }

        String errorName = (String)log.get("error");
        if(errorName == null){
            Log.e("KaErrorLog", "Invalid error name (null).");
            return;
        }

        // The save snapshot is taken before sending, so the new log is written to the queued file
        // before any network result can change the lists.
        this.queuedLogs.add(log);
        startSaveInBackground();
        this.sendQueuedLogs();
    }

    public static String generateExceptionStackTraceString(Throwable t){
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return removeDuplicateStackLines(sw.toString());
    }

    private static String removeDuplicateStackLines(String stackTraceString)
    {
        // Splitting on "\n\t" separates the header from each "at ..." frame, and LinkedHashSet
        // keeps the first occurrence in order. For example, "E\n\tat a\n\tat b\n\tat a" becomes
        // "E\n\tat a\n\tat b".
        Set<String> lines = new LinkedHashSet<String>(Arrays.asList(stackTraceString.split("\n\t")));

        StringBuilder output = new StringBuilder();
        boolean firstLine = true;
        for (String line : lines)
        {
            // The separator goes between pieces only, so the output never starts with "\n\t".
            if (firstLine)
            {
                firstLine = false;
            }
            else
            {
                output.append("\n\t");
            }
            output.append(line);
        }

        return output.toString();
    }

    /**
     * Reads the files at most once per instance; a later call returns true without touching
     * storage.
     */
    private boolean loadLogsFromStorage(){
        if(this.didLoadLogs){
            return true;
        }

        if(this.context == null){
            Log.e(TAG, "Unable to setContext error log data; context not set.");
            return false;
        }

        if(this.serializer == null){
            Log.e(TAG, "Unable to setContext error log data; serializer not set.");
            return false;
        }

        Object data = this.serializer.deserialize(this.context, FILENAME);
        // A file is used only if it deserializes to a non-empty ArrayList whose first element is a
        // HashMap; otherwise the current, usually empty, list stays.
        if(data != null && data instanceof ArrayList){
            ArrayList list = (ArrayList)data;
            if(list.size() > 0 && list.get(0) instanceof HashMap){
                this.cachedLogs = (ArrayList<HashMap<String, String>>)data;
            }
        }

        data = this.serializer.deserialize(this.context, QUEUED_FILENAME);
        if(data != null && data instanceof ArrayList){
            ArrayList list = (ArrayList)data;
            if(list.size() > 0 && list.get(0) instanceof HashMap){
                this.queuedLogs = (ArrayList<HashMap<String, String>>)data;
            }
        }

        // Set even when neither file exists, so a missing file is treated as no stored logs.
        this.didLoadLogs = true;
        return true;
    }

    /**
     * Runs on the save thread and writes the snapshots, not the live lists; completion is posted
     * to the save handler so that onSaveFinished runs on that handler's thread.
     */
    private void saveLogsToStorage(){
        if(this.context == null){
            Log.e(TAG, "Unable to save error log data; context not set.");
            return;
        }

        this.serializer.serialize(this.context, FILENAME, this.savingCachedLogs);
        this.serializer.serialize(this.context, QUEUED_FILENAME, this.savingQueuedLogs);

        Runnable runnable = new Runnable() {
            public void run() {
                onSaveFinished();
            }
        };

        this.getSaveHandler().post(runnable);
    }

    /**
     * While a save runs, a new request only sets isSavingQueued. The snapshot for that save is
     * taken later in onSaveFinished, so it includes every change made in the meantime, and several
     * requests during one save collapse into one extra save.
     */
    private void startSaveInBackground(){
        if(!this.isSaving){
            this.isSaving = true;
            this.savingCachedLogs = new ArrayList<HashMap<String, String>>(this.cachedLogs);
            this.savingQueuedLogs = new ArrayList<HashMap<String, String>>(this.queuedLogs);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    saveLogsToStorage();
                }
            });

            thread.start();
        }
        else{
            this.isSavingQueued = true;
        }
    }

    /**
     * Clears the busy flag before restarting, so that startSaveInBackground takes the branch that
     * starts a new thread.
     */
    private void onSaveFinished(){
        this.isSaving = false;

        if(this.isSavingQueued){
            this.isSavingQueued = false;
            this.startSaveInBackground();
        }
    }

    /**
     * An empty or missing description is sent as the string "null". The log joins sendingLogs
     * before the post, so isLogSending sees it right away.
     */
    private void sendLogToServer(HashMap log){
        String errorName = (String)log.get("error");
        String description = (String)log.get("description");

        if(errorName == null){
            Log.e("KaErrorLog", "Invalid error name (null).");
            return;
        }

        if(description == null || description.isEmpty()){
            description = "null";
        }

        HashMap<String, String> httpRequestData = new HashMap<String, String>();
        httpRequestData.put("appName", this.appPackageName);
        httpRequestData.put("errorDescription", errorName);
        httpRequestData.put("additionalInfo", description);

        // The system property "kaErrorLog.url", when set, replaces ERROR_LINK.
        String httpRequestUrl = System.getProperty("kaErrorLog.url", ERROR_LINK);

        this.sendingLogs.add(log);

        KaHttpRequestLoopJ.post(httpRequestUrl, false, httpRequestData, log, this);
    }

    /**
     * While waiting, the log sits in retryingLogs so that sendQueuedLogs skips it. It is removed
     * just before resending, and each further failure schedules another retry with no limit in
     * this class.
     */
    private void scheduleRetry(final HashMap log, long retryDelay){
        this.retryingLogs.add(log);
        this.getHttpRequestHandler().postDelayed(new Runnable() {
            public void run() {
                retryingLogs.remove(log);
                sendLogToServer(log);
            }
        }, retryDelay);
    }

    /**
     * A reply counts as success only when getErrorCode returns NoError; any other reply, including
     * unrecognised text, leads to a retry.
     */
    private void onSendResponseReceived(HashMap log, String data) {
        this.sendingLogs.remove(log);

        KaPlatformErrorCode errorCode = KaServerUtils.getErrorCode(data);

        if (errorCode == KaPlatformErrorCode.NoError) {
            this.queuedLogs.remove(log);
            // Moving the log into cachedLogs, and saving, keeps an accepted report from being
            // queued again by enqueueLog.
            this.cachedLogs.add(log);

            this.startSaveInBackground();

            Log.d(TAG, this.getClass().getName() + ": Error sent to server." +
                    String.format("\nReason: %s", (String) log.get("error")) +
                    String.format("\nDescription: %s", (String) log.get("description")));
        } else {
            Log.w(TAG, String.format("Error log sending failed. Server error: %s.", data));
            this.scheduleRetry(log, REQUEST_TIMEOUT);
        }
    }

    private void onSendRequestFailed(HashMap log, int errorCode) {
        this.sendingLogs.remove(log);

        Log.w(TAG, String.format("Request failed. Request error: %d.", errorCode));
        this.scheduleRetry(log, REQUEST_TIMEOUT);
    }

    /**
     * Matches by equality, so any map with the same error and description counts as already
     * sending.
     */
    private boolean isLogSending(HashMap log){
        for(int j=0; j<this.sendingLogs.size(); j++){
            if(this.sendingLogs.get(j).equals(log)){
                return true;
            }
        }

        return this.retryingLogs.contains(log);
    }

    /**
     * A first run, with nothing stored, records the version and returns false. With "1.0" stored
     * and "1.1" current, it stores "1.1" and returns true. Without a context it returns true, and
     * clearCache then only clears memory.
     */
    private boolean isAppVersionChanged(){
        if(this.context == null){
            Log.e(TAG, "Unable to check version; context not set.");
            return true;
        }

        SharedPreferences settings = this.context.getSharedPreferences("com.alvolor.pref", Context.MODE_PRIVATE);
        String previousVersion = settings.getString("kaErrorVersion", "");

        if(previousVersion != null && !previousVersion.equals("")){

            if(this.appVersionName.equals(previousVersion)) {
                return false;
            }

            settings.edit().putString("kaErrorVersion", this.appVersionName).apply();
            return true;
        }
        else{
            settings.edit().putString("kaErrorVersion", this.appVersionName).apply();
            return false;
        }
    }
}
