/*
 * Converts between date strings, Date objects and millisecond timestamps, formats timestamps for
 * display, and compares them by calendar day in the default time zone. The three display
 * formatters are static fields created lazily and guarded by the class lock that the synchronized
 * format methods take. The parsing methods instead build a new SimpleDateFormat on each call. The
 * day helpers use plain millisecond arithmetic with ONE_DAY.
 */
package com.ixvotec.base.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {
	public static final long UNIT_SECOND = 1000;
	public static final long UNIT_MINUTE = UNIT_SECOND * 60;
	public static final long UNIT_HOUR = UNIT_MINUTE * 60;
	public static final long UNIT_DAY = UNIT_HOUR * 24;
	/**
	 * Equal to UNIT_DAY: 24 hours of 3,600,000 ms each.
	 */
	public static final long ONE_DAY = 86400000;

	public static SimpleDateFormat sDATE_FMT_Today;
	public static SimpleDateFormat sDATE_FMT_This_Year;
	public static SimpleDateFormat sDATE_FMT_Normal;

	public static Date stringToDate(String str, String fmt)
			throws ParseException {
		// A new formatter on each call keeps parsing free of shared state. A string that cannot be
		// parsed throws ParseException to the caller.
		SimpleDateFormat formatter = new SimpleDateFormat(fmt);
		Date date = null;
		date = formatter.parse(str);
		return date;
	}

	public static long stringToLong(String str, String fmt)
			throws ParseException {
		Date date = stringToDate(str, fmt);
		if (date == null) {
			return 0;
		} else {
			return dateToLong(date);
		}
	}

	public static Date ConverToDate(String strDate) throws Exception {
		// Fixed year-month-day pattern with dashes; a string that does not match throws.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		return df.parse(strDate);
	}

	public static long dateToLong(Date date) {
		return date.getTime();
	}

	/**
	 * 将long型转换成fmt类型的date
	 */
	public synchronized static String getDateFormatNormal(long daySecond,
			final String fmt) {

		// SimpleDateFormat is not thread-safe, hence synchronized. The formatter is reused while
		// fmt stays the same and rebuilt when a different fmt is passed.
		if (sDATE_FMT_Normal == null || !sDATE_FMT_Normal.toPattern().equals(fmt)) {
			sDATE_FMT_Normal = new SimpleDateFormat(fmt);
		}
		// format(Object) treats the long as milliseconds since the epoch.
		return sDATE_FMT_Normal.format(daySecond);
	}

	/**
	 * 将long型转换成 月/日 类型的date
	 */
	public synchronized static String getDateFormatThisYear(long daySecond) {

		if (sDATE_FMT_This_Year == null) {
			// Created once and reused, since the pattern never changes: two-digit month, a slash,
			// then a two-digit day.
			sDATE_FMT_This_Year = new SimpleDateFormat("MM/dd");
		}
		return sDATE_FMT_This_Year.format(daySecond);
	}

	/**
	 * 将long型转换成 "上下午 小时：分钟" 类型的date
	 */
	public synchronized static String getDateFormatToday(long daySecond) {
	
		if (sDATE_FMT_Today == null) {
			// hh is the 12-hour clock, so the AM/PM prefix added below is what tells morning from
			// afternoon, e.g. 14:07 gives "PM 02:07".
			sDATE_FMT_Today = new SimpleDateFormat("hh:mm");
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(daySecond);
		String amPm = "AM ";
		// Calendar.AM_PM is 0 for AM and 1 for PM.
		if (c.get(Calendar.AM_PM) != 0) {
			amPm = "PM ";
		}
		return amPm + sDATE_FMT_Today.format(daySecond);
	}

	public static boolean isToday(long timeInMils) {
		Calendar cNow = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMils);
		// Matches the calendar day in the default time zone, not a 24-hour window, so 23:59
		// yesterday is false even one minute later.
		return (c.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)
				&& c.get(Calendar.MONTH) == cNow.get(Calendar.MONTH) && c
				.get(Calendar.DAY_OF_MONTH) == cNow
				.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 判断是否是今年
	 * 
	 * @param timeInMils
	 * @return
	 */
	public static boolean isThisYear(long timeInMils) {
		Calendar cNow = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMils);
		return c.get(Calendar.YEAR) == cNow.get(Calendar.YEAR);
	}

	/**
	 * 获取当前时间距离2014/1/1 0点（东八区）之间的天数
	 */
	public static int getDaysFromThisYear() {
		long timeInMils = System.currentTimeMillis();
		long fromTime = 1388505600000L;
		long diff = timeInMils - fromTime;
		// Integer division truncates toward zero: 36 hours after fromTime gives 1, and a time
		// before fromTime gives zero or a negative count.
		int days = (int) (diff / (24 * 3600 * 1000));
		return days;
	}

	public static long getDayDiff(long newTime, long oldTime) {
		// abs makes the argument order irrelevant, and the division drops partial days, e.g. 47
		// hours apart gives 1.
		long dateDiff = Math.abs(newTime - oldTime);

		long diffDayInt = dateDiff / ONE_DAY;
		return diffDayInt;
	}

	public static Date getTodayZeroPoint() {

		Calendar aCalendar = new GregorianCalendar();
		// The three-field constructor leaves hour, minute, second and millisecond at zero, giving
		// local midnight at the start of today.
		Date thisDate = new GregorianCalendar(aCalendar.get(Calendar.YEAR),
				aCalendar.get(Calendar.MONTH),
				aCalendar.get(Calendar.DAY_OF_MONTH)).getTime();

		return thisDate;
	}

	public static Date getYesterdayZeroPoint(Date date) {
		GregorianCalendar aCalendar = new GregorianCalendar();
		aCalendar.setTime(date);
		// todayDate is the same object as aCalendar, not a copy.
		Calendar todayDate = aCalendar;
		// 如果当前time是0点就直接-1天
		if (todayDate.get(Calendar.HOUR_OF_DAY) == 0
				&& todayDate.get(Calendar.MINUTE) == 0
				&& todayDate.get(Calendar.SECOND) == 0) {
			return new Date(aCalendar.getTimeInMillis() - aCalendar.get(Calendar.MILLISECOND) - ONE_DAY);
		}

		// Milliseconds are removed too. For example, 10:30:15.250 gives 00:00:00.000 of the previous day.
		Date yesterdayDate = new Date(aCalendar.getTimeInMillis()
				- aCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
				- aCalendar.get(Calendar.MINUTE) * 60 * 1000
				- aCalendar.get(Calendar.SECOND) * 1000
				- aCalendar.get(Calendar.MILLISECOND) - ONE_DAY);
		return yesterdayDate;
	}

}
