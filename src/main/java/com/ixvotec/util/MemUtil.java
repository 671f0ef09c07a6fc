/*
 * Reads memory figures from three sources: system-wide available memory from the activity manager,
 * formatted for display; the first line of /proc/meminfo, returned as read; and this process's
 * total PSS.
 */
package com.ixvotec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemUtil {
	public static void log(String logstr, Context context) {
    }

    public static String getAvailMemory(Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // formatFileSize turns the byte count into a localized, human-readable size.
        return Formatter.formatFileSize(context, mi.availMem);
    }

    /**
     * Returns the first line unparsed, such as "MemTotal: ... kB", and logs each
     * whitespace-separated token with that line as the tag. An I/O failure returns "unknow".
     */
    public static String getTotalMemory(Context context) {
        String str1 = "/proc/meminfo";
        String str2;
        String[] arrayOfString;

        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            try {
                str2 = localBufferedReader.readLine();// meminfo第一行是总内存，所以只读一行

                arrayOfString = str2.split("\\s+");

                for (String str : arrayOfString) {
                    Log.i(str2, str + "/t");
                }

            } finally {
                localBufferedReader.close();
            }
        } catch (IOException e) {
            return "unknow";
        }

        return str2;
    }

    /**
     * Returns this process's total PSS in kilobytes as reported by Debug.MemoryInfo. It returns 0
     * when the activity manager or the memory info is unavailable.
     */
    public static int getTotalPssUsed(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0;
        }

        Debug.MemoryInfo[] debugMemInfoArr = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        if (debugMemInfoArr == null || debugMemInfoArr.length < 1) {
            return 0;
        }

        int totalPss = debugMemInfoArr[0].getTotalPss();
        return totalPss;
    }
}
