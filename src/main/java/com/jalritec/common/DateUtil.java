/*
 * Turns timestamp text in the "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" layouts into display strings,
 * epoch millis, ages, zodiac signs and day counts. Three shared static formatters are fixed to
 * Asia/Shanghai. parseToMillis, now, and the output side of normalizeToShanghai and formatToMinute
 * build fresh formatters in the device's default zone instead. friendlyTime takes its second
 * counts and midnights from parseToMillis, so those follow the device zone.
 */
package com.jalritec.common;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Years;

public class DateUtil {
	private static String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static String CHINESE_DATE_TIME_PATTERN = "yyyy年MM月dd日 HH:mm:ss";
	private static String DATE_PATTERN = "yyyy-MM-dd";
	static private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			DATE_TIME_PATTERN);
	static private SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat(
			CHINESE_DATE_TIME_PATTERN);
	static private SimpleDateFormat dateFormat = new SimpleDateFormat(
			DATE_PATTERN);

	static {
		// The shared formatters parse and print Shanghai wall-clock time whatever the device zone,
		// so parsing with one of them and printing with a fresh formatter converts between zones.
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		chineseDateTimeFormat
				.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	/**
	 * 按默认时区转为毫秒时间
	 * */
	public static Long parseToMillis(String source) {

		Date date = null;
		try {
			// A fresh formatter uses the device's default zone, so the same text gives different
			// millis on devices in different zones; source must match the full date-time pattern.
			SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);

			date = copyDate(timeFormat.parse(source));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	/**
	 * The text is read as Shanghai time and printed in the device zone, so on a UTC device "...
	 * 08:00:00" comes back as "... 00:00:00".
	 */
	public static String normalizeToShanghai(String source) {
		Date date = null;
		try {
			SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
			timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			date = copyDate(timeFormat.parse(source));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
	}

	public static Date copyDate(Date date) {
		return new Date(date.getTime());
	}

	// 格式化输出到分钟
	public static String formatToMinute(String time) {
		Date date = new Date();
		String today = dateTimeFormat.format(date);
		Date newdate = null;
		try {
			newdate = dateTimeFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat tsdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		// Parsed as Shanghai time, printed in the device zone with seconds dropped; unparseable
		// input is returned unchanged.
		return newdate != null ? tsdf.format(newdate) : time;
	}

	/**
	 * Builds a short Chinese relative label for a "yyyy-MM-dd HH:mm:ss" time by bucketing the
	 * seconds since now and checking whether a midnight lies between; the default label is the
	 * input's own "HH:mm".
	 */
	public static String friendlyTime(String time) {
		Date date = new Date();
		String today = dateTimeFormat.format(date);
		Date newdate = null;

		try {
			newdate = dateTimeFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int todayday = Integer.valueOf(today.substring(8, 10));
		int newtime = Integer.valueOf(time.substring(8, 10));

		// In the Chinese layout, substring(5, 12) is month, day and a trailing space, and
		// substring(0, 12) adds the year in front.
		String shortDate = chineseDateTimeFormat.format(newdate).substring(5,
				12);
		String longDate = chineseDateTimeFormat.format(newdate).substring(0, 12);
		int month = Integer.valueOf(shortDate.substring(0, 2));

		int day = Integer.valueOf(shortDate.substring(3, 5));
		// Leading zeros are cut, so "03月05日 " becomes "3月5日 " and "03月15日 " becomes "3月15日 ".
		if (month < 10 && day < 10) {
			shortDate = shortDate.substring(1, 3) + shortDate.substring(4);
		} else if (month < 10) {
			shortDate = shortDate.substring(1);
		} else if (day < 10) {
			shortDate = shortDate.substring(0, 3) + shortDate.substring(4);
		}
		month = Integer.valueOf(longDate.substring(5, 7));
		day = Integer.valueOf(longDate.substring(8, 10));
		if (month < 10 && day < 10) {
			longDate = longDate.substring(0, 5) + longDate.substring(6, 8)
					+ longDate.substring(9);
		} else if (month < 10) {
			longDate = longDate.substring(0, 5) + longDate.substring(6);
		} else if (day < 10) {
			longDate = longDate.substring(0, 8) + longDate.substring(9);
		}

		// Start-of-day millis; comparing them shows an earlier calendar day even when under a
		// minute or an hour has passed.
		float todayzero = parseToMillis(today.substring(0, 10) + " 00:00:00").longValue();
		float newtimezero = parseToMillis(time.substring(0, 10) + " 00:00:00")
				.longValue();

		int todayyear = Integer.valueOf(today.substring(0, 4));
		int newyear = Integer.valueOf(time.substring(0, 4));
		// Negative for a future time, which then lands in the first bucket as just now.
		int moodtime = (int) (parseToMillis(today) / 1000 - parseToMillis(time) / 1000);
		String dateTime = time.substring(11, 16);

		if (moodtime < 60) {
			System.out.println("A");
			if (newtimezero < todayzero) {
				dateTime = "昨天  " + dateTime;
			} else {
				dateTime = "刚刚";

			}

		} else if (moodtime < 3600) {
			System.out.println("B");
			if (newtimezero < todayzero) {
				dateTime = "昨天  " + dateTime;
			} else {
				dateTime = moodtime / 60 + "分钟以前";
			}

		} else if (moodtime < 86400) {
			System.out.println("C");
			// From 6 to 24 hours on the same day no branch changes dateTime, so the label stays
			// plain "HH:mm".
			int hour = moodtime / 3600;
			if (newtimezero < todayzero) {
				dateTime = "昨天  " + dateTime;
			} else if (hour < 6) {
				dateTime = hour + "小时前";
			}

		} else if (moodtime < 172800) {
			System.out.println("D");
			if (Math.round((todayzero - newtimezero) / 86400000f) == 1) {
				dateTime = "昨天  " + dateTime;
			} else {
				dateTime = "前天  " + dateTime;
			}

		} else if (moodtime < 648000) {
			System.out.println("E");
			// 648000 seconds is 7.5 days; inside it a two-day midnight gap gets the day-before
			// label, an earlier year the long date, anything else the short date plus "HH:mm".
			if (Math.round((todayzero - newtimezero) / 86400000f) == 2) {
				dateTime = "前天  " + dateTime;
			} else if (newyear < todayyear) {
				dateTime = longDate;
			} else {
				dateTime = shortDate + dateTime;
			}

		} else {
			System.out.println("F");
			if (newyear < todayyear) {
				dateTime = longDate;
			} else {
				dateTime = shortDate + dateTime;
			}

		}

		return dateTime != null ? dateTime : time;
	}

	/**
	 * Each arr entry is the day a month's later sign begins; an earlier day steps back one index,
	 * so month 1 day 19 gives index 0 and month 12 day 25 gives index 12, which repeats index 0's
	 * sign. month must be 1 to 12.
	 */
	public static String getConstellation(int month, int day) {
		final String astro[] = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
				"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
		final int arr[] = { 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22 };
		return astro[month - (day < arr[month - 1] ? 1 : 0)];
	}

	public static String getConstellationOf(String time) {
		Date newdate = null;
		try {
			newdate = dateFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String shortDate = chineseDateTimeFormat.format(newdate).substring(5,
				12);
		String longDate = chineseDateTimeFormat.format(newdate).substring(0, 12);
		int month = Integer.valueOf(shortDate.substring(0, 2));
		int day = Integer.valueOf(shortDate.substring(3, 5));
		return getConstellation(month, day);
	}

	/**
	 * Empty text and "0000-00-00" give 0; otherwise Joda counts whole years from local midnight of
	 * the birthday to now, so one day before the 20th birthday gives 19.
	 */
	public static int getAge(String birthday) {
		if (TextUtils.isEmpty(birthday)) {
			return 0;
		} else {
			if (birthday.equals("0000-00-00")) {
				return 0;
			}
			Date newdate = null;
			try {
				newdate = dateFormat.parse(birthday);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int newtime = Integer.valueOf(birthday.substring(8, 10));

			String shortDate = chineseDateTimeFormat.format(newdate).substring(
					5, 12);
			String longDate = chineseDateTimeFormat.format(newdate).substring(
					0, 12);
			int month = Integer.valueOf(shortDate.substring(0, 2));

			int day = Integer.valueOf(shortDate.substring(3, 5));
			int birthdayyear = Integer.valueOf(birthday.substring(0, 4));

			Years y = Years.yearsBetween(new DateMidnight(birthdayyear, month,
					day), new DateTime());
			int age = y.getYears();
			return age;
		}
	}

	public static int daysUntil(String untilTime) {
		if (TextUtils.isEmpty(untilTime)) {
			return 0;
		} else {
			if (untilTime.equals("0000-00-00")) {
				return 0;
			}
			Date newdate = null;
			try {
				// A full date-time is tried first; date-only text falls back to the second
				// formatter and counts from Shanghai midnight.
				newdate = dateTimeFormat.parse(untilTime);
			} catch (Exception e) {
				try {
					newdate = dateFormat.parse(untilTime);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			Date date = new Date();
			// The day gap is truncated toward zero and then raised by one, so 36 hours ahead gives
			// 2, and 12 hours ahead or 12 hours past both give 1.
			int countdownDays = (int) ((newdate.getTime() - date.getTime()) / (1000 * 3600 * 24f)) + 1;
			return countdownDays;
		}
	}

	/**
	 * Minutes wrap at 60 and hours are dropped, so 3725.4 seconds gives "02:05".
	 */
	public static String formatSeconds(double duration) {
		int mind = (int) (duration / 60) % 60;
		int secd = (int) (duration % 60);
		return String.format("%s:%s", mind < 10 ? "0" + mind : mind + "",
				secd < 10 ? "0" + secd : secd + "");
	}

	/**
	 * Uses the device's default zone, unlike the shared formatters.
	 */
	public static String now() {
		SimpleDateFormat dataFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return dataFormat.format(new Date());
	}

	public static Date parseAndLog(String time) {
		Date newdate = null;
		try {
			newdate = dateTimeFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("DateFormat", time);
		// The deprecated Date getters read the device's default zone.
		Log.i("DateFormat",
				"year = " + (newdate.getYear() + 1900) + "monty = "
						+ (newdate.getMonth() + 1) + ", day = "
						+ newdate.getDate());
		return newdate;
	}

	public static Date today() {
		DateFormat dateFormat = DateFormat.getDateInstance();
		Date date = new Date();
		String today = dateFormat.format(date);
		return date;
	}
}
