/*
 * Formats numbers for display with DecimalFormat in the default locale, plus a compact counter
 * form.
 */
package com.jalritec.common;

import java.text.DecimalFormat;

public class NumberFormatUtil {
	/**
	 * 格式化
	 * 
	 */
	public static String formatAmount(double d) {
		// Grouping by threes plus at least two decimals prints 1234.5 as "1,234.50".
		DecimalFormat df = new DecimalFormat("#,###,###,###,###.##");
		df.setMinimumFractionDigits(2);
		return df.format(d);
	}

	/**
	 * 强制格式化
	 * 
	 */
	public static String formatAmountFixed(double d) {
		DecimalFormat df = new DecimalFormat("#,###,###,###,###.##");
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		return df.format(d);
	}

	// 格式化保留到小数第一位
	public static String formatOneDecimal(double d) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		return df.format(d);
	}

	// 格式化保留到小数x位
	public static String formatWithDigits(double d, int digit) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(digit);
		return df.format(d);
	}

	//格式化大数字
	public static String formatCount(int number) {
		// Above 10000 counts show in ten-thousands with "w", above 1000 with "k": 12345 gives
		// "12.3w", exactly 10000 gives "10.0k".
		if (number > Math.pow(10, 4)) {
			return String.format("%.1fw", number/10000f);
		} else if (number > Math.pow(10, 3)) {
			return String.format("%.1fk", number/1000f);
		}else{
			return String.format("%d", number);
		}
	}
}
