/*
 * Date helpers built on Calendar and SimpleDateFormat in the default time zone: age from a
 * birthday, a date some days from today, checks for today, yesterday, the same day and the same
 * year, text pieces cut from formatted strings, parsing with a given pattern, and relative labels
 * for timestamps in seconds. The formatting methods make a new SimpleDateFormat on each call,
 * except that isYesterday parses with the per-thread instance from getDateFormat.
 */
package com.obnovan.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期转换工具。
 * 
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

	/**
	 * 标准日期格式
	 */
	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressWarnings("unused")
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * 根据生日，计算年龄
	 * 
	 * @param birthDay
	 * @return
	 * @throws IllegalArgumentException 出生日期晚于当前时间
	 */
	public static int getAge(Date birthDay) {
		// Age counts calendar fields, not elapsed time: it is the difference in years, minus one
		// if this year's birthday month and day are not reached yet. For example, born on day 11
		// of month 3 and checked on day 10 of month 3, 24 years later, gives 24 - 1 = 23.
		Calendar cal = Calendar.getInstance();
		if (cal.getTime().before(birthDay)) { // 出生日期晚于当前时间，无法计算
			throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
		}
		int yearNow = cal.get(Calendar.YEAR); // 当前年份
		int monthNow = cal.get(Calendar.MONTH) + 1; // 当前月份
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); // 当前日期
		cal.setTime(birthDay);
		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
		int age = yearNow - yearBirth; // 计算整岁数
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--;// 当前日期在生日之前，年龄减一
				}
			} else {
				age--;// 当前月份在生日之前，年龄减一
			}
		}
		return age;
	}

	/**
	 * 今天之后若干天的日期
	 * @param intervalDays
	 * @return
	 */
	public static String getDateAfterDays(int intervalDays){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date mydate = new Date();
        Calendar time = Calendar.getInstance();
        time.setTime(mydate);
        int Year = time.get(Calendar.YEAR);
        int Mouth = time.get(Calendar.MONTH);
        int Day = time.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so the day rolls over. Day 30 plus 5 in a 31-day month
        // becomes day 4 of the next month, and a negative interval goes back.
        time.set(Year, Mouth, Day + intervalDays);
        Date date = null;
        try{
        	date = simpleDateFormat.parse(simpleDateFormat.format(time.getTime()));
        }catch(ParseException e){
            e.printStackTrace();
        }
        return simpleDateFormat.format(date);
    }

	private static ThreadLocal<SimpleDateFormat> localDateFormat = new ThreadLocal<SimpleDateFormat>();
	
	/**
	 * 格式化整数类型的日期
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String formatCompactTimestamp(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// dateStr must be a decimal millisecond count, or Long.valueOf throws
		// NumberFormatException. The output is local time with no separators.
		long time = Long.valueOf(dateStr);
		return sdf.format(new Date(time));
	}
	
	/**
	 * 判断是否是昨天
	 * 
	 * @param dateStr
	 * @return
	 * @throws ParseException
	 */
	public static boolean isYesterday(String dateStr) throws ParseException {
		Calendar today = Calendar.getInstance();
		today.setTime(new Date(System.currentTimeMillis()));
		Calendar setedDay = Calendar.getInstance();
		// dateStr must start with a yyyy-MM-dd date, or parse throws ParseException.
		setedDay.setTime(getDateFormat().parse(dateStr));
		// The day after the parsed date must be today, so December 31 counts on January 1.
		setedDay.add(Calendar.DATE, 1);
		int todayYear = today.get(Calendar.YEAR);
		int setedDayYear = setedDay.get(Calendar.YEAR);
		// Day-of-year numbers repeat every year, so the years must match before they are compared.
		if (todayYear != setedDayYear) {
			return false;
		}

		int day = today.get(Calendar.DAY_OF_YEAR);
		int setedDayOfYear = setedDay.get(Calendar.DAY_OF_YEAR);

		// An offset of 0 means the parsed date is exactly one day before today.
		int offset = setedDayOfYear - day;
		return offset == 0;
	}
	
	public static boolean isToday(long date){
		// Two times match when their local yyyy-MM-dd strings are equal.
		String today = formatDate(System.currentTimeMillis());
		String day = formatDate(date);
		return day.equals(today);
	}
	
	public static SimpleDateFormat getDateFormat() {
		// SimpleDateFormat is not thread-safe, so each thread lazily creates its own instance.
		if (null == localDateFormat.get()) {
			localDateFormat.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
		}
		return localDateFormat.get();
	}

	public static String formatDateTime(long date) {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
	}
	
	public static String formatDate(long date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String formatChineseDate(long date) {
		String strDate = formatDate(date);
		// Splitting yyyy-MM-dd gives year, month and day with their leading zeros kept, so month 2
		// stays 02.
		String[] str = strDate.split("-");
		strDate = str[0] + "年" + str[1] + "月" + str[2] + "日";
		return strDate;
	}

	public static String formatTimeOfDay(long date) {
		String strTime = formatDateTime(date);
		// Splitting on '-' gives six parts, and parts 3 to 5 are the hour, minute and second.
		String[] str = strTime.split("-");
		strTime = str[3] + ":" + str[4] + ":" + str[5];
		return strTime;
	}

	public static String formatChineseMonthDay(long date) {
		String strDate = formatDate(date);
		String[] str = strDate.split("-");
		strDate = str[1] + "月" + str[2] + "日";
		return strDate;
	}

	public static String formatChineseYear(long date) {
		String strDate = formatDate(date);
		String[] str = strDate.split("-");
		strDate = str[0] + "年";
		return strDate;
	}

	public static boolean isSameYear(long date1) {
		String strDate1 = formatChineseYear(date1);
		String strDate2 = formatChineseYear(System.currentTimeMillis());
		return strDate1.equals(strDate2);
	}

	/**
	 * 解析String成Date类型，并返回
	 * 
	 * @param sDate
	 * @param sFormat
	 * @return
	 */
	public static Date parseDate(String sDate, String sFormat) {
		DateFormat df = new SimpleDateFormat(sFormat);
		// Returns null when sDate does not fit sFormat; the exception is only printed.
		Date date = null;
		try {
			date = df.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static String formatRelativeTime(long time) {
		// time and now are both in seconds, and only the date branch multiplies by 1000 for
		// formatDate. Over 172800 s gives the date, over 86400 s yesterday, over 3600 s whole
		// hours, over 60 s whole minutes, else just now. For example, a diff of 7300 gives 2
		// hours. Future times give a negative diff and just now.
		final long now = System.currentTimeMillis() / 1000;
		long diff = now - time;
		if (diff > 172800) {
			return formatDate(time * 1000);
		} else if (diff > 86400) {
			return "昨天";
		} else if (diff > 3600) {
			return diff / 3600 + "小时前"; 
		} else if (diff > 60) {
			return diff / 60 + "分钟前";
		} else {
			return "刚刚";
		}
	}

	/**
	 * 判断两个时间在同一天
	 */
	public static boolean isSameDay(long currentTime, long beforeTime) {
		// Times 24 hours or more apart are never the same day; within that window, the local day
		// indexes decide.
		long offset = 1000 * 60 * 60 * 24;
		long offSetTime = currentTime - beforeTime;
		if (offSetTime < offset && offSetTime > -offset) {
			return getDayIndex(currentTime) == getDayIndex(beforeTime);
		}
		return false;
	}

	/**
	 * 绝对天数，用来判断两个日期是不是同一天
	 * 
	 * @param timestamp
	 *            毫秒时间戳
	 */
	private static long getDayIndex(long timestamp) {
		TimeZone tz = TimeZone.getDefault();
		// Adding the zone offset at that instant turns UTC milliseconds into local clock
		// milliseconds, so dividing by one day counts local days. With an offset of 8 hours, 20:00
		// UTC already falls in the next local day.
		long utcTime = timestamp + tz.getOffset(timestamp);
		return utcTime / (24 * 60 * 60 * 1000);
	}
}
