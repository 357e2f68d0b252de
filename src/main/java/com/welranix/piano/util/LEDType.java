package com.welranix.piano.util;

/**
 * LED modes of the piano's key lights; the value is the last byte of the mode command
 * (0x81 0x00 value).
 */
public enum LEDType {
    /** All key lights off. */
    TYPE_ALL_CLOSE(0x00),
    /** All key lights on. */
    TYPE_ALL_OPEN(0x01);

    private final int value;

    LEDType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
