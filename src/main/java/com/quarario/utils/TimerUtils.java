/*
 * Converts millisecond durations to whole minutes, and server time strings to epoch milliseconds.
 */
package com.quarario.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimerUtils {

    /**
     * 毫秒转分钟 (不足一分钟舍去)
     */
    public static long formattime(long time) {
        // Integer division drops the remainder: 119999 ms is 1 minute.
        return time / (60 * 1000);
    }

    /**
     * 服务器时间 "yyyy-MM-dd HH:mm:ss" 转时间戳 (毫秒)
     */
    public static String dateToStamp(String time) throws ParseException {
        // Parsed in the JVM's default time zone; text that does not match the pattern throws
        // ParseException.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return String.valueOf(format.parse(time).getTime());
    }
}
