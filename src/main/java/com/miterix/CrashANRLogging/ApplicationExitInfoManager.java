/*
 * Reports earlier process deaths once per launch and keeps running crash and ANR totals in
 * SharedPreferences. init creates the singleton and calls checkAppVersion. After an app version
 * change, checkAppVersion resets all totals; otherwise it loads them and, on Android R and later,
 * fetches the five newest exit records. processExitRecords keeps main-process records, and
 * processNewRecords keeps only those newer than the stored timestamp while updating counters and
 * timestamp. Each new record is then sent as an "App Death" event carrying the updated totals, and
 * the public statics expose the totals and an instability flag to other code.
 */
package com.miterix.CrashANRLogging;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.miterix.EventBuilder;
import com.miterix.PhoenixCloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manager for reporting application death (crash/ANR) events to Phoenix Cloud.
 * 
 * This class processes ApplicationExitInfo records on app launch and reports:
 * - App Death events with full exit information
 * - ANR data with stack traces
 */
public class ApplicationExitInfoManager {
    /**
     * True when at least one newly reported exit was a Java crash, native crash or ANR; cleared by
     * loadTotals and at the start of each processing pass.
     */
    public static boolean WasInstability;
    /**
     * Totals shared through these statics: loadTotals copies them from preferences,
     * saveCrashAndAnrTotals and the setters change them, and resetTotals zeroes them.
     */
    public static int TotalCrashCount, TotalUserPerceivedCrashCount;
    public static int TotalANRCount, TotalUserPerceivedANRCount;
    /**
     * Created lazily by getInstance and reused for the rest of the process.
     */
    private static ApplicationExitInfoManager instance;
    private Context context;
    private SharedPreferences prefs;

    private ApplicationExitInfoManager(Context context) {
        // Keeping the application context rather than the caller's context stops the singleton
        // from holding on to an Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("PhoenixApplicationExitInfo", Context.MODE_PRIVATE);
    }

