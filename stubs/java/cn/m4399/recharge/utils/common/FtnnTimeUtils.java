/*
 * Stand-in for the recharge library's time helpers.
 */
package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FtnnTimeUtils {

    /** Seconds since the epoch as a local date, such as "2026-12-01". */
    public static String formatDate(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
    }
}
