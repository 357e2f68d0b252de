/*
 * Records a take on the stave recording screen while CreationDevice plays three timed notes, then
 * checks the recognized score, the preview and what is handed to publishing. setUp starts the
 * device and queues the notes before it launches the screen, and tearDown stops the device after
 * each test. The screen counts down from three and then records; its clock shows elapsed time over
 * a ten-minute limit. The second test drops a take in the preview and checks that the countdown
 * starts over and holds while the screen is paused.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalritec.model.WorkEntity;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Recording a stave: the notes played are recognized into a score, previewed and taken to publishing. */
@RunWith(RobolectricTestRunner.class)
public class PFRecordStaveActivityTest {
    private ActivityController<PFRecordStaveActivity> controller;
    private PFRecordStaveActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        CreationDevice.start();
        // Each row is a MIDI note with its start and end in seconds. 67, 65 and 64 are G, F and E,
        // the steps the score must show in that order.
        CreationDevice.play(new double[][] {{67, 0.6, 1.1}, {65, 1.6, 2.1}, {64, 2.6, 3.1}});
        controller = AppHost.launch(PFRecordStaveActivity.class, null);
        screen = controller.get();
    }

    private String time() {
        return ((TextView) screen.findViewById(R.id.tv_time_tips)).getText().toString();
    }

    @After
    public void tearDown() {
        CreationDevice.stop();
    }

    @Test
    public void playedNotesBecomeAStaveThatIsPreviewedAndPublished() throws Exception {
        assertEquals("3", ((TextView) screen.findViewById(R.id.tv_count_down)).getText().toString());
        // The control turning selected marks the end of the countdown and the start of recording.
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.iv_control).isSelected(), 5));
        // paused before three seconds, the take can be neither kept nor dropped
        AppHost.await(() -> time().startsWith("00:01"), 3);
        screen.onControl(null);
        assertFalse(screen.findViewById(R.id.iv_confirm).isEnabled());
        assertFalse(screen.findViewById(R.id.iv_delete).isEnabled());
        screen.onControl(null);
        // Recording resumes and runs to four seconds, past the last note's end at 3.1 s, before
        // the take is kept.
        assertTrue(AppHost.await(() -> time().equals("00:04/10:00"), 6));
        screen.onConfirm(null);

        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5));
        Intent previewIntent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        String scorePath = previewIntent.getStringExtra("scorePath");
        String score = new String(Files.readAllBytes(new File(scorePath).toPath()), StandardCharsets.UTF_8);
        // (?s) lets "." cross line breaks, so the steps may sit anywhere in the XML but must come
        // as G, F, E in that order.
        assertTrue(score, score.matches("(?s).*<step>G</step>.*<step>F</step>.*<step>E</step>.*"));

        AudioPreviewActivity preview = (AudioPreviewActivity) AppHost.follow(screen).get();
        ShadowWebView stave = shadowOf(AppHost.first(preview.findViewById(R.id.wv_stave), WebView.class));
        assertTrue(stave.getLastLoadedUrl(), stave.getLastLoadedUrl().endsWith("/octave.html?filename=" + scorePath));
        preview.onConfirm(null);
        WorkEntity work = (WorkEntity) shadowOf(preview).getNextStartedActivity().getSerializableExtra("data");
        // The audioPath extra has no extension; the work's path is the same path with ".wav"
        // added.
        assertEquals(previewIntent.getStringExtra("audioPath") + ".wav", work.getAudioPath());
        assertEquals(scorePath, work.getXmlPath());
        // the take's sound, up to the last note (from 2.6 s); the screen's clock counts its ticks, not the sound
        assertTrue(new File(work.getAudioPath()).length() > 44 + (long) (2.6 * CreationDevice.RATE) * 2);
    }

    @Test
    public void aTakeDroppedInThePreviewStartsTheCountdownAgain() throws Exception {
        // Three seconds is enough for the take to be kept, unlike the paused take in the first
        // test.
        assertTrue(AppHost.await(() -> time().equals("00:03/10:00"), 8));
        screen.onConfirm(null);
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5));
        Activity preview = AppHost.follow(screen).get();
        preview.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认放弃这段音频？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(preview::isFinishing, 2));
        // Hands the preview's result code back to the record screen, as Android does when a screen
        // started for a result finishes.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(preview).getResultCode(), null);

        // The clock is back at zero, and the control is off while the countdown runs again.
        assertEquals("00:00/10:00", time());
        assertFalse(screen.findViewById(R.id.iv_control).isEnabled());
        // left during the count-down, the screen records nothing until it is back
        controller.pause();
        // The condition never holds, so this only lets four seconds pass while paused, longer than
        // the three-second countdown.
        AppHost.await(() -> false, 4);
        assertFalse(screen.findViewById(R.id.iv_control).isSelected());
        controller.resume();
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.iv_control).isSelected(), 5));
    }
}
