package kd.taxc.tctrc.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date text and calendar steps. The last date of a month, season, half year or year is that
 * day at 00:00:00.000; only getLastDateOfDay gives the last moment (23:59:59.999).
 */
public class DateUtils {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private static final String HMS_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date) {
        return format(date, DAY_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatHMS(Date date) {
        return format(date, HMS_PATTERN);
    }

    /**
     * Reads "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; empty text gives null.
     */
    public static Date stringToDate(String text) {
        return stringToDate(text, text != null && text.trim().length() > DAY_PATTERN.length() ? HMS_PATTERN : DAY_PATTERN);
    }

    /**
     * Reads the text with the pattern; text after the pattern (such as a time) is ignored.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Not a date of the form " + pattern + ": " + text, e);
        }
    }

    /**
     * Moves by whole months; a day beyond the target month's end falls on its last day.
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * Calendar months from start to end, days ignored: 2024-01-31 to 2024-03-01 gives 2.
     */
    public static int getMonthDiff(Date end, Date start) {
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    public static Date getFirstDateOfDay(Date date) {
        return dayStart(date).getTime();
    }

    public static Date getLastDateOfDay(Date date) {
        Calendar calendar = dayStart(date);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDateOf(date, 1).getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastDateOf(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDateOf(date, 3).getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDateOf(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstDateOf(date, 6).getTime();
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastDateOf(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDateOf(date, 12).getTime();
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDateOf(date, 12);
    }

    /** First day, 00:00, of the block of `months` months (counted from January) holding date. */
    private static Calendar firstDateOf(Date date, int months) {
        Calendar calendar = dayStart(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -(calendar.get(Calendar.MONTH) % months));
        return calendar;
    }

    /** Last day, 00:00, of the block of `months` months holding date. */
    private static Date lastDateOf(Date date, int months) {
        Calendar calendar = firstDateOf(date, months);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
