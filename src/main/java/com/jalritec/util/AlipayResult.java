/*
 * Splits the raw string at each ';' and, for the three known keys, keeps the text between "key={"
 * and the last '}' of that part. parse must run before the getters, which otherwise return null,
 * and an empty or null string leaves all three null.
 */
package com.jalritec.util;

import android.text.TextUtils;

/**
 * Reads the string that the Alipay client hands back, made of parts like
 * "resultStatus={9000};memo={...};result={...}".
 */
public class AlipayResult {

    private final String rawResult;
    private String resultStatus;
    private String memo;
    private String result;

    public AlipayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus is tested before result because "resultStatus" also starts with
            // "result".
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        int start = part.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // For "memo={ok}" start is 6 and end is 8, giving "ok"; with no closing brace, the rest of
        // the part is returned.
        int end = part.lastIndexOf("}");
        return end >= start ? part.substring(start, end) : part.substring(start);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Fields that were not set print as "null".
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
