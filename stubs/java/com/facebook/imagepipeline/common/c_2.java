/*
 * Stand-in for an obfuscated Fresco class that no served package holds (Fresco 0.14.1 is served,
 * this name is not): the resize options the app passes with an image load, i.e. Fresco's own
 * ResizeOptions for a width and height in pixels.
 */
package com.facebook.imagepipeline.common;

public class c_2 extends ResizeOptions {

    public c_2(int width, int height) {
        super(width, height);
    }
}
