/*
 * Calendar arithmetic: leap-year and month-length rules, weekday lookups through
 * java.util.Calendar, and a Chinese weekday label for a yyyy-MM-dd string. The instance methods
 * also store each result in a field before returning it.
 */
package com.obnovan.mouse.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarBean {
	private int daysOfMonth = 0; // 某月的天数
	private int dayOfWeek = 0; // 具体某一天是星期几
	private int eachDayOfWeek = 0;

	// 判断是否为闰年
	public static boolean isLeapYear(int year) {
		// A year divisible by 100 is leap only if it is also divisible by 400; any other year is
		// leap when divisible by 4.
		if (year % 100 == 0 && year % 400 == 0) {
			return true;
		} else if (year % 100 != 0 && year % 4 == 0) {
			return true;
		}
		return false;
	}

	// 返回当月的天数
	public int getDaysOfMonth(boolean isLeapyear, int month) {

		// Months are 1-based; a value outside 1 to 12 matches no case and returns whatever the
		// previous call left in the field, 0 on a new instance.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			daysOfMonth = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			daysOfMonth = 30;
			break;
		case 2:
			if (isLeapyear) {
				daysOfMonth = 29;
			} else {
				daysOfMonth = 28;
			}
		}
		return daysOfMonth;
	}

	// 返回具体每月的第一天是星期几
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// Calendar months are 0-based, hence month - 1; subtracting 1 from DAY_OF_WEEK maps Sunday
		// to 0 and Saturday to 6.
		cal.set(year, month - 1, 1);
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		return dayOfWeek;
	}

	// 返回每月中各天是星期几
	public int getWeekDayOfLastMonth(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		eachDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		return eachDayOfWeek;
	}

	public static String getWeek(String sdate) {
		String weekString = "星期";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(df.parse(sdate));
			// 1=星期日 7=星期六，其他类推
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				weekString += "天";
				break;
			case Calendar.MONDAY:
				weekString += "一";
				break;
			case Calendar.TUESDAY:
				weekString += "二";
				break;
			case Calendar.WEDNESDAY:
				weekString += "三";
				break;
			case Calendar.THURSDAY:
				weekString += "四";
				break;
			case Calendar.FRIDAY:
				weekString += "五";
				break;
			case Calendar.SATURDAY:
				weekString += "六";
				break;
			}
		} catch (ParseException e) {
			// On a parse failure the bare prefix is returned without any weekday character.
			e.printStackTrace();
		}
		return weekString;
	}


}
