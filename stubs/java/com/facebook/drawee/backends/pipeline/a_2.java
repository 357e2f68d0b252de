/*
 * Stand-in for an obfuscated Fresco class that no served package holds (Fresco 0.14.1 is served,
 * this name is not): the entry point the app calls for a new controller builder. It hands on to
 * Fresco's own builder.
 */
package com.facebook.drawee.backends.pipeline;

public class a_2 {

    /** A new controller builder; Fresco must have been initialized. */
    public static c_2 a() {
        return new c_2(Fresco.newDraweeControllerBuilder());
    }
}
