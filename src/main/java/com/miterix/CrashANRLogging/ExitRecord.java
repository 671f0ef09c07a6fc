/*
 * Immutable record of one process exit, built from ApplicationExitInfo fields plus parsed ANR
 * text, that ApplicationExitInfoManager filters, counts and reports.
 */
package com.miterix.CrashANRLogging;

final class ExitRecord {
    final int reason;
    final String reasonString;
    final long timestamp;
    final int pid;
    final String processName;
    final String description;
    final int importance;
    final long pss;
    final long rss;
    final String anrName;
    final String anrStackTrace;

    ExitRecord(int reason, long timestamp, int pid, String processName,
               String description, int importance, long pss, long rss,
               StackTraceProcessor.ANRData anrData) {
        this.reason = reason;
        // The label is derived once here from the numeric reason.
        this.reasonString = ApplicationExitInfoManager.reasonName(reason);
        this.timestamp = timestamp;
        this.pid = pid;
        this.processName = processName;
        // A null description becomes empty, and missing ANR data gives an empty name and trace, so
        // readers can test these fields with isEmpty.
        this.description = description != null ? description : "";
        this.importance = importance;
        this.pss = pss;
        this.rss = rss;
        this.anrName = anrData != null ? anrData.name : "";
        this.anrStackTrace = anrData != null ? anrData.stackTrace : "";
    }
}
