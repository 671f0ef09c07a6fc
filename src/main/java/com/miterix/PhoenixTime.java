/*
 * Gives the current wall-clock time, compares timestamps by day, and stores a birthDay value in
 * private shared preferences; initialize must run before either birthDay method.
 */
package com.miterix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PhoenixTime {

    private static SharedPreferences preferences;

    /**
     * Returns 0 when no value has been stored.
     */
    public static Long getBirthDay() { return preferences.getLong("birthDay", 0L); }

    public static long getLocalTime() {
        return new Date().getTime();
    }

    public static long getTimeNow() {
        return getLocalTime();
    }

    public static void initialize(Context context) {
        preferences = context.getSharedPreferences("PhoenixTime", Context.MODE_PRIVATE);
    }

    public static boolean isSameDay(long msA, long msB) {
        // Compares whole days since the epoch in UTC: 86399999 gives day 0 and 86400000 gives day
        // 1, so those two are different days.
        return msA/(1000*60*60*24) == msB/(1000*60*60*24);
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously.
     */
    public static void setBirthDay(long birthDay) { preferences.edit().putLong("birthDay", birthDay).apply();}

}
