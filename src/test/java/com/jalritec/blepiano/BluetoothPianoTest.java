/*
 * Drives the piano connection dialog through Robolectric's Bluetooth shadows. setUp clears the
 * SDK's singleton instances and builds a PianoConnector whose listener records each callback as a
 * string in events. openDialog starts a scan and returns the dialog it shows, and found broadcasts
 * a discovered device. connect clicks the first listed row and lets a FakePiano on the same
 * address answer the start-up queries. PianoSocketShadow hands the SDK's insecure socket request
 * the same shadowed socket FakePiano reads and writes, so the tests can compare events, dialog
 * texts, saved preferences and the bytes the app wrote.
 */
package com.jalritec.blepiano;

import static com.jalritec.blepiano.FakePiano.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welranix.piano.BluetoothDeviceFinder;
import com.welranix.piano.BluetoothPianoController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The piano dialog driven as a Bluetooth piano would drive it: scan results, socket bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PianoSocketShadow.class)
public class BluetoothPianoTest {
    private static final String MAC = "00:11:22:AA:BB:CC";

    private Activity activity;
    private PianoConnector connector;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons outlive a test; each test starts with fresh ones
        for (Class<?> type : new Class<?>[]{BluetoothDeviceFinder.class, BluetoothPianoController.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed as their own declaring class are cleared, which are the
                // singleton holders. Passing null as the target works because those fields are
                // static.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Permissions are granted and the adapter enabled before the connector is built, so the
        // scan runs with Bluetooth on and permitted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connector = new PianoConnector(activity);
        connector.setListener(new BluetoothDeviceDialog.ConnectorListener() {
            public void onJConnected() {
                events.add("connected");
            }

            public void onJDisconnected(int errorType) {
                events.add("disconnected " + errorType);
            }

            public void onJCommand(int tag, int value, int down) {
                // Commands are recorded as "tag value down", the form the message test compares
                // against.
                events.add(tag + " " + value + " " + down);
            }
        });
    }

    private BluetoothDeviceDialog openDialog() {
        connector.scan();
        // Idling the main looper runs the posted work that shows the dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (BluetoothDeviceDialog) ShadowDialog.getLatestDialog();
    }

    private void found(String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Idling after the broadcast lets the dialog's receiver handle it before the caller
        // inspects the list.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(BluetoothDeviceDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the dialog, lists the piano, picks it and answers the start-up queries. */
    private FakePiano connect(BluetoothDeviceDialog dialog) throws Exception {
        found("Smart Piano", MAC);
        ListView list = (ListView) dialog.findViewById(R.id.new_devices);
        // Row 0 is the piano just found. Clicking it starts the connection that FakePiano then
        // answers on the shared socket.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FakePiano piano = new FakePiano(MAC);
        piano.answerStartup();
        // connect fails the test unless the listener hears "connected" within FakePiano's
        // eight-second wait.
        assertTrue(await(() -> events.contains("connected")));
        return piano;
    }

    @Test
    public void foundPianosAreListedOnceEach() {
        BluetoothDeviceDialog dialog = openDialog();
        found("Smart Piano", MAC);
        // A device with no name still gets a row, while the repeated address adds none, so two
        // rows remain.
        found(null, "00:11:22:AA:BB:DD");
        found("Smart Piano", MAC);

        ListView list = (ListView) dialog.findViewById(R.id.new_devices);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Smart Piano", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.mac)).getText().toString());
        // The title reports the number of listed devices.
        assertEquals("搜索到2个设备", text(dialog, R.id.title_new_devices));

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once discovery finishes, the scan button shows again so a new scan can be started.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_scan).getVisibility());
    }

    @Test
    public void pickedPianoConnectsAndIsRemembered() throws Exception {
        BluetoothDeviceDialog dialog = openDialog();
        connect(dialog);

        // A successful connection stores the piano's address and name.
        assertEquals(MAC, PianoMacKeeper.getPianoMac(activity));
        assertEquals("Smart Piano", PianoMacKeeper.getPianoName(activity));
        assertTrue(connector.isConnected());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.device_info).getVisibility());
        assertEquals("Smart Piano", text(dialog, R.id.device_info_name));
        // no activation service is reachable here: the piano stays unactivated
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MAC, false));
    }

    @Test
    public void keyPedalAndSizeMessagesReachTheListener() throws Exception {
        BluetoothDeviceDialog dialog = openDialog();
        FakePiano piano = connect(dialog);

        // Each message is three bytes, and the listener receives them in order as tag, value and
        // down flag.
        piano.send(0x3C, 0x40, 0x01,  // key 60 down, velocity 64
                0x3C, 0x00, 0x00,     // key 60 up
                0xF5, 0x01, 0x01,     // left pedal down
                0xF5, 0x02, 0x00,     // right pedal up
                0x82, 0x00, 0x04);    // four octaves
        // Waiting for the last message is enough, because the next assertion checks the whole list
        // in arrival order. The pedals arrive as tags 135 and 136 with value 127, and the
        // four-octave size as tag 150 with value 48.
        assertTrue(await(() -> events.contains("150 48 1")));
        assertEquals(List.of("connected", "60 64 1", "60 0 0", "135 127 1", "136 127 0", "150 48 1"), events);
        assertEquals("琴键:4个八度", text(dialog, R.id.device_info_num));
    }

    @Test
    public void lightCommandsGoToThePiano() throws Exception {
        FakePiano piano = connect(openDialog());

        // Light on for key 60 is written as 3C 7F 01, light off as 3C 00 00, and all lights on as
        // 81 00 01.
        connector.writeLightOn(60, true);
        connector.writeLightOn(60, false);
        connector.writeAllLightOn(true);
        // The wait's result is ignored. The assertion after it repeats the check, and on failure
        // it prints everything written, start-up queries included.
        await(() -> {
            try {
                return piano.commands().contains("3C 7F 01 3C 00 00 81 00 01");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertTrue(piano.commands(), piano.commands().contains("3C 7F 01 3C 00 00 81 00 01"));
    }
}
