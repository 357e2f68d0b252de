package com.welranix.piano;

/**
 * The callbacks of the piano SDK: discovery (BluetoothDeviceFinder), connection and piano events
 * (BluetoothConnectClient through BluetoothPianoController), firmware upgrade and battery.
 */
public interface BluetoothListenerInterface {

    /** Scan progress of BluetoothDeviceFinder. */
    interface DeviceFinderListener {
        void onDeviceFindStarted();

        /** name may be null while the remote name is still unknown. */
        void onNewDeviceFound(String name, String mac);

        void onDeviceFindFinished();
    }

    /** Connection state of the one piano the client talks to. */
    interface BluetoothConnectListener {
        void onDeviceConnecting(String name, String address);

        void onDeviceConnected(String name, String address);

        void onDeviceConnectFailed(String name, String address);

        void onDeviceConnectLost(String name, String address);
    }

    /** Events decoded from the piano's messages. */
    interface OnPianoEventListener {
        /** index is the key (1 to 127), velocity 0 to 127. */
        void onKeyeventReceived(int index, int velocity, boolean pressed);

        void onPitchChanged(int value);

        void onModulationWheelChanged(int value);

        void onModeStatusChanged(boolean enabled);

        void onSelectStatusChanged(boolean pressed);

        /** Number of keys of the piano. */
        void onPianoAmountReceived(int amount);
    }

    /** Firmware upgrade progress (0 to 100) and outcome. */
    interface IFirmwareUpdateListener {
        void onProgess(int progress);

        void onComplete(boolean success);
    }

    interface IPianoBatteryListener {
        /** value is the battery level in percent, -1 while charging. */
        void onBatteryStatusChanged(boolean charging, boolean fullyCharged, int value);
    }

    interface IPianoLowBatteryListener {
        void onBatteryLessThan10();

        void onBatteryLessThan20();
    }
}
