/*
 * Formats server timestamps for display, and all three public methods share one path. Each parses
 * the text in the server's pattern and returns the input untouched when it is null or does not
 * parse. Otherwise it picks a pattern by comparing the date's calendar day with today in the
 * device's default time zone.
 */
package com.milatra.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the server's "yyyy-MM-dd HH:mm:ss" dates into short display texts. A date that cannot be
 * parsed is returned unchanged.
 */
public class DateDisplayer {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // e.g. "today at 14:05", "yesterday at 14:05", "12 Dec at 14:05"
    public static String getUserDateFormat(String date) {
        Date d = parse(date);
        if (d == null)
            return date;
        String time = format("HH:mm", d);
        if (isDaysAgo(d, 0))
            return "today at " + time;
        if (isDaysAgo(d, 1))
            return "yesterday at " + time;
        return format("d MMM", d) + " at " + time;
    }

    // e.g. "14:05" for today, "12/12/2026" for another day
    public static String getConversationDateFormat(String date) {
        Date d = parse(date);
        if (d == null)
            return date;
        if (isDaysAgo(d, 0))
            return format("HH:mm", d);
        return format("dd/MM/yyyy", d);
    }

    // e.g. "14:05"
    public static String getRecordDateFormat(String date) {
        Date d = parse(date);
        if (d == null)
            return date;
        return format("HH:mm", d);
    }

    private static Date parse(String date) {
        if (date == null)
            return null;
        try {
            // A new formatter on every call, since SimpleDateFormat keeps internal state that is
            // unsafe to share between threads; parse reads from the start and ignores any text
            // after the matched part.
            return new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d);
    }

    // True when the date falls on the calendar day "days" days before today (0 = today).
    private static boolean isDaysAgo(Date d, int days) {
        Calendar day = Calendar.getInstance();
        day.setTime(d);
        Calendar other = Calendar.getInstance();
        // Subtracting through DAY_OF_YEAR rolls the year as well, so on the first day of a year
        // "yesterday" lands on the last day of the previous year and the year check still matches.
        other.add(Calendar.DAY_OF_YEAR, -days);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
