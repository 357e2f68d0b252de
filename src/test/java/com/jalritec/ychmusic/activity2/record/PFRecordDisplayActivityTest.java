package com.jalritec.ychmusic.activity2.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.Visualizer;
import android.view.View;

import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.CreationDevice;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

/** A recording played back with its waveform, then kept among the works of the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PFRecordDisplayActivityTest.DeviceVisualizer.class)
public class PFRecordDisplayActivityTest {

    /** The device's audio effects: waveforms of 128 to 1024 samples, captured up to 20 times a second. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Returns the minimum and maximum capture size, 128 and 1024 samples.
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer rates are in milliHertz, so 20000 means 20 captures per second.
            return 20000;
        }
    }

    @After
    public void tearDown() {
        // Stops the device started in the test so it does not carry into the next test, even when
        // an assertion failed.
        CreationDevice.stop();
    }

    @Test
    public void aRecordingPlaysWithItsWaveAndIsKeptAmongTheWorks() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        CreationDevice.start();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Sets the length to a 44-byte WAV header plus 2 bytes × 2 channels × 44100 = 176400
        // bytes, one second of 16-bit stereo at 44.1 kHz; the same 176444 total is checked on the
        // saved copy.
        new RandomAccessFile(new File(dir, "piano1.wav"), "rw").setLength(44 + 2 * 2 * 44100);
        try (FileOutputStream xml = new FileOutputStream(new File(dir, "piano1.xml"))) {
            xml.write("<score-partwise/>".getBytes("UTF-8"));
        }
        // audioPath is given without an extension, while scorePath names the XML file itself.
        Intent intent = new Intent().putExtra("audioPath", dir + "/piano1").putExtra("scorePath", dir + "/piano1.xml").putExtra("duration", 2000);
        PFRecordDisplayActivity screen = AppHost.launch(PFRecordDisplayActivity.class, intent).get();
        // The play button becomes selected once playback has started.
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.play_button).isSelected(), 5));
        assertTrue(AppHost.screenText(screen).contains("00:00/00:05"));

        // the sound being played is drawn as a wave
        Field field = PFRecordDisplayActivity.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = Shadow.extract(field.get(screen));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // Writes a sine wave of period 64 samples around 128 with amplitude 100, so
                    // values run 28 to 228; i=16 gives 228, stored as byte -28, matching
                    // Visualizer's unsigned 8-bit waveform.
                    waveform[i] = (byte) (128 + 100 * Math.sin(i * 2 * Math.PI / 64));
                }
                return Visualizer.SUCCESS;
            }
        });
        View wave = screen.findViewById(R.id.visualizerView);
        // Before any capture nothing has been drawn.
        assertEquals(0, CreationDevice.drawnPixels(wave));
        // One capture hands the sine data to the screen; more drawn pixels than the view is wide
        // shows a wave was drawn.
        visualizer.triggerDataCapture();
        assertTrue(CreationDevice.drawnPixels(wave) > wave.getWidth());

        // publishing needs a cover; keeping it copies the sound and score into the works
        screen.findViewById(R.id.btn2publish).performClick();
        // Publishing without a chosen cover is refused with this toast.
        assertEquals("请选择您的封面", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn2save).performClick();
        // Saving opens the works screen.
        assertEquals(PFWorksActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The cursor is closed by try-with-resources; the query picks the works of user id 1.
        try (Cursor works = screen.getContentResolver().query(PFWork.Work.CONTENT_URI, null, "USER_ID=1", null, null)) {
            assertTrue(works.moveToFirst());
            // The saved sound has the source's 176444-byte length, so the whole file was copied.
            assertTrue(new File(works.getString(works.getColumnIndex("WAV_PATH"))).length() == 44 + 2 * 2 * 44100);
            assertTrue(new File(works.getString(works.getColumnIndex("XML_PATH"))).isFile());
        }
    }
}
