/*
 * Reassembles the piano's byte stream into fixed three-byte packets and routes each by its first
 * byte: input events go to the listener, while 0x82 status replies and 0x83 upgrade replies go
 * directly to the client. onDataArrived keeps leftover bytes between calls in buffer, so it relies
 * on being called from one thread at a time, as the client's main-looper handler does.
 */
package com.welranix.piano;

import com.welranix.piano.util.MacAddress;
import com.welranix.piano.util.SdkLog;

class BluetoothDataDecoder {
    byte[] buffer = new byte[1024];
    int bufferLength = 0;
    private OnDataParsedListener listener;
    private BluetoothConnectClient client;

    public BluetoothDataDecoder(BluetoothConnectClient client) {
        this.client = client;
    }

    /**
     * Appends the new bytes after any leftover, consumes whole packets, and moves a trailing
     * partial packet to the front. Example: 1 leftover byte plus 7 new gives 8; packets at 0 and 3
     * are parsed, and the 2 bytes at 6 become the new leftover.
     */
    void onDataArrived(byte[] dataArrived, int len) {
        if (len < 0 || len > dataArrived.length) {
            SdkLog.logError("invalid data length: " + len);
            return;
        }
        // The buffer grows to fit rather than discarding data, and it never shrinks.
        if (bufferLength + len > buffer.length) {
            byte[] larger = new byte[bufferLength + len];
            System.arraycopy(buffer, 0, larger, 0, bufferLength);
            buffer = larger;
        }
        System.arraycopy(dataArrived, 0, buffer, bufferLength, len);
        int dataSize = len + bufferLength;
        int nub = 0;
        if (dataSize >= 1024) {
            SdkLog.logDebug("size" + dataSize);
        }
        while (nub < dataSize) {
            byte[] parsedDataArray = new byte[3];
            if (nub + parsedDataArray.length > dataSize) {
                // 不足一个完整数据包，保留到下次拼接
                System.arraycopy(buffer, nub, buffer, 0, dataSize - nub);
                bufferLength = dataSize - nub;
                return;
            } else {
                System.arraycopy(buffer, nub, parsedDataArray, 0, parsedDataArray.length);
                parsePacket(parsedDataArray, parsedDataArray.length);
                nub += parsedDataArray.length;
            }
        }
        bufferLength = 0;
    }


    // 每个数据包3字节：byte0 为事件类型，byte1、byte2 为参数
    void parsePacket(byte[] data, int len) {
        if (len == 3 && listener != null) {
            String eventHex = MacAddress.byteToHex(data[0]);
            String xAxis = MacAddress.byteToHex(data[1]);
            String yAxis = MacAddress.byteToHex(data[2]);

            // A positive first byte, 0x01 to 0x7F since Java bytes are signed, is a key index;
            // velocity is the second byte read as unsigned, and any nonzero third byte means
            // pressed.
            if (data[0] > 0 && data[0] <= 128) {
                // keyevent
                listener.onKeyeventReceived(data[0], Integer.parseInt(xAxis, 16), data[2] == 0 ? false : true);
            } else if (eventHex.equalsIgnoreCase("f5")) {
                if (xAxis.equalsIgnoreCase("01")) {
                    listener.onModeStatusChanged(yAxis.equalsIgnoreCase("01"));
                } else if (xAxis.equalsIgnoreCase("02")) {
                    listener.onSelectStatusChanged(yAxis.equalsIgnoreCase("01"));
                }
            } else if (eventHex.equalsIgnoreCase("E0")) {
                byte pitch = data[1];
                // Signed bytes combine as data[2]*128 + data[1]; for 0x40 and 0x10 that is
                // 64*128+16 = 8208.
                int value = data[2] * 128 + pitch;
                listener.onPitchReceived(value);
            } else if (eventHex.equalsIgnoreCase("B0")) {
                // 调制轮转动
                listener.onModulationWheelReceived(data[2]);
            } else if (eventHex.equalsIgnoreCase("82")) {
                // 钢琴按键数
                // 钢琴当前模式
                if (xAxis.equalsIgnoreCase("00")) {
                    listener.onPianoAttributeReceived(data[2]);
                } else {
                    // Sub-codes 01 to 05 update client status: the battery reading is passed
                    // unsigned, the others as raw signed bytes, and unknown sub-codes are ignored.
                    if (xAxis.equalsIgnoreCase("01")) {
                        // update battery value
                        client.onBatteryReceived(Integer.parseInt(yAxis, 16));
                    } else if (xAxis.equalsIgnoreCase("02")) {
                        // charge status
                        client.onChargeStatusReceived(data[2]);
                    } else if (xAxis.equalsIgnoreCase("03")) {
                        // charge full
                        client.onFullStatusReceived(data[2]);
                    } else if (xAxis.equalsIgnoreCase("04")) {
                        // piano mode
                        client.setPianoMode(data[2]);
                    } else if (xAxis.equalsIgnoreCase("05")) {
                        // piano model
                        client.setPianoModel(data[2]);
                    }
                }
            } else if (data[0] == (byte) 131 || data[0] ==(byte)(0x83) ||eventHex.equalsIgnoreCase("83")) {
                // Upgrade replies are selected by the third byte: 00 ready, 01 send the next
                // packet, 02 failed, 03 succeeded.
                if (yAxis.equalsIgnoreCase("00")) {
                    client.onUpgradeReady();
                } else if (yAxis.equalsIgnoreCase("01")) {
                    client.sendNextFirmwarePacket();
                } else if (yAxis.equalsIgnoreCase("02")) {
                    client.onUpgradeComplete(false);
                } else if (yAxis.equalsIgnoreCase("03")) {
                    client.onUpgradeComplete(true);
                }
            }
        } else {
            // Reached when no listener is set; the packet is then dropped.
            SdkLog.logError("len: " + len + ", mDataParsedListener: " + listener);
        }
    }

    void setListener(OnDataParsedListener listener) {
        this.listener = listener;
    }

    interface OnDataParsedListener {
        void onKeyeventReceived(int index, int velocity, boolean pressed);

        void onModulationWheelReceived(int value);

        void onModeStatusChanged(boolean isStart);

        void onSelectStatusChanged(boolean isStart);

        void onPitchReceived(int pitch);

        void onPianoAttributeReceived(int pianoNub);
    }
}
