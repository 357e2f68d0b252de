/*
 * Checks how dates, counts, amounts, durations and prices are formatted for display. The default
 * time zone and the shared DateFormats.DEFAULT_FORMAT are both set to Asia/Shanghai for each test.
 * ago builds timestamp strings relative to the current clock, so the relative-date and
 * discount-window rules hold at any run time. tearDown puts both zones back, since both are global
 * and outlive the test.
 */
package com.jalritec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dates, prices, counts and durations as the screens show them, on a device set to China's time. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {
    private TimeZone hostZone;
    private TimeZone formatZone;

    @Before
    public void setUp() {
        hostZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // the app's shared format keeps the zone of whichever test loaded it first
        formatZone = DateFormats.DEFAULT_FORMAT.getTimeZone();
        DateFormats.DEFAULT_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(hostZone);
        DateFormats.DEFAULT_FORMAT.setTimeZone(formatZone);
    }

    private static String ago(long seconds) {
        // A negative count of seconds gives a time in the future, as the discount windows below
        // need.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void datesShowRelativeToNowOrInFull() {
        assertEquals("刚刚", DateUtil.friendlyTime(ago(0)));
        // an earlier year: the whole date, without leading zeros
        assertEquals("2015年3月5日 ", DateUtil.friendlyTime("2015-03-05 08:09:10"));
        // The trailing space is part of the expected text for dates in an earlier year.
        assertEquals("2015年11月23日 ", DateUtil.friendlyTime("2015-11-23 20:00:00"));
        assertEquals("2017-05-01 10:30", DateUtil.formatToMinute("2017-05-01 10:30:59"));
        assertEquals("双鱼座", DateUtil.getConstellation(3, 20));
        assertEquals("白羊座", DateUtil.getConstellation(3, 21));
        assertEquals("摩羯座", DateUtil.getConstellation(12, 25));
        assertEquals("水瓶座", DateUtil.getConstellationOf("2000-01-20"));
        // An all-zero birth date gives age 0 rather than failing.
        assertEquals(0, DateUtil.getAge("0000-00-00"));
        // A moment 36 hours ahead counts as 2 days.
        assertEquals(2, DateUtil.daysUntil(ago(-36 * 3600)));
    }

    @Test
    public void countsAmountsAndDurations() {
        assertEquals("1000", NumberFormatUtil.formatCount(1000));
        // Counts above 1000 switch to thousands with one decimal. 12345 becomes 1.2 in units of
        // ten thousand, marked "w".
        assertEquals("1.0k", NumberFormatUtil.formatCount(1001));
        assertEquals("10.0k", NumberFormatUtil.formatCount(10000));
        assertEquals("1.2w", NumberFormatUtil.formatCount(12345));
        assertEquals("1,234.50", NumberFormatUtil.formatAmountFixed(1234.5));
        assertEquals("1,234.57", NumberFormatUtil.formatAmountFixed(1234.567));
        assertEquals("3.1", NumberFormatUtil.formatOneDecimal(3.14159));
        // 3725 s is 1 h 2 min 5 s and shows as 02:05, with the hour left out. 59.9 s truncates to
        // 00:59.
        assertEquals("02:05", DateUtil.formatSeconds(3725));
        assertEquals("00:59", DateUtil.formatSeconds(59.9));
        // formatDuration takes milliseconds: 3723000 ms is 1 h 2 min 3 s.
        assertEquals("01:02:03", CommonUtils2.formatDuration(3723000));
        assertEquals("00:00:00", CommonUtils2.formatDuration(0));
    }

    @Test
    public void pricesDropZeroCentsAndDiscountOnlyInsideTheirWindow() {
        assertEquals("12", CommonUtils2.formatPrice("12"));
        assertEquals("12.50", CommonUtils2.formatPrice("12.5"));
        assertEquals("0", CommonUtils2.formatPrice(""));
        // The arguments are discount, price, window start and window end. Inside a window from an
        // hour ago to an hour ahead, 100 at 0.8 costs 80. A window that closed an hour ago, a
        // window not yet open, or a discount of 1 leaves the price at 100.
        assertEquals(80f, CommonUtils2.calculatePrice("0.8", "100", ago(3600), ago(-3600)), 0.001f);
        assertEquals(100f, CommonUtils2.calculatePrice("0.8", "100", ago(7200), ago(3600)), 0.001f);
        assertEquals(100f, CommonUtils2.calculatePrice("0.8", "100", ago(-3600), ""), 0.001f);
        assertEquals(100f, CommonUtils2.calculatePrice("1", "100", "", ""), 0.001f);

        TextView price = new TextView(RuntimeEnvironment.getApplication());
        TextView origin = new TextView(RuntimeEnvironment.getApplication());
        TextView tag = new TextView(RuntimeEnvironment.getApplication());
        // With no start and an end a minute ahead, the discount applies: 99 × 0.8 = 79.20, the
        // original price is struck through and the tag is shown.
        CommonUtils2.bindPriceViews("0.8", price, origin, tag, "99", "", ago(-60));
        assertEquals("￥79.20", price.getText().toString());
        assertEquals("￥99", origin.getText().toString());
        assertTrue((origin.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, tag.getVisibility());
        // the window has closed: the plain price, nothing struck through
        CommonUtils2.bindPriceViews("0.8", price, origin, tag, "99", "", ago(60));
        assertEquals("￥99", price.getText().toString());
        assertEquals(View.GONE, origin.getVisibility());
        // No discount and a zero price hide the price view.
        CommonUtils2.bindPriceViews("", price, origin, tag, "0", "", "");
        assertEquals(View.GONE, price.getVisibility());
    }
}
