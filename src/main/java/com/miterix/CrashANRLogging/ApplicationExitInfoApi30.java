/*
 * Reads this package's recent process exit history from ActivityManager on Android R and later and
 * turns each entry into an ExitRecord. Only ANR exits have their trace stream parsed through
 * StackTraceProcessor; other reasons carry no ANR data. ApplicationExitInfoManager calls the
 * single static method and catches any exception it throws.
 */
package com.miterix.CrashANRLogging;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.R)
final class ApplicationExitInfoApi30
{
    private static final String TAG = "AppExitInfoManager";

    private ApplicationExitInfoApi30() {}

    static List<ExitRecord> getApplicationExitInfo(Context context, int lookback)
    {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Throws rather than returning an empty list; the caller's catch then skips history
        // processing for this launch.
        if (am == null) {
            throw new IllegalStateException("ActivityManager is unavailable");
        }

        // A pid of 0 asks for exits of every process of the package, and lookback caps how many
        // entries come back, newest first.
        final List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, lookback);

        final List<ExitRecord> records = new ArrayList<>(exits.size());

        for (ApplicationExitInfo info : exits)
        {
            StackTraceProcessor.ANRData anrData = null;

            if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                // A trace that cannot be read or parsed still yields ANR data, so the record is
                // reported with a placeholder name instead of being dropped.
                try {
                    anrData = StackTraceProcessor.parseAndSanitizeStream(info.getTraceInputStream());
                } catch (Exception e) {
                    anrData = new StackTraceProcessor.ANRData("Unknown ANR", "");
                }
            }

            records.add(new ExitRecord(
                    info.getReason(),
                    info.getTimestamp(),
                    info.getPid(),
                    info.getProcessName(),
                    info.getDescription(),
                    info.getImportance(),
                    info.getPss(),
                    info.getRss(),
                    anrData
            ));
        }

        Log.d(TAG, "Retrieved " + records.size() + " exit info records");

        return records;
    }
}
