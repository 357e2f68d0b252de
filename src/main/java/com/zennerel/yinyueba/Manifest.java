/*
 * Holds permission names as string constants, so code can refer to each name without repeating the
 * literal.
 */
package com.zennerel.yinyueba;

public final class Manifest {
    public static final class permission {
        public static final String INCOMING_CALL=
            "com.zennerel.yinyueba.permission.INCOMING_CALL";
        public static final String RECEIVE_MSG=
            "com.zennerel.yinyueba.permission.RECEIVE_MSG";
        public static final String yinyueba=
                "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.zennerel.yinyueba";
    }
}
