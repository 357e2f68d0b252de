package com.welranix.piano.util;

import java.util.regex.Pattern;

/**
 * Hex formatting of the bytes that go to and come from the piano, and the check of a Bluetooth
 * MAC address.
 */
public class MacAddress {
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Two upper-case hex digits, e.g. (byte) 0x82 gives "82" and 5 gives "05". */
    public static String byteToHex(byte b) {
        return new String(new char[]{DIGITS[(b >> 4) & 0x0f], DIGITS[b & 0x0f]});
    }

    /** The bytes as hex pairs separated by spaces, e.g. "82 00 01". */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(byteToHex(bytes[i]));
        }
        return builder.toString();
    }

    /** True for six colon-separated hex pairs such as "00:11:22:AA:BB:CC". */
    public static boolean isMacAddress(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }
}
