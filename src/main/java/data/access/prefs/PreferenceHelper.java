package data.access.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default shared preferences. A value read under a
 * key that is missing, or that holds another type, gives the default passed in.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * Stores value under key as the type it has: String, Integer, Float or Boolean; any other
     * value is stored as its text, and null removes the key.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        try {
            return prefs(context).getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        try {
            return prefs(context).getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static float getFloat(Context context, String key, float defValue) {
        try {
            return prefs(context).getFloat(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            return prefs(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
