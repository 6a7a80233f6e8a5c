/*
 * Parses the month and day from a hyphenated date and looks up the sign in two parallel tables.
 * The year part is never parsed, so any text there passes.
 */
package com.obnovan.utils;

/**
 * The zodiac sign of a birthday written as year-month-day, e.g. "1990-4-1" gives 白羊座.
 */
public class ConstellationUtils {

    /**
     * Thirteen names with 摩羯座 at both ends, so December days from the 22nd on map to index 12.
     */
    private static final String[] NAMES = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /** First day of the next sign in each month, January first. */
    private static final int[] EDGES = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /** An empty string when date is not a year-month-day. */
    public static String getConstellation(String date) {
        String[] parts = date == null ? new String[0] : date.trim().split("-");
        if (parts.length != 3) {
            return "";
        }
        int month;
        int day;
        try {
            month = Integer.parseInt(parts[1].trim());
            day = Integer.parseInt(parts[2].trim());
        } catch (NumberFormatException e) {
            return "";
        }
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return "";
        }
        // Before the month's edge it returns the month's own sign, and from the edge on the next
        // one.
        return day < EDGES[month - 1] ? NAMES[month - 1] : NAMES[month];
    }
}
