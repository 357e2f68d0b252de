package com.welranix.piano.util;

/**
 * CRC-16 of the firmware upgrade messages: polynomial 0x1021, start value 0 (the XMODEM form),
 * written high byte first.
 */
public class Crc16 {

    /**
     * Computes the CRC of length bytes of data starting at offset and writes it into crc[0]
     * (high byte) and crc[1] (low byte).
     */
    public static void computeCrc16(byte[] data, int length, byte[] crc, int offset) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            value ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 0x8000) != 0) {
                    value = (value << 1) ^ 0x1021;
                } else {
                    value <<= 1;
                }
            }
            value &= 0xffff;
        }
        crc[0] = (byte) (value >> 8);
        crc[1] = (byte) value;
    }
}
