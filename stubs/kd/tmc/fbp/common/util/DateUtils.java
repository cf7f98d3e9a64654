// Stand-in for the treasury base module's date utilities.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static Date stringToDate(String text, String format) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of " + format + ": " + text, e);
        }
    }

    /** The date n days before. */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public static String formatString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /** 00:00:00.000 of the day when start is true, else 23:59:59.999. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, start ? 0 : 999);
        return calendar.getTime();
    }
}
