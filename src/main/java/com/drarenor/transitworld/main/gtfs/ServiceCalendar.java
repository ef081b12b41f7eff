/*
 * Decodes one service calendar record (a weekday bitmask, start and end day values, and exception
 * days) and answers whether service runs on a given day number; static helpers convert between the
 * app's minute counts, day numbers and java.util dates using a day count with 365.25-day years.
 */
package com.drarenor.transitworld.main.gtfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceCalendar {
    private short startDate;
    private short endDate;
    private byte serviceDays;
    private short[] exceptions;

    /**
     * Must run right after the reader is positioned at this calendar's record; with no exceptions
     * the array stays null.
     */
    ServiceCalendar(GtfsReader reader) {
        serviceDays = reader.readByte();
        startDate = reader.readShort();
        endDate = reader.readShort();
        int exceptionCount = reader.readVarInt();
        if (exceptionCount > 0) {
            exceptions = new short[exceptionCount];
            for (int i = 0; i < exceptionCount; i++)
                exceptions[i] = reader.readShort();
        }
    }

    public boolean isRunningOn(int date) {
        // Shift binds looser than the additive terms, so the bit tested is (date + 6) % 7: day 1
        // tests bit 0 and day 0 tests bit 6. Start and end are checked only for both being zero,
        // which means never running.
        boolean running = (startDate != 0 || endDate != 0) && ((serviceDays & (1 << (((date + 6) % 7) + 1) - 1)) > 0);
        if (exceptions != null) {
            // A listed exception day flips the weekday result.
            for (short exceptionDate : exceptions)
                if (date == exceptionDate)
                    return !running;
            return running;
        } else
            return running;
    }

    /**
     * dateTime / 1440 is the day number; a counts whole 365.25-day years and the remainder becomes
     * the day of year, which Calendar's lenient default rolls into the next year if it overshoots.
     */
    public static Date toDate(int dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);

        // days counted from the start of year 1, in 365.25-day years
        int days = 730134 + dateTime / 1440;
        int a = days * 4 / 1461;
        int time = dateTime % 1440;
        calendar.set(Calendar.YEAR, a + 1);
        calendar.set(Calendar.DAY_OF_YEAR, days - (a * 1461 / 4) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, time / 60);
        calendar.set(Calendar.MINUTE, time % 60);

        return calendar.getTime();
    }
    /**
     * Inverse of toDate; a null date uses the current time.
     */
    public static int toMinutes(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null)
            calendar.setTime(date);
        return ((calendar.get(Calendar.YEAR) - 1) * 365 +
                (calendar.get(Calendar.YEAR) - 1) / 4 +
                calendar.get(Calendar.DAY_OF_YEAR) - 1 - 730134) * 1440 +
                (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }
    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
     */
    public static int dayOfWeek(int dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        int days = 730134 + dateTime / 1440;
        int a = days * 4 / 1461;
        calendar.set(Calendar.YEAR, a + 1);
        calendar.set(Calendar.DAY_OF_YEAR, days - (a * 1461 / 4) + 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
    /**
     * Packs the date as a decimal yymmdd number; Calendar months are 0-based, hence the + 1.
     */
    public static int toDateInt(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        int days = 730134 + minutes / 1440;
        int a = days * 4 / 1461;
        calendar.set(Calendar.YEAR, a + 1);
        calendar.set(Calendar.DAY_OF_YEAR, days - (a * 1461 / 4) + 1);
        return (calendar.get(Calendar.YEAR) % 2000) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * On a parse failure date stays null, so the result is the current time.
     */
    public static int parseDate(String dateString) {
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        Date date = null;
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return toMinutes(date);
    }

}