    private long getLastProcessedTimestamp() {
        // The timestamp is stored as a string; a missing key defaults to "0" and an unparsable
        // value also gives 0, so every fetched record then counts as new.
        String timestampStr = prefs.getString("LastProcessedTimestamp", "0");
        try {
            return Long.parseLong(timestampStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Maps a reason code to the label stored in ExitRecord.reasonString; codes 14 to 16 are
     * matched as plain numbers and any unlisted code becomes UNDEFINED.
     */
    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "UNKNOWN";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            case 14:
                return "FREEZER";
            case 15:
                return "PACKAGE_STATE_CHANGE";
            case 16:
                return "PACKAGE_UPDATED";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Produces the instability_type attribute, splitting ANRs and both crash kinds by whether the
     * user would have noticed them; every other reason gives null.
     */
    private static String instabilityType(ExitRecord record) {
        switch (record.reason) {
            case ApplicationExitInfo.REASON_ANR:
                if (isUserPerceivedAnr(record)) {
                    return "user_perceived_anr";
                } else {
                    return "non_user_perceived_anr";
                }

            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                if (isUserPerceivedCrash(record)) {
                    return "user_perceived_crash";
                } else {
                    return "non_user_perceived_crash";
                }

            default:
                return null;
        }
    }

    /**
     * Each positive delta is added to its static total and persisted under the same key, so a zero
     * delta leaves both memory and storage untouched.
     */
    private void saveCrashAndAnrTotals(int crashes, int userCrashes, int anrs, int userAnrs) {
        if (crashes > 0) {
            TotalCrashCount += crashes;
            prefs.edit().putInt("TotalCrashCount", TotalCrashCount).apply();
        }
        if (userCrashes > 0) {
            TotalUserPerceivedCrashCount += userCrashes;
            prefs.edit().putInt("TotalUserPerceivedCrashCount", TotalUserPerceivedCrashCount).apply();
        }
        if (anrs > 0) {
            TotalANRCount += anrs;
            prefs.edit().putInt("TotalANRCount", TotalANRCount).apply();
        }
        if (userAnrs > 0) {
            TotalUserPerceivedANRCount += userAnrs;
            prefs.edit().putInt("TotalUserPerceivedANRCount", TotalUserPerceivedANRCount).apply();
        }
    }

    private void saveLastProcessedTimestamp(long timestamp) {
        prefs.edit().putString("LastProcessedTimestamp", String.valueOf(timestamp)).apply();
    }

    /**
     * Keeps records whose process name equals the package name or has no ':' in it, and drops null
     * names. It hands them to processNewRecords, sets WasInstability from the new ones and reports
     * each of them oldest first.
     */
    private void processExitRecords(List<ExitRecord> records) {
        if (records.isEmpty()) {
            return;
        }

        Log.d("AppExitInfoManager", "Found " + records.size() + " exit records on app launch");

        String currentProcess = context.getPackageName();
        List<ExitRecord> applicationExitInfos = new ArrayList<>();

        for (ExitRecord record : records) {
            String processName = record.processName;

            // Include records from the main process and skip secondary processes (names containing ':')
            if (processName != null && (processName.equals(currentProcess) || !processName.contains(":"))) {
                applicationExitInfos.add(record);
            }
        }

        // Reporting runs after processNewRecords has saved the totals, so each event's count
        // attributes already include this batch.
        if (!applicationExitInfos.isEmpty() && instance != null) {
            List<ExitRecord> newExitInfos = instance.processNewRecords(applicationExitInfos);

            // Recomputed from this batch only; exits handled on earlier launches never set it.
            WasInstability = false;
            for (final ExitRecord exitInfo : newExitInfos) {
                if (exitInfo.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || exitInfo.reason == ApplicationExitInfo.REASON_CRASH
                        || exitInfo.reason == ApplicationExitInfo.REASON_ANR) {
                    WasInstability = true;
                    break;
                }
            }

            for (final ExitRecord exitInfo : newExitInfos) {
                reportExitRecord(exitInfo);
            }
        }
    }

    /**
     * Walks the newest-first list until the first record at or before the stored timestamp, counts
     * crashes and ANRs in the new part, and persists the newest timestamp and the counter
     * increments. For example, with a stored 1000 and records at 3000, 2000 and 900, the walk
     * stops at 900, 3000 is saved and [2000, 3000] is returned.
     */
    private List<ExitRecord> processNewRecords(List<ExitRecord> applicationExitInfos) {
        long lastProcessed = getLastProcessedTimestamp();
        List<ExitRecord> newRecords = new ArrayList<>();
        long newLastProcessed = lastProcessed;

        int newCrashes = 0;
        int newUserPerceivedCrashes = 0;
        int newANRs = 0;
        int newUserPerceivedANRs = 0;

        for (ExitRecord record : applicationExitInfos) {
            // Breaking instead of skipping relies on the input being ordered newest first, as the
            // ActivityManager query returns it.
            if (record.timestamp <= lastProcessed) {
                break;
            }

            newRecords.add(record);

            // Java and native crashes share one counter; other reasons are still returned for
            // reporting but are counted nowhere.
            switch (record.reason) {
                case ApplicationExitInfo.REASON_CRASH:
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    newCrashes++;
                    if (isUserPerceivedCrash(record)) {
                        newUserPerceivedCrashes++;
                    }
                    break;

                case ApplicationExitInfo.REASON_ANR:
                    newANRs++;
                    if (isUserPerceivedAnr(record)) {
                        newUserPerceivedANRs++;
                    }
                    break;
            }

            // With newest-first input the largest timestamp is the first record's, but the maximum
            // is tracked regardless of order.
            if (record.timestamp > newLastProcessed) {
                newLastProcessed = record.timestamp;
            }
        }

        // Reversed so events are reported oldest first.
        Collections.reverse(newRecords);

        boolean hasNewInstabilityData = newCrashes > 0 || newANRs > 0
                || newUserPerceivedCrashes > 0 || newUserPerceivedANRs > 0;

        // Nothing is written when no record is new, and newLastProcessed starts at the stored
        // value, so this path only moves the stored timestamp forward.
        if (!newRecords.isEmpty()) {
            saveLastProcessedTimestamp(newLastProcessed);

            if (hasNewInstabilityData) {
                saveCrashAndAnrTotals(newCrashes, newUserPerceivedCrashes, newANRs, newUserPerceivedANRs);
            }

            Log.d("AppExitInfoManager", "Processed " + newRecords.size() + " new exit(s): "
                    + newCrashes + " crashes (" + newUserPerceivedCrashes + " user-perceived), "
                    + newANRs + " ANRs (" + newUserPerceivedANRs + " user-perceived). "
                    + "Total crashes: " + TotalCrashCount
                    + ", Total user_perceived_crashes: " + TotalUserPerceivedCrashCount
                    + ", Total ANRs: " + TotalANRCount
                    + ", Total user_perceived_ANRs: " + TotalUserPerceivedANRCount);
        }

        return newRecords;
    }

    /**
     * Get or create the singleton instance of ApplicationExitInfoManager
     */
    public static ApplicationExitInfoManager getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new ApplicationExitInfoManager(context);
        }
        return instance;
    }

    /**
     * Restores totals from preferences, defaulting missing keys to 0, and clears WasInstability
     * before the exit history is processed.
     */
    private void loadTotals() {
        WasInstability = false;
        TotalCrashCount = prefs.getInt("TotalCrashCount", 0);
        TotalUserPerceivedCrashCount = prefs.getInt("TotalUserPerceivedCrashCount", 0);
        TotalANRCount = prefs.getInt("TotalANRCount", 0);
        TotalUserPerceivedANRCount = prefs.getInt("TotalUserPerceivedANRCount", 0);
    }

    /**
     * An ANR counts as user-perceived only when its description mentions an input dispatch
     * timeout; an empty or null description gives false.
     */
    private static boolean isUserPerceivedAnr(ExitRecord exitInfo) {
        if (exitInfo.reason == ApplicationExitInfo.REASON_ANR) {
            String description = exitInfo.description;
            return description != null && !description.isEmpty() &&
                    exitInfo.description.contains("Input dispatching timed out");
        }
        return false;
    }

    /**
     * Initialize Application Exit Info tracking.
     */
    public static void init(Context context) {
        ApplicationExitInfoManager manager = getInstance(context);
        manager.checkAppVersion();
    }

    /**
     * A version differing from the stored one, including the empty stored value on first run,
     * clears totals and sets the timestamp to now, so exits from before this launch are never
     * reported. With the same version, totals are loaded and up to five recent exits are processed
     * on Android R and later.
     */
    private void checkAppVersion() {
        String lastVersion = prefs.getString("LastAppVersion", "");

        String currentVersion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (Exception e) {
            // A failed lookup yields an empty version, which differs from any stored non-empty
            // version and triggers a reset.
            currentVersion = "";
        }

        if (!currentVersion.equals(lastVersion)) {
            // resetTotals removes the timestamp key and the next line writes it again; both edits
            // apply to the same preferences in this order, so the current time is what remains.
            resetTotals();
            prefs.edit().putString("LastProcessedTimestamp", String.valueOf(System.currentTimeMillis())).apply();
        } else {
            loadTotals();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    List<ExitRecord> exitHistory =
                            ApplicationExitInfoApi30.getApplicationExitInfo(context, 5);
                    processExitRecords(exitHistory);
                } catch (Exception e) {
                }
            }
        }

