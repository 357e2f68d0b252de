/*
 * Drives MediaRecorderActivity under Robolectric. Each test starts CreationDevice, opens the
 * recorder for topic 3 named 每日一练, shows its preview surface, and stops the device afterwards.
 * Recording is started and stopped through onControl. The tests check the preview screen that the
 * recorder hands over to, and that leaving the recorder discards the file in VCamera's cache
 * folder.
 */
package com.yixia.camera.demo.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.CreationDevice;
import com.yixia.camera.VCamera;
import com.zennerel.yinyueba.AppHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The video recorder that questions and lessons open: a teacher records up to ten minutes. */
@RunWith(RobolectricTestRunner.class)
public class MediaRecorderActivityTest {
    private MediaRecorderActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000002", "123456");
        CreationDevice.start();
        screen = AppHost.launch(MediaRecorderActivity.class, new Intent().putExtra("topicId", 3).putExtra("topicName", "每日一练")).get();
        CreationDevice.showSurface(screen, R.id.sv_preview);
    }

    private String time() {
        return ((TextView) screen.findViewById(R.id.tv_time_tips)).getText().toString();
    }

    @After
    public void tearDown() {
        // Stopping the device after every test keeps it from running on into the next one.
        CreationDevice.stop();
    }

    @Test
    public void aRecordingIsPreviewedWithItsTopic() throws Exception {
        // Elapsed time over the ten-minute limit, at zero before recording.
        assertEquals("00:00/10:00", time());
        screen.onControl(null);
        // Confirm becomes enabled some time after recording starts; the wait allows six seconds.
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.iv_confirm).isEnabled(), 6));
        screen.onConfirm(null);
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5));
        Intent preview = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("每日一练", preview.getStringExtra("topicName"));
        // The video handed to the preview lies in VCamera's cache folder.
        assertTrue(preview.getStringExtra("videoPath").startsWith(VCamera.getVideoCachePath()));
    }

    @Test
    public void leavingARecordingAsksFirstAndThenDropsIt() throws Exception {
        screen.onControl(null);
        // A condition that never holds just lets a second of recording pass before the second
        // onControl stops it.
        AppHost.await(() -> false, 1);
        screen.onControl(null);
        File folder = new File(VCamera.getVideoCachePath());
        // One recording leaves exactly one entry in the cache folder.
        assertEquals(1, folder.list().length);
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认放弃这段视频？", shadowOf(dialog).getMessage().toString());
        // The negative button keeps both the recording and the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.await(() -> false, 1);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(screen::isFinishing, 2));
        String[] left = folder.list();
        // list() returns null once the folder itself is gone, which also counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }
}
