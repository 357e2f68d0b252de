/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the picture size of a video call.
 */
package com.yuntongxun.ecsdk;

public class VideoRatio {
    private final String callId;
    private final int width;
    private final int height;

    public VideoRatio(String callId, int width, int height) {
        this.callId = callId;
        this.width = width;
        this.height = height;
    }

    public String getCallId() {
        return callId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
