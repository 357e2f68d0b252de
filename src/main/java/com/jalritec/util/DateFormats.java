package com.jalritec.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats of the server's time strings. SimpleDateFormat is not thread safe: use them
 * from the main thread.
 */
public class DateFormats {
    /** Date and time as the server sends it, e.g. "2017-05-01 10:30:00". */
    public static final SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /** Day only, e.g. "2017-05-01"; parsing a date-time string reads its day part. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat DateFormats = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
}
