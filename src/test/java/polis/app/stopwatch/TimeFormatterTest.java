/*
 * Checks how TimeFormatter splits and pads durations around the bounds of a day, including a
 * lap-style text built from its parts.
 */
package polis.app.stopwatch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    private final TimeFormatter formatter = new TimeFormatter();

    /**
     * Adds the day prefix only when days > 0, so 65000 gives 00:01:05.000 and 93784005 gives 01d
     * 02:03:04.005.
     */
    private String lapText(long time) {
        return (formatter.getDays(time) > 0 ? formatter.formatDays(time) + "d " : "") + formatter.formatHours(time) + ":"
                + formatter.formatMinutes(time) + ":" + formatter.formatSeconds(time) + "." + formatter.formatMilliseconds(time);
    }

    @Test
    public void splitsAndPadsDurationsOverAndUnderADay() {
        long time = 93784005; // 1 d 2 h 3 min 4 s 5 ms
        assertEquals("1 2 3 4 5", formatter.getDays(time) + " " + formatter.getHours(time) + " " + formatter.getMinutes(time)
                + " " + formatter.getSeconds(time) + " " + formatter.getMilliseconds(time));
        assertEquals("01d 02:03:04.005", lapText(time));
        assertEquals("00:01:05.000", lapText(65000));
        // 86399999 is 1 ms short of a day, so every part is at its maximum and days stay 0.
        assertEquals("23 59 59 999", formatter.getHours(86399999) + " " + formatter.getMinutes(86399999) + " "
                + formatter.getSeconds(86399999) + " " + formatter.getMilliseconds(86399999));
        // Padding sets only a minimum width: 100 days stays three digits, and hours wrap to 00.
        assertEquals("100 00", formatter.formatDays(100L * 86400000) + " " + formatter.formatHours(100L * 86400000));
        assertEquals("00 00 07 042", formatter.formatDays(0) + " " + formatter.formatHours(0) + " "
                + formatter.formatTwoDigits(7) + " " + formatter.formatThreeDigits(42));
    }
}
