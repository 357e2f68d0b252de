/*
 * Holds a fixed 11025-byte sample array, allocated once at construction.
 */
package com.zennerel.tuner.buffer;

/**
 * 保存音频数据的缓存区
 */

public class SampleBuffer {

    byte [] samples;

    public SampleBuffer(){
        samples = new byte[11025];
    }


}
