/*
 * Turns timestamps into display strings, mostly Persian calendar short dates with an optional
 * HH:mm clock time. The converters that take a date string parse it with a fresh SimpleDateFormat
 * in one of two fixed patterns, slash style yyyy/MM/dd-HH:mm or dash style yyyy-MM-dd HH:mm:ss.
 * Most then feed the Date to a new PersianCalendar and read getPersianShortDate. Nothing is shared
 * between calls. For those string converters, null or empty input returns "--" without parsing,
 * and a parse failure is printed and mapped to a fallback string that differs by method.
 */
package ir.fennolin.psp.mana.util;

import com.sahandrc.calendar.PersianCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /**
     * Formats the current moment in the caller's pattern, default locale and time zone, and echoes
     * it to standard output. An invalid pattern makes the SimpleDateFormat constructor throw, and
     * nothing here catches it.
     */
    public static String formatCurrentDate(String format) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        date = sdf.format(new Date());
        System.out.println("Date: " + date);
        return date;
    }

    public static String toPersianDateTime(String toFormat) {
        String dateTime = "--";
        // Only null and the empty string skip parsing. Whitespace or other text goes to parse, and
        // a failure returns the fixed error string.
        if (toFormat != null && !toFormat.equals("")) {
            try {
                String inFormat = "yyyy/MM/dd-HH:mm";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
                PersianCalendar calender = new PersianCalendar();
                // parse(String) reads from the start and may stop before the end, so extra text
                // after the minutes does not by itself cause a failure.
                Date dt = formatterIn.parse(toFormat);
                calender.setTime(dt);
                // For input 2021/03/21-14:30 the result is the Persian short date followed by " |
                // 14:30".
                dateTime = calender.getPersianShortDate() + " | " + new SimpleDateFormat("HH:mm").format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                dateTime = "خطا";
            }
        }
        return dateTime;
    }

    public static String toPersianDate(String toFormat) {
        String dateTime = "--";
        if (toFormat != null && !toFormat.equals("")) {
            try {
                String inFormat = "yyyy/MM/dd-HH:mm";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
                PersianCalendar calender = new PersianCalendar();
                Date dt = formatterIn.parse(toFormat);
                calender.setTime(dt);
                dateTime = calender.getPersianShortDate();
            } catch (Exception e) {
                e.printStackTrace();
                dateTime = "خطا";
            }
        }
        return dateTime;
    }

    public static String toPersianDateTimeSpaced(String toFormat) {
        String date = "--";
        if (toFormat != null && !toFormat.equals("")) {
            try {
                String inFormat = "yyyy/MM/dd-HH:mm";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
                PersianCalendar calender = new PersianCalendar();
                Date dt = formatterIn.parse(toFormat);
                calender.setTime(dt);
                date = calender.getPersianShortDate() + " " + new SimpleDateFormat("HH:mm").format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the slash converters above, a failure here yields an empty string, while
                // null or empty input still yields "--".
                date = "";
            }
        }
        return date;
    }

    public static String toTimeOfDay(String toFormat) {
        String time = "--";
        if (toFormat != null && !toFormat.equals("")) {
            try {
                String inFormat = "yyyy/MM/dd-HH:mm:ss";
                // Seconds are required in this pattern. Locale.US keeps both parse and output
                // independent of the device's default locale.
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat, Locale.US);
                Date dt = formatterIn.parse(toFormat);
                time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                time = "--";
            }
        }
        return time;
    }

    public static String toPersianDateTimeFromEpoch(long dateEpoch) {
        String date = "--";
        // The argument is in epoch seconds, so multiplying by 1000 gives milliseconds: 90 becomes
        // 90000.
        long convertedDateEpoch = (dateEpoch * 1000);
        Date givendate = new Date(convertedDateEpoch);
        // Formatting to minutes and parsing back drops the seconds, so 14:30:59 is shown as 14:30.
        String correctDate = new SimpleDateFormat("yyyy/MM/dd-HH:mm").format(givendate);
        try {
            String inFormat = "yyyy/MM/dd-HH:mm";
            SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
            PersianCalendar calender = new PersianCalendar();
            Date dt = formatterIn.parse(correctDate);
            calender.setTime(dt);
            date = calender.getPersianShortDate() + " " + new SimpleDateFormat("HH:mm").format(dt);
        } catch (Exception e) {
            e.printStackTrace();
            date = "--";
        }
        return date;
    }

    public static String toPersianDateDashed(String toFormat) {
        String dateTime = "--";
        if (toFormat != null && !toFormat.equals("")) {
            try {
                // Dash-style input such as 2021-03-21 14:30:59 parses here, while slash-style
                // input fails and returns the fixed error string.
                String inFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
                PersianCalendar calender = new PersianCalendar();
                Date dt = formatterIn.parse(toFormat);
                calender.setTime(dt);
                dateTime = calender.getPersianShortDate();
            } catch (Exception e) {
                e.printStackTrace();
                dateTime = "خطا";
            }
        }
        return dateTime;
    }

    /**
     * Returns only the clock part with seconds, for example 14:30:59. Failures and empty input
     * both give "--".
     */
    public static String toTimeOfDayDashed(String toFormat) {
        String time = "--";
        if (toFormat != null && !toFormat.equals("")) {
            try {
                String inFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat, Locale.US);
                Date dt = formatterIn.parse(toFormat);
                time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(dt);
            } catch (Exception e) {
                e.printStackTrace();
                time = "--";
            }
        }
        return time;
    }

    public static String getCurrentPersianYear() {
        // The current time is formatted in month-first order and then parsed back with the same
        // pattern before conversion.
        String englishYear = new SimpleDateFormat("MM/dd/yyyy-HH:mm:ss").format(new Date());
        String persianYear = "--";
        if (englishYear != null && !englishYear.equals("")) {
            try {
                String inFormat = "MM/dd/yyyy-HH:mm:ss";
                SimpleDateFormat formatterIn = new SimpleDateFormat(inFormat);
                PersianCalendar calender = new PersianCalendar();
                Date dt = formatterIn.parse(englishYear);
                calender.setTime(dt);
                // The first four characters of the short date are taken as the year. Any
                // exception, including one from a string that is too short, falls back to a fixed
                // year string.
                persianYear = calender.getPersianShortDate().substring(0, 4);
            } catch (Exception e) {
                e.printStackTrace();
                persianYear = "1400";
            }
        }
        return persianYear;
    }
}
