/*
 * Formats a millisecond play time as a clock string and drops any fraction of a second.
 */
package id.norlavan.gendingjawaoffline;

import java.util.Locale;

/** Play times as text. */
public final class TimeFormat {

    private TimeFormat() {}

    /** ms as "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00". */
    public static String format(int ms) {
        // Rounds down: 59999 gives "0:59", and 3725000 is 3725 s, which gives "1:02:05".
        int seconds = ms > 0 ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
