package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalritec.blepiano.PianoDevice;
import com.jalritec.ychmusic.R;
import com.twobard.pianoview.Piano;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The practice piano: keys from the screen and from the Bluetooth piano reach the synthesizer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PFPianoActivityTest {

    /** The MIDI messages the synthesizer was given, e.g. "90 30 7F". */
    private static List<String> midi() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MidiDriver")) {
            if (!item.msg.startsWith("sfload")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The colour the keyboard shows at (x, y), drawn as the display draws it. */
    private static int shown(Piano piano, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(piano.getWidth(), piano.getHeight(), Bitmap.Config.ARGB_8888);
        piano.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void touch(Piano piano, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        piano.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void screenAndBluetoothKeysSoundThroughTheSynthesizer() {
        ActivityController<PFPianoActivity> controller = Robolectric.buildActivity(PFPianoActivity.class).setup();
        PFPianoActivity activity = controller.get();
        Piano piano = (Piano) activity.findViewById(R.id.piano_keys);
        piano.layout(0, 0, 1400, 300); // 24 keys: 14 white keys of 100 px
        ShadowLog.clear();

        touch(piano, MotionEvent.ACTION_DOWN, 50, 250);   // first C
        touch(piano, MotionEvent.ACTION_UP, 50, 250);
        // the Bluetooth piano's fifth key (tag 5) goes down and up, as PianoDevice reports it
        activity.onJCommand(5, 100, 1);
        // its E (the third white key, x 200-300) shows down, unlike D and F beside it, until it comes up
        int up = shown(piano, 150, 250);
        assertNotEquals(up, shown(piano, 250, 250));
        assertEquals(up, shown(piano, 350, 250));
        activity.onJCommand(5, 0, 0);
        assertEquals(up, shown(piano, 250, 250));

        List<String> sent = midi();
        assertEquals(sent.toString(), 4, sent.size());
        assertTrue(sent.get(0).startsWith("90 ") && sent.get(0).endsWith(" 7F"));
        int screenNote = Integer.parseInt(sent.get(0).substring(3, 5), 16);
        int pianoNote = Integer.parseInt(sent.get(2).substring(3, 5), 16);
        assertEquals(String.format("80 %02X 00", screenNote), sent.get(1));
        assertEquals(screenNote + 4, pianoNote);
        assertEquals(String.format("80 %02X 00", pianoNote), sent.get(3));

        // the key count and the modulation wheel of the Bluetooth piano
        activity.onJCommand(PianoDevice.MIDI_PIANO_KEY_TAG_TOTAL_NUM, 49, 1);
        activity.onJCommand(PianoDevice.MIDI_PIANO_KEY_TAG_MODULATION, 64, 1);
        assertEquals("B0 01 40", midi().get(4));
        controller.pause().stop().destroy();
    }
}
