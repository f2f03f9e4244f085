// Stand-in for the PersianCalendar library (no registry serves it): a GregorianCalendar that also gives its
// date in the Persian (Jalali) calendar, worked out from that calendar's arithmetic.
package com.sahandrc.calendar;

import java.util.GregorianCalendar;
import java.util.Locale;

public class PersianCalendar extends GregorianCalendar {
    /**
     * The Persian date as "yyyy/MM/dd" in Latin digits, in this calendar's time zone.
     */
    public String getPersianShortDate() {
        long day = Math.floorDiv(getTimeInMillis() + get(ZONE_OFFSET) + get(DST_OFFSET), 86400000L);
        // 33 years hold 12053 days, so the estimate is at most a year off.
        int year = (int) Math.floorDiv((day - firstDayOfYear(1403)) * 33, 12053L) + 1403;
        while (firstDayOfYear(year) > day)
            year--;
        while (firstDayOfYear(year + 1) <= day)
            year++;
        int dayOfYear = (int) (day - firstDayOfYear(year));
        // The first six months have 31 days, the next five 30, and the last 29, or 30 in a leap year.
        int month = dayOfYear < 186 ? dayOfYear / 31 : 6 + (dayOfYear - 186) / 30;
        int dayOfMonth = dayOfYear < 186 ? dayOfYear % 31 : (dayOfYear - 186) % 30;
        return String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, dayOfMonth + 1);
    }

    /**
     * Days from 1970-01-01 to 1 Farvardin of the year: 365 a year plus the leap days before it, 8 in
     * every 33 years (a year is leap when (25 * year + 11) mod 33 < 8), counted so that 1 Farvardin
     * 1403 falls on 2024-03-20.
     */
    private static long firstDayOfYear(int year) {
        return 365L * year + Math.floorDiv(8L * year + 21, 33L) - 492633;
    }
}
