/*
 * URL-encodes a value for a query string using the given charset.
 */
package com.jalritec.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class UrlUtils {

    /** URL-encodes a query value; null gives "". */
    public static String encode(String value, String charset) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            // If the charset name is not supported, the value is returned without encoding.
            return value;
        }
    }
}
