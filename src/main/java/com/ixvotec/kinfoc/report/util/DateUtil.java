/*
 * Tells whether two instants fall on the same calendar day in the default time zone, comparing
 * year, month and day of month; the millisecond overload wraps both values in Date and delegates.
 */
package com.ixvotec.kinfoc.report.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 判断两个时间是否为同一天
     */
    public static boolean isSameDay(long l1, long l2) {
        Date d1 = new Date(l1);
        Date d2 = new Date(l2);
        return isSameDay(d1, d2);
    }

    public static boolean isSameDay(Date d1,Date d2){
        boolean result = false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // All three fields must match: the same day number in a different month or year gives
        // false.
        boolean year = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
        boolean month = c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
        boolean day = c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
        if (year && month && day){
            result = true;
        }
        return result;
    }
}
