/*
 * Holds the analytics SDK's process-wide state in static fields and one instance, which
 * Builder.build creates on PhoenixThread. initializeOnPhoenixThread runs initializeSdk, optional
 * startup tasks, schema overrides and initial dimensions, then installs lifecycle callbacks that
 * drive resumeSession and pauseSession. startQueue builds the LogQueue once an app id and key are
 * present. Events then go from EventBuilder through recordEvent and Schema.makeEvent into that
 * queue, which posts to the endpoints. localCollectionDisabled is set only by
 * shutdownLocalCollection or onQuitting and never cleared; most entry points check it first.
 */
package com.miterix;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cynovik.DeviceInfo;
import com.cynovik.FileSystem;
import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.KoreTimeUnit;
import com.cynovik.interfaces.LogSentListener;
import com.cynovik.networkutil.NetworkUtil;
import com.miterix.CrashANRLogging.ApplicationExitInfoManager;
import com.miterix.interfaces.PhoenixErrorListener;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class PhoenixCloud {
    /**
     * Once true, it stays true. startQueue, resumeSession, pauseSession, event logging and schema
     * overrides then return early.
     */
    private static boolean localCollectionDisabled = false;
    /**
     * True only after startQueue found an app id, a key and endpoints whose canSend() returned
     * true. manualInitialize clears it so that startQueue rebuilds the queue.
     */
    private static boolean initialized = false;
    /**
     * Set by updateQueuedLogsDimensionDataThenSendQueuedLogs. If that ran before build finished,
     * initializeOnPhoenixThread enables free sending whatever autoStartUploading says.
     */
    private static boolean dimensionsUpdated = false;
    /**
     * Records a focus gain that arrived before instance existed, so initializeOnPhoenixThread can
     * replay resumeSession once when no lifecycle observer is registered. A later focus loss
     * clears it, so only the latest state is replayed.
     */
    private static boolean focusedWhileUninitialized = false;
    private static final boolean assertionsOff;

    /**
     * 此處更新版本
     */
    public static final String VERSION = "1.0.63";
    private static PushDeliveryStyle pushStyle;
    /**
     * Null before startQueue, and after shutdownLocalCollection or onQuitting. startQueue stops
     * the old queue and flushes it to disk before replacing it.
     */
    private static LogQueue logQueue;
    private static SessionMan sessionManager = SessionMan.getInstance();

    /**
     * uri config
     */
    private static EndPoints endPoints;

    /**
     * posting interval handed to the log queue
     */
    static final KoreTimeUnit uploadInterval
            = new KoreTimeUnit(45, TimeUnit.SECONDS);
    static final KoreTimeUnit geoIpFallbackInterval = new KoreTimeUnit(30, TimeUnit.DAYS);
    /**
     * A copy of the 30-day fallback, i.e. 2,592,000,000 ms. startInitialTasks still falls back to
     * the original if this copy yields 0.
     */
    static final KoreTimeUnit geoIpInterval = new KoreTimeUnit(geoIpFallbackInterval);
    /**
     * Replaced at the start of initializeOnPhoenixThread when the Builder was given a grace
     * interval.
     */
    static KoreTimeUnit graceInterval = new KoreTimeUnit(60, TimeUnit.SECONDS);
    /**
     * Set once by initializeSdk and null until the task posted by build has run, which is why
     * isDebug and onFocusChanged check it.
     */
    static PhoenixCloud instance;
    /**
     * Templates keyed by event name, read by getEventTemplate, logEvent and buildEvent and cleared
     * by shutdownLocalCollection.
     */
    private static KoreHashMap eventTemplates = new KoreHashMap();

    /**
     * Resolved by startQueue. The app id falls back to AppInfo when the configured one is empty or
     * starts with "-", e.g. "-1".
     */
    private static String activeAppId;
    private static String activeApiKey;

    static {
        assertionsOff = true;
    }

    /**
     * <filesDir>/fnx/logs, the directory handed to every LogQueue this instance creates. Sessions
     * are kept separately under fnx/sessions2.
     */
    private final String logsDirectory;
    private final boolean debugMode;
    private boolean autoStart = true;
    private boolean loadFromDiskEnabled = true;
    /**
     * Decides whether a started queue may send freely and start posting. The Builder sets it from
     * autoStartUploading, or forces it true once dimensions were updated.
     */
    private boolean sendFreelyEnabled = true;
    private Context context;
    private EndPoints endPointsConfig;
    private EndPoints fallbackEndPoints;
    /**
     * Passed to the LogQueue constructor together with the 45-second upload interval in
     * milliseconds (45000).
     */
    private int queueCapacity = 12;
    private boolean validated = false;
    /**
     * True between resumeSession and pauseSession. startQueue(false) and the dimension-update task
     * start posting only while it is true.
     */
    private boolean running = false;
    private String apiKey;
    private String configuredAppId;
    private LogSentListener logsSentListener;


    /**
     * Only initializeSdk calls this, after AppInfo, FileSystem, NetworkUtil and SessionMan have
     * been set up with the same context.
     */
    private PhoenixCloud(Context context, String appId, String apiKey, boolean debugMode, EndPoints endPointsConfig) {
        this.context = context;
        this.debugMode = debugMode;
        this.endPointsConfig = endPointsConfig;
        Schema.setContext(context);
        this.logsDirectory = context.getFilesDir() + "/fnx/logs";
        this.apiKey = apiKey;
        this.configuredAppId = appId;
        DeviceInfo.initialize(context);
        PhoenixErrorChecker.initializePhoenixCalled();
    }

    /**
     * configured is true when the caller (resumeSession, startInitialTasks) starts loading and
     * posting itself. It is false from reinitialize, in which case this method starts them if a
     * session is running.
     */
    private void startQueue(boolean configured) {
        if (localCollectionDisabled) {
            initialized = false;
            return;
        }
        // After a successful start this is a no-op until manualInitialize clears the flag. A
        // failed attempt leaves it false, so the next call retries.
        if (!initialized) {
            if (configuredAppId.isEmpty() || configuredAppId.startsWith("-")) {
                activeAppId = AppInfo.getAppId();
            } else {
                activeAppId = configuredAppId;
            }
            if (isDebug()) {
                if (endPointsConfig != null) endPointsConfig.preValidateURIs();
                if (fallbackEndPoints != null) fallbackEndPoints.preValidateURIs();
            }
            // Without both an app id and a key nothing changes: no queue is built and initialized
            // stays false.
            if (isAppIdPresent(activeAppId) && isKeyPresent(this.apiKey)) {
                activeApiKey = apiKey;
                endPoints = this.endPointsConfig;
                endPoints.setKey(activeApiKey);
                // A new queue is built even when canSend() is false, but in that case nothing
                // below or in resumeSession starts posting.
                initialized = endPoints.canSend();
                // The old queue is halted and written to disk under the same logsDirectory that
                // the replacement queue uses.
                if (logQueue != null) {
                    logQueue.stopLoadingFromDisk();
                    logQueue.stopPostingQueue();
                    logQueue.stopPostRoutine();
                    logQueue.blitToDisk(false);
                }
                logQueue = new LogQueue(this.logsDirectory, uploadInterval.toMillis(), this.queueCapacity);
                if (!configured && running && initialized) {
                    if (this.loadFromDiskEnabled) logQueue.startLoadingFromDisk();
                    if (this.sendFreelyEnabled) {
                        logQueue.setCanSendFreely(true);
                        logQueue.startPostingQueue(endPoints);
                    }
                }
            }
        }
    }

    final void resumeSession() {
        if (!localCollectionDisabled) {
            running = true;
            // Read before start() runs. It is then passed as the predecessor when a close record
            // for the previous session is built below.
            Session session = sessionManager.getPreviousSession();
            // start() returns a pooled map with the new session under "start" and the earlier one
            // under "prev". The map goes back to InternalPools as soon as both have been read.
            KoreHashMap result = sessionManager.start();
            Session currentSession = (Session) result.get("start");
            Session lastSession = (Session) result.get("prev");
            InternalPools.returnMap(result);
            // Saving is posted on PhoenixThread to run after a 1000 ms delay rather than being
            // done inline.
            PhoenixThread.execute(PhoenixCloud::saveSessions, 1000L);
            PhoenixErrorChecker.startSessionCalled(currentSession);
            PhoenixErrorChecker.checkAfterMultiTaskInSession(currentSession);
            if (Schema.hasPendingBaseLogs()) {
                Schema.initBaseLog(context);
            }
            if (this.autoStart) {
                // Passing true keeps startQueue from starting the queue, because the block below
                // starts loading and posting itself.
                startQueue(true);
            }
            if (initialized) {
                if (this.loadFromDiskEnabled) logQueue.startLoadingFromDisk();
                if (this.sendFreelyEnabled) {
                    Konsole.e("PhoenixCloud", "startPostingQueue afterMultitaskIn");
                    logQueue.setCanSendFreely(true);
                    logQueue.startPostingQueue(endPoints);
                }
                // The same object means start() continued the existing session, so nothing is
                // queued. A predecessor with closedAt > 0 gets its close record queued first,
                // followed by the new start record.
                if (currentSession != lastSession) {
                    if (lastSession != null && lastSession.getClosedAt() > 0) {
                        logQueue.receive(Schema.makeSessionClose(lastSession, session));
                        logQueue.receive(Schema.makeSessionStart(currentSession, lastSession));
                    } else {
                        logQueue.receive(Schema.makeSessionStart(currentSession, lastSession));
                    }
                }
            }
        }
    }

    static void pauseSession() {
        if (!localCollectionDisabled) {
            // Cleared first so that startQueue(false) and the dimension-update task no longer
            // start posting once the pause has begun.
            instance.running = false;
            if (logQueue != null) {
                logQueue.setCanSendFreely(false);
                logQueue.stopPostingQueue();
                logQueue.stopPostRoutine();
            }

            // The session pause and the disk flush share one try. If pause throws, the flush is
            // skipped, and the error listener receives SessionMan's state with the checker
            // details.
            try {
                sessionManager.pause(true);
                if (logQueue != null) {
                    logQueue.blitToDisk(false);
                    logQueue.resetLoadFromDisk();
                }
            } catch (Exception e) {
                PhoenixErrorChecker.onException("beforeMultitaskOut", sessionManager.toString() + "\n" + PhoenixErrorChecker.getDetails(), e);
                return;
            }
        }
    }

    private static void saveSessions() {
        sessionManager.save();
    }

    private static void shutdownLocalCollection() {
        // The flag makes repeated calls no-ops. Unlike onQuitting, this drops the queue via drop()
        // instead of blitToDisk, and it also releases dimensions, detaches the device-info
        // listener and clears templates.
        if (localCollectionDisabled) return;
        localCollectionDisabled = true;
        Schema.sDimensions.release();
        Schema.removeDeviceInfoListener();
        eventTemplates.clear();
        if (logQueue != null) {
            logQueue.stopLoadingFromDisk();
            logQueue.stopPostingQueue();
            logQueue.stopPostRoutine();
            logQueue.drop();
        }
        logQueue = null;
    }

    private static void loadLogsFromDisk() {
        logQueue.startLoadingFromDisk();
    }

    /**
     * Close old session and
     * start new session without
     * multi task in off
     */
    private static void rotateSession() {
        // close() runs before the disabled check, so the session is still closed when collection
        // is off, but no records are queued then.
        if (logQueue == null) return;
        AbstractMap result = PhoenixCloud.sessionManager.close();
        if (localCollectionDisabled) return;
        if (result == null) return;
        Session lastSession = (Session) result.get("closed");
        Session beforeLastSession = (Session) result.get("prev");

        if (!assertionsOff && lastSession == null) {
            throw new AssertionError();
        }
        if (!assertionsOff && beforeLastSession == null) {
            throw new AssertionError();
        }
        // The close record is queued before start() is called, so the queue always holds close and
        // then start for a rotation.
        logQueue.receive(Schema.makeSessionClose(lastSession, beforeLastSession));
        KoreHashMap result2 = PhoenixCloud.sessionManager.start();

        Session currentSession = (Session) result2.get("start");
        Session lastSession2 = (Session) result2.get("prev");

        if (!assertionsOff && currentSession == null) {
            throw new AssertionError();
        }
        if (!assertionsOff && lastSession2 == null) {
            throw new AssertionError();
        }
        if (!assertionsOff) {
            long lastClosed = lastSession2.closed;
            if (lastClosed <= 0 || currentSession == lastSession2) {
                throw new AssertionError();
            }
        }

        // The pooled map is returned only after both sessions have been read out of it.
        InternalPools.returnMap(result2);
        logQueue.receive(Schema.makeSessionStart(currentSession, lastSession2));
    }

    private void reinitialize() {
        startQueue(false);
    }

    /**
     * Requires instance, because it reads instance.autoStart. initializeOnPhoenixThread therefore calls it only
     * after initializeSdk.
     */
    private static void startInitialTasks() {
        // Reads instance.autoStart below, so it must run after initializeSdk, as
        // initializeOnPhoenixThread arranges.
        Schema.setupDeviceInfoListener();
        long geoIPInterval = geoIpInterval.toMillis();
        if (geoIPInterval == 0) {
            geoIPInterval = geoIpFallbackInterval.toMillis();
        }
        Schema.requestGeoIP(geoIPInterval);
        if (instance.autoStart) {
            instance.startQueue(true);
        }
    }

    /**
     * set dimension data
     * @param map HashMap<String, Object> data
     */
    public static void addAllToDimension(@NonNull HashMap<String, Object> map) {
        Schema.sDimensions.putAll(map);
    }

    public static EventBuilder buildEvent(@NonNull String eventName) {
        return buildEvent(eventName, (String) null);
    }

    public String getClientVersion() {
        return "";
    }

    /**
     * Turns off local collection activity asynchronously.
     */
    public static void disableLocalCollection() {
        PhoenixThread.execute(PhoenixCloud::shutdownLocalCollection);
    }

    /**
     * get birthday from the session manager
     * @return long
     */
    public static long getBirthDay() {
        return sessionManager.getBirthDay();
    }

    public static EndPoints getEndpoints() {
        return endPoints;
    }

    /**
     * Returns an existing event template, if one exists, or
     * a new event builder.
     *
     * @param eventName id for reusing EventBuilder
     * @return EventBuilder template
     */
    public static EventBuilder getEventTemplate(@NonNull String eventName) {
        // Returns the shared stored template itself. buildEvent with a template name returns a
        // clone instead.
        EventBuilder templateEvent = (EventBuilder) eventTemplates.get(eventName);
        if (templateEvent != null) {
            return templateEvent;
        } else {
            return new EventBuilder(eventName);
        }
    }

    public static PhoenixCloud getInstance() {
        return instance;
    }

    /**
     * get previous session data
     * @return Session
     */
    public static Session getLastSession() {
        return sessionManager.getPreviousSession();
    }

    protected static LogQueue getLogQueue() {
        return logQueue;
    }

    public static PushDeliveryStyle getPushStyle() {
        return pushStyle;
    }

    /**
     * get current session
     * @return Session
     */
    public static Session getThisSession() {
        return sessionManager.getCurrentSession();
    }

    /**
     * stop loading from disk and posting of the logQueue
     */
    public static void haltBackgroundProcesses() {
        // Stops only loading and posting. The post routine keeps running and nothing is flushed;
        // startPeriodicUploading restarts posting.
        if (logQueue == null) return;
        logQueue.stopLoadingFromDisk();
        logQueue.stopPostingQueue();
    }

    /**
     * is birthday today or not
     * @return Boolean
     */
    public static boolean isBornToday() {
        return sessionManager.isBornToday();
    }

    /**
     * is debug mode
     * @return boolean (true or false)
     */
    public static boolean isDebug() {
        // Before the instance exists this returns false, so recordEvent and startQueue treat early
        // calls as release mode.
        if (instance == null) {
            return false;
        }
        return instance.debugMode;
    }

    /**
     * is sdk initialized or not
     * @return boolean
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * is local collection disable or enabled
     *
     * @return boolean
     */
    public static boolean isLocalCollectionDisabled() {
        return localCollectionDisabled;
    }

    public static boolean isReadyToUpload() {
        return initialized;
    }

    /**
     * Logs an event immediately, regardless of multitask state
     */
    private static void dispatchEvent(EventBuilder eventBuilder) {
        recordEvent(eventBuilder);
    }

    /**
     * Load any logs found on disk immediately
     */
    public static void loadLogsOnDisk() {
        if (!localCollectionDisabled && logQueue != null) {
            PhoenixThread.execute(PhoenixCloud::loadLogsFromDisk);
        }
    }

    /**
     * Build and end an event in one call
     *
     * @param eventName          name of the event
     */
    public static void logEvent(@NonNull String eventName) {
        if (localCollectionDisabled) return;
        // When a template is stored under the name, that shared builder logs itself. Otherwise a
        // one-off builder is created.
        EventBuilder eventTemplate = (EventBuilder) eventTemplates.get(eventName);
        if (eventTemplate != null) {
            eventTemplate.logNow();
        } else {
            new EventBuilder(eventName).logNow();
        }
    }

    private static void applyOverride(Schema.Base value, Object overrideValue) {
        Schema.overrideBase(value, overrideValue);
    }

    /**
     * callback for reinitialize phoenix when manual app id and api key add
     * @param appId String
     * @param apiKey String
     */
    public static void manualInitialize(String appId,String apiKey){
        // Cleared first so startQueue's guard lets the queue be rebuilt. It stays false if the
        // method returns early below.
        initialized = false;
        if (localCollectionDisabled) {
            Log.v("PhoenixCloud", "You are trying to manually initialize even tough local collection is disabled.");
            return;
        }
        if (PhoenixCloud.instance == null) {
            Log.v("PhoenixCloud", "Instance failed to make itself!");
            return;
        }
        // A null or empty argument keeps the value that was configured earlier.
        if (appId != null && !appId.isEmpty()) {
            PhoenixCloud.instance.configuredAppId = appId;
        }
        if (apiKey != null && !apiKey.isEmpty()) {
            PhoenixCloud.instance.apiKey = apiKey;
        }
        // reinitialize passes configured=false, so posting starts here only while a session is
        // running.
        PhoenixCloud.instance.reinitialize();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static void notifyLogsSent() {
        // Reads instance without a null check, so this expects build's task to have run.
        LogSentListener logsSentListener = instance.logsSentListener;
        if (logsSentListener != null) {
            logsSentListener.onLogsSent();
        }
    }

    public static void notifyPushPreference(PushDeliveryStyle what) {
        pushStyle = what;
    }

    private static void applyCallableOverride(Schema.Base value, Callable overrideValue) {
        Schema.overrideBase(value, overrideValue);
    }

    /**
     * is focus change for start or stop current session
     * @param focus (true or false)
     */
    public static void onFocusChanged(boolean focus) {
        // Ignored when the lifecycle observer is registered, because BuilderLifecycleListener
        // drives resume and pause in that case.
        if (PhoenixLifecycleObserver.isRegistered()) return;
        Konsole.d("PhoenixCloud", "onFocusChanged " + focus);
        PhoenixCloud phoenixCloud = instance;
        if (phoenixCloud == null) {
            if (focus) {
                focusedWhileUninitialized = true;
                return;
            }
            focusedWhileUninitialized = false;
            return;
        }
        if (focus) {
            // Resume and pause are posted, so they run in call order on PhoenixThread.
            PhoenixThread.execute(phoenixCloud::resumeSession);
        } else {
            PhoenixThread.execute(PhoenixCloud::pauseSession);
        }
    }

    /**
     * Event called when the application
     * is backgrounded or destroyed
     */
    public static void onQuitting() {
        // Runs on the caller's thread. Unlike pauseSession, it closes the session, flushes the
        // queue to disk and discards it, then disables collection for good, so a later
        // resumeSession does nothing.
        if (localCollectionDisabled) return;
        sessionManager.close();

        if (logQueue != null) {
            logQueue.stopLoadingFromDisk();
            logQueue.stopPostingQueue();
            logQueue.blitToDisk(false);
            logQueue = null;
        }

        localCollectionDisabled = true;
    }

    public static void overrideSchemaValue(Schema.Base overrideVal, @Nullable Object v) {
        setSchemaOverride(overrideVal, v, true);
    }

    /**
     * Immediately stops execution of all SDK components
     */
    public static void panic() {
        // Stops and drops on the caller's thread right away. disableLocalCollection then posts the
        // full shutdown, which repeats the stop and drop if logQueue is still set.
        if (logQueue != null) {
            logQueue.stopLoadingFromDisk();
            logQueue.stopPostingQueue();
            logQueue.drop();
        }
        disableLocalCollection();
        Log.v("PhoenixCloud", "Panic!");
    }

    private static boolean isKeyPresent(String key) {
        return key != null && !key.isEmpty();
    }

    /**
     * Logs an event immediately, regardless of multitask state
     *
     * @param eventBuilder EventBuilder
     */
    public static void receiveLogEvent(EventBuilder eventBuilder) {
        PhoenixThread.execute(() -> dispatchEvent(eventBuilder));
    }

    /**
     * Force starting an upload of the logs now
     */
    public static void sendLogsNow() {
        sendLogsNow(EgressFailurePolicy.FAILURE_POLICY_DEFAULT);
    }

    /**
     * add dimension data when upload data
     *
     * @param dimension String    data name
     * @param val       Object    data
     */
    public static void setDimension(String dimension, Object val) {
        // Set on PhoenixThread, in order with the events that it builds from the dimensions.
        PhoenixThread.execute(() -> Schema.sDimensions.put(dimension, val));
    }

    public static void setErrorListener(PhoenixErrorListener listener) {
        PhoenixErrorChecker.setListener(listener);
    }

    /**
     * start periodic uploading of the queued logs to backend
     */
    public static void startPeriodicUploading() {
        if (localCollectionDisabled) return;
        // No posting starts until startQueue has succeeded, even if a queue object exists.
        if (!initialized) {
            return;
        }
        if (logQueue != null) logQueue.startPostingQueue(endPoints);
    }

    /**
     * Close the current session and start a new one
     */
    public static void turnoverSession() {
        PhoenixThread.execute(PhoenixCloud::rotateSession);
    }

    private static void initializeSdk(Context context, String appId, String apiKey, boolean debugMode, EndPoints endPointsConfig) {
        // A second call is a no-op, so the first build's app id, key, debug mode and endpoints
        // remain.
        if (instance != null) {
            return;
        }
        Konsole.d("PhoenixCloud", "INIT " + appId + " ");
        AppInfo.setAppID(appId);
        FileSystem.setContext(context);
        NetworkUtil.initialize(context);
        // SessionMan keeps its sessions under <filesDir>/fnx/sessions2, apart from the logs
        // directory.
        SessionMan.getInstance().initialize(context, context.getFilesDir() + "/fnx/sessions2");
        ApplicationExitInfoManager.init(context);
        instance = new PhoenixCloud(context, appId, apiKey, debugMode, endPointsConfig);
    }

    public static void updateQueuedLogsDimensionDataThenSendQueuedLogs() {
        PhoenixThread.execute(new Runnable() {
            @Override
            public void run() {
                // Remembered so that a build finishing later also enables free sending.
                dimensionsUpdated = true;
                if (instance != null) instance.sendFreelyEnabled = true;
                // Without a queue there are no queued logs to update or send yet.
                if (logQueue == null) return;
                logQueue.updateQueuedLogsDimensions();
                logQueue.setCanSendFreely(true);
                // A queue exists only after instance ran startQueue, so instance is non-null here.
                if (instance.running) {
                    startPeriodicUploading();
                }
            }
        });
    }

    private static void recordEvent(EventBuilder eventBuilder) {
        // Checks run in this order: no queue, then missing event name, then collection disabled.
        // In release mode each drops the event silently; in debug mode the first two throw.
        if (logQueue == null) {
            if (isDebug()) {
                throw new RuntimeException("Phoenix not yet initialized");
            }
            return;
        }
        if ((eventBuilder == null || eventBuilder.getEventName() == null) && isDebug()) {
            throw new RuntimeException("event name is empty");
        }
        if (localCollectionDisabled) {
            if (isDebug()) {
                Log.v("PhoenixCloud", "Discarding log event : " + eventBuilder.getEventName() + ",local collection has been disabled");
                return;
            }
            return;
        }
        // The session's event counter is incremented once for each recorded event, and the new
        // value goes into the built event.
        KoreHashMap out = Schema.makeEvent(eventBuilder, sessionManager.incrementEventCount());

        //return the HashMap in this case back to InternalPools
        if (!eventBuilder.isTemplate()) {
            // Non-template builders return their maps to the pool after makeEvent has read them.
            // Templates keep their maps for reuse.
            InternalPools.maybeReturn(eventBuilder.getAttributes());
            InternalPools.maybeReturn(eventBuilder.getDimensions());
        }

        logQueue.receive(out);
    }

    /**
     * handler true posts the override to PhoenixThread. false applies it inline, for callers
     * already on that thread, such as Builder.initializeOnPhoenixThread.
     */
    private static void setSchemaOverride(Schema.Base overrideVal, Object v, boolean handler) {
        if (localCollectionDisabled) return;
        // Posting keeps the override in order with events recorded on PhoenixThread.
        if (handler) {
            PhoenixThread.execute(() -> applyOverride(overrideVal, v));
        } else {
            Schema.overrideBase(overrideVal, v);
        }
    }

    private static boolean isAppIdPresent(String appId) {
        return !appId.isEmpty();
    }

    public int getCurrentEventCount() {
        return sessionManager.getEventCount();
    }

    public String getCurrentSessionID() {
        try {
            // If getThisSession() returns null, the field access throws, and the caught exception
            // yields an empty ID.
            return getThisSession().ID;
        } catch (Exception e) {
            return "";
        }
    }

    protected void onEnable() {
        if (this.autoStart) {
            DeviceInfo.initialize(this.context);
            reinitialize();
        }
    }

    protected void onValidate() {
        // Replaces only a null or empty configured app id, with the one from AppInfo.
        if (this.autoStart) {
            this.validated = true;
        }
        if (this.configuredAppId == null || this.configuredAppId.isEmpty()) {
            this.configuredAppId = AppInfo.getAppId();
        }
    }

    /**
     * A clone is returned only when templateName is non-null and a template is stored under
     * templateName. Otherwise a fresh builder is returned.
     */
    public static EventBuilder buildEvent(@NonNull String eventName, @Nullable String templateName) {
        if (templateName != null) {
            EventBuilder templateEvent = (EventBuilder) eventTemplates.get(templateName);
            if (templateEvent != null) {
                return templateEvent.makeClone(eventName);
            }
        }
        return new EventBuilder(eventName);
    }

    public static void overrideSchemaValue(Schema.Base overrideVal, Callable<Object> v) {
        overrideSchemaValue(overrideVal, v, true);
    }

    public static void sendLogsNow(EgressFailurePolicy failurePolicy) {
        if (!localCollectionDisabled) {
            LogQueue queue = logQueue;
            if (queue != null) {
                queue.postQueueNow(endPoints, failurePolicy);
            }
        }
    }

    public static void overrideSchemaValue(Schema.Base overrideVal, Callable<Object> v, boolean handler) {
        if (localCollectionDisabled) return;
        if (handler) {
            PhoenixThread.execute(() -> applyCallableOverride(overrideVal, v));
        } else {
            Schema.overrideBase(overrideVal, v);
        }
    }

    public static void startPeriodicUploading(long interval) {
        // Posting is stopped before the new interval is set, so the restart uses it. Nothing
        // happens before startQueue has succeeded.
        if (!localCollectionDisabled && initialized) {
            LogQueue queue = logQueue;
            if (queue != null) {
                queue.stopPostingQueue();
                queue.setPostInterval(interval);
                queue.startPostingQueue(endPoints);
            }
        }
    }

    public static EventBuilder buildEvent(@NonNull String eventName, EventBuilder template) {
        // A template whose event name is null is not cloned, and a fresh builder is returned
        // instead.
        if (template.getEventName() != null) {
            return template.makeClone(eventName);
        }
        return new EventBuilder(eventName);
    }

    public static void logEvent(@NonNull String eventName, @Nullable Map<String, Object> attributes) {
        if (localCollectionDisabled) return;
        new EventBuilder(eventName, attributes).logNow();
    }

    public static class Builder {
        private EndPoints createEndPoints() {
            // testEndPoint takes precedence over debugMode. Test and debug both use the test send
            // URLs, and only release uses the raw data URLs. The system property "phoenix.baseUrl"
            // points them all at another host.
            String base = System.getProperty("phoenix.baseUrl", "https://api.telemetry.example");
            return testEndPoint
                    ? new EndPointsTest(
                    base + "/analytics/verifyApiKey",
                    base + "/analytics/sendTest",
                    base + "/analytics/sendBatchTest",
                    base + "/analytics/getBirthdate")
                    : debugMode
                    ? new EndPoints(
                    base + "/analytics/verifyApiKey",
                    base + "/analytics/sendTest",
                    base + "/analytics/sendBatchTest",
                    base + "/analytics/getBirthdate")
                    : new EndPoints(
                    base + "/analytics/verifyApiKey",
                    base + "/analytics/sendRawData",
                    base + "/analytics/sendRawDataBatch",
                    base + "/analytics/getBirthdate");
        }

        /**
         * Becomes instance.sendFreelyEnabled, unless dimensions were already updated before build
         * finished.
         */
        private boolean autoStartUploading = true;
        private boolean staticEventsEnabled;
        private boolean debugMode = false;
        private boolean testEndPoint = false;
        private KoreTimeUnit graceInterval;
        /**
         * Collected before build and applied inline on PhoenixThread after initializeSdk, because
         * the instance must exist by then.
         */
        private KoreHashMap schemaOverrides;
        private HashMap initialDimensions;

        private void initializeOnPhoenixThread(Application application, String appId, String apiKey) {
            if (debugListener != null) Debugger.listener = debugListener;
            if (graceInterval != null) PhoenixCloud.graceInterval = graceInterval;

            // Time setup runs before initializeSdk so that it is in place before the instance and
            // its sessions are created.
            PhoenixTime.initialize(application);

            initializeSdk(application, appId, apiKey, debugMode, createEndPoints());

            if (staticEventsEnabled) {
                startInitialTasks();
            }

            // false applies each override directly, because this code already runs on
            // PhoenixThread.
            for (Object key : schemaOverrides.keySet()) {
                setSchemaOverride((Schema.Base) key, schemaOverrides.get(key), false);
            }

            // Any exception from adding the initial dimensions is swallowed, so the remaining
            // setup still runs.
            try {
                if (initialDimensions != null) addAllToDimension(initialDimensions);
            } catch (Exception e) {
            }
            if (dimensionsUpdated) {
                instance.sendFreelyEnabled = true;
            } else {
                instance.sendFreelyEnabled = autoStartUploading;
            }
            // Replays a focus gain that onFocusChanged saw before the instance existed. The flag
            // is cleared first so it replays only once.
            if (focusedWhileUninitialized && !PhoenixLifecycleObserver.isRegistered()) {
                focusedWhileUninitialized = false;
                instance.resumeSession();
            }
            // With the observer registered, the new listener receives the lifecycle states that
            // occurred before it was attached, via triggerPendingStates.
            if (PhoenixLifecycleObserver.isRegistered()) {
                PhoenixLifecycleObserver.setListener(new BuilderLifecycleListener(this));
                PhoenixLifecycleObserver.triggerPendingStates();
            }
        }

        private Debugger.DebugLogListener debugListener;

        /**
         * Build the PhoenixCloud SDK instance. After this call completes,
         * assuming every parameter is valid, it should be possible to log
         * events
         *
         * @param application Application instance
         * @param appID       Application ID
         * @param apiKey      API key
         */
        public void build(
                @NonNull Application application,
                @NonNull String appID,
                @NonNull String apiKey) {
            // Returns at once. getInstance stays null until PhoenixThread runs this task.
            PhoenixThread.execute(() -> initializeOnPhoenixThread(application, appID, apiKey));
        }

        public Builder initialCustomDimensions(HashMap<String, Object> dimensionValues) {
            this.initialDimensions = dimensionValues;
            return this;
        }

        public Builder overrideSchemaValue(Schema.Base overrideVal, Object v) {
            this.schemaOverrides.put(overrideVal, v);
            return this;
        }

        public Builder setAutoStartRuntimeUploading(boolean val) {
            this.autoStartUploading = val;
            return this;
        }

        public Builder setDebugListener(Debugger.DebugLogListener dbgL) {
            this.debugListener = dbgL;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setErrorListener(PhoenixErrorListener listener) {
            PhoenixErrorChecker.setListener(listener);
            return this;
        }

        public Builder setMultitaskGraceInterval(KoreTimeUnit graceInterval) {
            this.graceInterval = graceInterval;
            return this;
        }

        public Builder setTestEndPoint(boolean val) {
            testEndPoint = val;
            return this;
        }

        public Builder setupStaticEvents(boolean setup) {
            staticEventsEnabled = setup;
            return this;
        }

        private Builder() {
            // PhoenixThread is initialized here so that build and the SDK's other calls can post
            // to it.
            PhoenixThread.initialize();
            this.schemaOverrides = new KoreHashMap();
        }
    }
}
