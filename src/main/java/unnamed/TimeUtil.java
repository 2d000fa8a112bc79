/*
 * Formats times as 24-hour H:MM in the local zone or GMT.
 */
package unnamed;

import java.util.*;

final class TimeUtil {
    static long now(boolean gmt) {
        return System.currentTimeMillis();
    }

    static String format(boolean local, boolean withDate, long time) {
        Calendar c = Calendar.getInstance(local ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        int minute = c.get(Calendar.MINUTE);
        // Minutes are padded, hours are not: 1000 ms past the epoch in GMT gives 0:00.
        return c.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
    }
}
