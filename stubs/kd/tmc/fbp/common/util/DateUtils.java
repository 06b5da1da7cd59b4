/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): date arithmetic used by the
 * reports. Days run from 00:00:00.000 to 23:59:59.999 in the default time zone.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** The date n days before. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** The date n days after. */
    public static Date getNextDay(Date date, int days) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** The Monday of the date's week. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar cal = calendar(date);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return cal.getTime();
    }

    /** The last day of the month that lies the given number of months away. */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        Calendar cal = calendar(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /** January 1st of the current year, 00:00. */
    public static Date getFirstDayOfCurYear() {
        Calendar cal = calendar(getCurrentDate());
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /** The start (00:00:00.000) or the end (23:59:59.999) of the date's day. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        cal.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        cal.set(Calendar.SECOND, startOfDay ? 0 : 59);
        cal.set(Calendar.MILLISECOND, startOfDay ? 0 : 999);
        return cal.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
