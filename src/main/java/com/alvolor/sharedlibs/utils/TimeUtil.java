/*
 * Static time helpers: a start mark taken by init() from the monotonic
 * SystemClock.elapsedRealtime() clock, unit conversions, Calendar date checks in the device's
 * default time zone, and epoch-second arithmetic for a daily reset hour. The elapsed-time methods
 * share the private startTime field and need init() to have run first. The reset-hour methods work
 * on raw epoch seconds, so their day boundaries fall at UTC midnight rather than local midnight.
 * The remaining methods keep no state.
 */
package com.alvolor.sharedlibs.utils;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TimeUtil {
    /**
     * Value held by startTime until init() runs.
     */
    public static final long UNSET_START_TIME = -1;

    /**
     * Returns time from the last INIT execution. Result time unit in seconds (long)
     *
     */
    public static final long elapsedTime() {
        // Integer division truncates, so 1999 ms reads as 1 second.
        return TimeUtil.elapsedTimeInMillis() / 1000;
    }

    public static final long elapsedTimeInMillis() {
        // Before init() startTime is -1, so the result is the time since boot plus one millisecond
        // rather than the time since a start mark.
        return SystemClock.elapsedRealtime() - TimeUtil.startTime;
    }

    public static void init() {
        // Calling again moves the start mark, and later elapsed values count from the newest call.
        TimeUtil.startTime = SystemClock.elapsedRealtime();
    }

    public static long getDaysBetweenTime(long millisStart, long millisEnd){
        // TimeUnit.convert truncates toward zero: a span of 47 hours gives 1 day, and an end
        // before the start gives a negative count.
        return TimeUnit.DAYS.convert(millisEnd - millisStart, TimeUnit.MILLISECONDS);
    }

    public static long getMinutesBetweenTime(long millisStart, long millisEnd){
        return TimeUnit.MINUTES.convert(millisEnd - millisStart, TimeUnit.MILLISECONDS);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);
        // Both day-of-year and year must match, so January 1 of two different years is not the
        // same day; both dates are read in the default time zone.
        boolean sameDay =
            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);

        return sameDay;
    }

    private static long startTime = UNSET_START_TIME;

    public static long daysBetweenDate (Date startingDate, Date endingDate){
        long diff = endingDate.getTime() - startingDate.getTime();
        // Same truncation as getDaysBetweenTime; a null date throws NullPointerException.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @NonNull
    public static Date removeHourMinuteSecondMilliFromDate(@NonNull Date date) {
        // Builds a new Date at local midnight of the given date and leaves the input unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE     , 0);
        calendar.set(Calendar.SECOND     , 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    @NonNull
    public static Date dateOnlyFromDate(@NonNull Date date) {
        return removeHourMinuteSecondMilliFromDate(date);
    }
    
    public static long hoursToSeconds(int hours) {
        return hours * 60 * 60;
    }

    public static long hoursToMinutes(int hours) {
        return hours * 60;
    }

    public static long minutesToSeconds(long minutes) {
        return minutes * 60;
    }

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static long hoursToMillis(int hours) {
        // Chains the conversions: 2 hours becomes 120 minutes, then 7200 seconds, then 7,200,000
        // ms.
        return TimeUtil.secondsToMillis(TimeUtil.minutesToSeconds(TimeUtil.hoursToMinutes(hours)));
    }

    public static boolean isDateWithinTwoDates(
        @NonNull Date startDate,
        @NonNull Date endDate,
        @NonNull Date dateToCheck
    ) {
        // Both ends are inclusive, so a date equal to startDate or endDate counts as within.
        boolean dateIsNotBefore = !dateToCheck.before(startDate);
        boolean dateIsNotAfter = !dateToCheck.after(endDate);

        return dateIsNotBefore && dateIsNotAfter;
    }

    public static String getTimeString(long millis) {
        // Each field subtracts the larger units already shown, e.g. 3,723,000 ms gives "01:02:03".
        // Hours do not wrap, so 90,000,000 ms gives "25:00:00".
        return String.format(
                Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     *
     * @param epochTimeInSeconds epoch time in seconds
     * @param currentTimeInSeconds current epoch time in seconds
     * @param hourOfTheDay hour of the day at which a day resets
     * @param daysDifference difference between the epochTimeInSeconds, can be negative
     * @return true if the time difference has passed the daysDifference param
     */
    public static boolean isDaysPastWithResetHour(
        long epochTimeInSeconds,
        long currentTimeInSeconds,
        long hourOfTheDay,
        int daysDifference
    ) {
        final long secondsInADay = 86400;
        long currentTimeAtTargetHour;
        long currentTimeAtTargetHourInSeconds;
        // For non-negative input this is the number of seconds since UTC midnight.
        long secondsOfDay = epochTimeInSeconds % secondsInADay;
        long hourInSeconds = hourOfTheDay * 60 * 60;

        // Anchors to the latest reset at or before epochTimeInSeconds: the same day if the hour
        // has been reached, otherwise the previous day. With epoch 100000 and hour 6, secondsOfDay
        // 13600 is below 21600, so 13600 + 64800 = 78400 is subtracted, giving the anchor 21600.
        if (secondsOfDay >= hourInSeconds) {
            currentTimeAtTargetHour = epochTimeInSeconds - (secondsOfDay - hourInSeconds);
        } else {
            currentTimeAtTargetHourInSeconds = secondsOfDay + (secondsInADay - hourInSeconds);
            currentTimeAtTargetHour = epochTimeInSeconds - currentTimeAtTargetHourInSeconds;
        }

        // Continuing the example, daysDifference 1 moves the target to 108000, so the result is
        // true once currentTimeInSeconds reaches 108000. A negative daysDifference moves the
        // target earlier.
        long targetDateAtTargetHour =  currentTimeAtTargetHour + (daysDifference * secondsInADay);

        return currentTimeInSeconds >= targetDateAtTargetHour;
    }

    public static long getNextResetTimestamp(long epochTimeInSeconds, long hourOfTheDay) {
        final long secondsInADay = 86400;
        long currentTimeAtTargetHour;
        long currentTimeAtTargetHourInSeconds;
        long secondsOfDay = epochTimeInSeconds % secondsInADay;
        long hourInSeconds = hourOfTheDay * 60 * 60;

        // Same anchoring as in isDaysPastWithResetHour.
        if (secondsOfDay >= hourInSeconds) {
            currentTimeAtTargetHour = epochTimeInSeconds - (secondsOfDay - hourInSeconds);
        } else {
            currentTimeAtTargetHourInSeconds = secondsOfDay + (secondsInADay - hourInSeconds);
            currentTimeAtTargetHour = (epochTimeInSeconds - currentTimeAtTargetHourInSeconds);
        }

        // One day after the anchor, so epoch 100000 with hour 6 gives 108000. An input exactly on
        // the reset hour gets a next reset a full day later.
        long nextResetTime = (currentTimeAtTargetHour + secondsInADay);

        Log.e("NextReset", new Date(nextResetTime * 1000) + "'");

        return nextResetTime;
    }

    public static boolean isTimeBeforeHour(Date time, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // The hour is read on a 0–23 scale in the default time zone. This method and
        // isTimeEqualOrGreaterThanHour give opposite answers for the same inputs.
        return (cal.get(Calendar.HOUR_OF_DAY) < hour);
    }

    public static boolean isTimeEqualOrGreaterThanHour(Date time, int hour) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        return (cal.get(Calendar.HOUR_OF_DAY) >= hour);
    }


    public static Date getTimeAfterMinutes(@NonNull Date time, int minutes) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(time);
        // Calendar.add carries across day, month and year boundaries, so adding 90 minutes to
        // 23:00 lands at 00:30 on the next day.
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static Date getTimeAfterHours(@NonNull Date time, int hours) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(time);
        cal.add(Calendar.HOUR, hours);
        return cal.getTime();
    }
}
