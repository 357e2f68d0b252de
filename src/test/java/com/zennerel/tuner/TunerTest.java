/*
 * Tests the tuner's MainActivity by feeding synthetic sine tones through ShadowAudioRecord and
 * reading the note, string number and cents it shows. Each test first plays silence, starts the
 * screen and idles the main looper. It then switches the source to a tone and polls with await
 * until the display changes. tearDown destroys the activity and clears the source so no tone
 * carries into the next test. Instrument and string choices go through the activity's own click
 * handlers.
 */
package com.zennerel.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Tunes through the screen: a tone reaches AudioRecord as a microphone would deliver it. */
@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    private ActivityController<MainActivity> controller;

    /** Plays a sine tone of the given frequency and amplitude into every AudioRecord. */
    static void playTone(double frequency, double amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter is kept across reads, so the sine's phase continues from one
            // buffer to the next instead of restarting.
            private long n;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, n++) {
                    // Uses 22050 samples per second and scales by 32767, the largest short, so
                    // amplitude 1 is full scale; a frequency or amplitude of 0 gives all zeros.
                    audioData[offsetInShorts + i] = (short) (32767 * amplitude * Math.sin(2 * Math.PI * frequency * n / 22050));
                }
                return sizeInShorts;
            }
        });
    }

    /** Starts the screen in silence, so that the fragments are in place before a tone arrives. */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds; the looper is idled each round so UI updates
        // posted from the audio work reach the views.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private String note() {
        // Note name with octave, then the string number, e.g. "E4 string 1".
        return text(R.id.activity_textView_big) + text(R.id.activity_textView_small) + " string " + text(R.id.xian_num);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void sharpToneShowsItsStringAndHowFarOffItIs() throws Exception {
        playTone(0, 0);
        start();
        playTone(335, 0.5);
        assertTrue(await(() -> !text(R.id.pointer_text).isEmpty()));
        // 335 Hz against E4 at about 329.63 Hz is 1200·log2(335/329.63) ≈ 28 cents sharp, and the
        // check allows 2 either way.
        assertEquals("E4 string 1", note());
        int cents = Integer.parseInt(text(R.id.pointer_text));
        assertTrue("cents " + cents, Math.abs(cents - 28) <= 2);
    }

    @Test
    public void tunedLowerStringIsFoundAutomatically() throws Exception {
        playTone(0, 0);
        start();
        // 246.94 Hz is B3 itself, so the pointer text stays empty for an in-tune string.
        playTone(246.94, 0.5);
        assertTrue(await(() -> text(R.id.xian_num).equals("2")));
        assertEquals("B3 string 2", note());
        assertEquals("", text(R.id.pointer_text));
    }

    @Test
    public void chosenInstrumentMatchesItsOwnStrings() throws Exception {
        playTone(0, 0);
        MainActivity activity = start();
        // Passes the pipa button from the fragment tagged "select" as the clicked view, as a tap
        // would.
        activity.onYueqiSelect(activity.getSupportFragmentManager().findFragmentByTag("select").getView().findViewById(R.id.btn_pipa));
        assertEquals("琵琶", text(R.id.activity_textView));
        playTone(220, 0.5);
        assertTrue(await(() -> text(R.id.xian_num).equals("4")));
        assertEquals("A3 string 4", note());
        // a screen made anew (a turn of the device) keeps the chosen instrument
        playTone(0, 0);
        // Silence is played before recreating, so the new screen starts the way start() does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        playTone(220, 0.5);
        assertTrue(await(() -> text(R.id.xian_num).equals("4")));
        assertEquals("A3 string 4", note());
    }

    @Test
    public void guitarAfterTheGuzhengUsesItsOwnStrings() throws Exception {
        playTone(0, 0);
        MainActivity activity = start();
        View select = activity.getSupportFragmentManager().findFragmentByTag("select").getView();
        activity.onYueqiSelect(select.findViewById(R.id.btn_guzheng));
        playTone(246.94, 0.5);
        assertTrue(await(() -> text(R.id.xian_num).equals("12")));
        playTone(0, 0);
        // Lets the silence reach the tuner before the instrument is switched.
        Thread.sleep(300);
        activity.onYueqiSelect(select.findViewById(R.id.btn_guitar));
        playTone(335, 0.05); // quieter than the guzheng's last reading: no pluck
        assertTrue(await(() -> !text(R.id.pointer_text).isEmpty()));
        assertEquals("E4 string 1", note());
    }

    @Test
    public void quietOrOutOfRangeSoundsChangeNothing() throws Exception {
        playTone(0, 0);
        start();
        // 32767 × 0.00002 ≈ 0.66, which the short cast truncates to 0 for every sample, so this is
        // silence in effect; the negated await waits the full five seconds.
        playTone(246.94, 0.00002);
        assertTrue(!await(() -> text(R.id.xian_num).equals("2")));
        playTone(1500, 0.5);
        // 1500 Hz must leave string 1 shown with no cents, again over a full five-second wait.
        assertTrue(!await(() -> !text(R.id.xian_num).equals("1") || !text(R.id.pointer_text).isEmpty()));
    }

    @Test
    public void tappedStringShowsItsNoteAndLeavesAutoMode() throws Exception {
        playTone(0, 0);
        MainActivity activity = start();
        activity.findViewById(R.id.guitarxian_3).performClick();
        assertEquals("G3 string 3", note());
        // A tapped string turns the auto checkbox off.
        assertTrue(!((android.widget.CheckBox) activity.findViewById(R.id.string_auto)).isChecked());
    }
}
