package com.jalritec.yinyueba.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
    public static boolean putString(Context context,String key, String value) {
        // Reads and writes must use the same private "YinYueBa" file, so keep this name in step
        // with getString.
        SharedPreferences sp = context.getSharedPreferences("YinYueBa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded.
        return editor.commit();
    }
    public static String getString(Context context,String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("YinYueBa", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }
}
