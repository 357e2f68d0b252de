/*
 * Stand-in for Facebook's SoLoader (served, but it unpacks and loads native libraries, which the
 * JVM host can't): the two members Fresco calls. Libraries load as System.loadLibrary would, so a
 * library that isn't there fails the same way it would on a device without it.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, int flags) {
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
