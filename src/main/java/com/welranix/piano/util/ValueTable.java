package com.welranix.piano.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lookup tables of the piano SDK.
 */
public class ValueTable {
    /**
     * The piano reports its charge as 0 to 100. Read in ascending order, the first key above the
     * reported value gives the level shown, in steps of 10: 0 to 4 is 0, 5 to 14 is 10, ...,
     * 95 to 100 is 100. Anything above 100 is not a valid report.
     */
    public static final Map<Integer, Integer> batteryTable;

    static {
        Map<Integer, Integer> table = new LinkedHashMap<>();
        for (int level = 0; level <= 100; level += 10) {
            table.put(level == 100 ? 101 : level + 5, level);
        }
        batteryTable = Collections.unmodifiableMap(table);
    }
}
