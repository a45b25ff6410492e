/*
 * Each getter divides the millisecond count by its unit and takes the remainder at the next larger
 * unit. The format methods pad those values with Locale.US, so the digits stay ASCII whatever the
 * device locale.
 */
package polis.app.stopwatch;

import java.util.Locale;

/**
 * Splits a duration in milliseconds into the parts that the clock and the lap texts show, and
 * pads them. Days are not bounded; the other parts wrap at their unit.
 */
public class TimeFormatter {

    public Integer getMilliseconds(long time) {
        return (int) (time % 1000);
    }

    public Integer getSeconds(long time) {
        return (int) (time / 1000 % 60);
    }

    public Integer getMinutes(long time) {
        return (int) (time / 60000 % 60);
    }

    public Integer getHours(long time) {
        // 93784005 / 3600000 = 26, and 26 % 24 = 2 hours.
        return (int) (time / 3600000 % 24);
    }

    public Integer getDays(long time) {
        // Days take no modulus, so they grow without a wrap, limited only by the int cast.
        return (int) (time / 86400000);
    }

    public String formatTwoDigits(Integer value) {
        // The width is a minimum: 7 gives 07, while 100 stays 100.
        return String.format(Locale.US, "%02d", value);
    }

    public String formatThreeDigits(Integer value) {
        return String.format(Locale.US, "%03d", value);
    }

    public String formatDays(long time) {
        return formatTwoDigits(getDays(time));
    }

    public String formatHours(long time) {
        return formatTwoDigits(getHours(time));
    }

    public String formatMinutes(long time) {
        return formatTwoDigits(getMinutes(time));
    }

    public String formatSeconds(long time) {
        return formatTwoDigits(getSeconds(time));
    }

    public String formatMilliseconds(long time) {
        return formatThreeDigits(getMilliseconds(time));
    }
}
