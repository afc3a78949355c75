package com.galtalia.irzquickfind;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the screens.
 */
public class Time {

    /**
     * Format 1: a unix time in seconds as date and time; format 6: a time in milliseconds as a date.
     */
    public static String getTime(long time, int format) {
        if (format == 6) return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(time));
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time * 1000));
    }

    /**
     * A span of seconds in days, hours and minutes. Format 5 tells an age: seconds too, and "ago".
     */
    public static String getElapsedTime(int seconds, int format) {
        int[] sizes = {86400, 3600, 60, 1};
        String[] units = {"d", "h", "min", "s"};
        int last = format == 5 ? 3 : 2;
        String text = "";
        for (int i = 0; i <= last; i++) {
            // the smallest unit shows, as 0, when no larger one did
            if (seconds >= sizes[i] || (i == last && text.isEmpty())) {
                text = App.f("%s%d %s ", text, seconds / sizes[i], units[i]);
                seconds %= sizes[i];
            }
        }
        return format == 5 ? text + "ago" : text.trim();
    }

    /** Unix time in seconds. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