        // Written after both branches, so the next launch of this version takes the
        // load-and-process path.
        prefs.edit().putString("LastAppVersion", currentVersion).apply();
    }

    /**
     * A crash is user-perceived only when the process had foreground importance at the time of the
     * exit.
     */
    private static boolean isUserPerceivedCrash(ExitRecord exitInfo) {
        if (exitInfo.reason == ApplicationExitInfo.REASON_CRASH ||
                exitInfo.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            return exitInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    /**
     * Zeroes the statics and removes the stored counters together with the timestamp in one edit;
     * WasInstability is left unchanged.
     */
    private void resetTotals() {
        TotalCrashCount = 0;
        TotalUserPerceivedCrashCount = 0;
        TotalANRCount = 0;
        TotalUserPerceivedANRCount = 0;
        prefs.edit()
                .remove("TotalCrashCount")
                .remove("TotalUserPerceivedCrashCount")
                .remove("TotalANRCount")
                .remove("TotalUserPerceivedANRCount")
                .remove("LastProcessedTimestamp")
                .apply();
    }

    // =========================================================================
    // Cloud Reporting
    // =========================================================================

    private void reportExitRecord(ExitRecord exitInfo) {

        // Null for exits other than crashes and ANRs, and passed to the event as is.
        String instabilityType = instabilityType(exitInfo);

        EventBuilder builder = PhoenixCloud.buildEvent("App Death")
                .setAttribute("reason", exitInfo.reason)
                .setAttribute("reason_string", exitInfo.reasonString)
                .setAttribute("description", exitInfo.description)
                .setAttribute("timestamp", exitInfo.timestamp)
                .setAttribute("process_name", exitInfo.processName)
                .setAttribute("pid", exitInfo.pid)
                .setAttribute("importance", exitInfo.importance)
                .setAttribute("pss", exitInfo.pss)
                .setAttribute("rss", exitInfo.rss)
                .setAttribute("instability_type", instabilityType)
                .setAttribute("total_crash_count", TotalCrashCount)
                .setAttribute("user_perceived_crash_count", TotalUserPerceivedCrashCount)
                .setAttribute("total_anr_count", TotalANRCount)
                .setAttribute("user_perceived_anr_count", TotalUserPerceivedANRCount);

        // ExitRecord stores empty strings for exits without ANR data, so these two attributes
        // appear only on ANR reports that produced text.
        if (exitInfo.anrName != null && !exitInfo.anrName.isEmpty()) {
            builder.setAttribute("anr_name", exitInfo.anrName);
        }

        if (exitInfo.anrStackTrace != null && !exitInfo.anrStackTrace.isEmpty()) {
            builder.setAttribute("anr_stack_trace", exitInfo.anrStackTrace);
        }

        builder.logNow();
    }

    /**
     * Each setter overwrites the shared total and persists it at once; the next processing pass
     * adds its increments on top of the new value.
     */
    public void setTotalANRCount(int totalANRCount) {
        TotalANRCount = totalANRCount;
        prefs.edit().putInt("TotalANRCount", TotalANRCount).apply();
    }

    public void setTotalCrashCount(int totalCrashCount) {
        TotalCrashCount = totalCrashCount;
        prefs.edit().putInt("TotalCrashCount", TotalCrashCount).apply();
    }

    public void setTotalUserPerceivedANRCount(int totalUserPerceivedANRCount) {
        TotalUserPerceivedANRCount = totalUserPerceivedANRCount;
        prefs.edit().putInt("TotalUserPerceivedANRCount", TotalUserPerceivedANRCount).apply();
    }

    public void setTotalUserPerceivedCrashCount(int totalUserPerceivedCrashCount) {
        TotalUserPerceivedCrashCount = totalUserPerceivedCrashCount;
        prefs.edit().putInt("TotalUserPerceivedCrashCount", TotalUserPerceivedCrashCount).apply();
    }
}
