/*
 * Keeps the last piano's MAC address and name as strings in one private SharedPreferences file,
 * and checks whether this app's process is in the foreground. The static methods share state only
 * through that file, each opening it by the same name, so a getter returns null until the matching
 * save has run or after clear.
 */
package com.jalritec.blepiano;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class PianoMacKeeper {
	public final static String PIANO_SHAREDPREFERENCES="PIANO_SHAREDPREFERENCES";
	public final static String PIANO_KEY_MAC = "PIANO_KEY_MAC";
	public final static String PIANO_KEY_NAME = "PIANO_KEY_NAME";
	
	public static void savePianoMac(Context context, String mac) {
		SharedPreferences sp =  context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		// commit writes before returning and blocks the caller; its success result is ignored,
		// here and in the other writers.
		sp.edit().putString(PIANO_KEY_MAC, mac).commit();
	}
	
	public static String getPianoMac(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		return sp.getString(PIANO_KEY_MAC, null);
	}


	public static void savePianoName(Context context, String name){
		SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		sp.edit().putString(PIANO_KEY_NAME, name).commit();
	}
	
	public static String getPianoName(Context context){
		SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		return sp.getString(PIANO_KEY_NAME, null);
	}
	
	

	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		// Erases MAC and name together, plus any other key stored in this file.
		sp.edit().clear().commit();

	}
	
	/**
	 * True only when a running process whose name equals the package name exactly has
	 * IMPORTANCE_FOREGROUND; a null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device
        
        ActivityManager activityManager = (ActivityManager) context.
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        boolean value = false;
        
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return value;

        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                value = true;
                break;
            }
        }
        return value;
    }
	

}
