/*
 * Drives CreationGenerateActivity through its video, audio and picture modes, then follows each
 * result into the preview and publish screens. setUp has to run in a fixed order: start the app,
 * sign in, start CreationDevice, launch the screen, and only then show the preview surface, which
 * needs the launched view. tearDown stops the device after each test. Results are checked through
 * the intents the screens start, through files on disk, and through records in AppHost.store. The
 * video test checks that a recording of at least three seconds can go on, while a shorter part can
 * only be deleted.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.model.WorkEntity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.AudioPreviewActivity;
import com.jalritec.ychmusic.activity.CreationDevice;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.yixia.camera.demo.ui.record.MediaPreviewActivity;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Recording a video or an audio work on the creation screen, then previewing it. */
@RunWith(RobolectricTestRunner.class)
public class CreationGenerateActivityTest {
    private CreationGenerateActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        CreationDevice.start();
        // Starts the screen with zero ids, empty strings and an empty list of extras.
        screen = AppHost.launch(CreationGenerateActivity.class, CreationGenerateActivity.createIntent(
                RuntimeEnvironment.getApplication(), 0, "", 0, "", 0, new ArrayList<String>())).get();
        CreationDevice.showSurface(screen, R.id.sv_preview);
    }

    /**
     * Reads the clock label, "elapsed/limit" in mm:ss.
     */
    private String time() {
        return ((TextView) screen.findViewById(R.id.tv_time_tips)).getText().toString();
    }

    @After
    public void tearDown() {
        CreationDevice.stop();
    }

    @Test
    public void recordedVideoPartsAreJoinedPreviewedAndTakenToPublishing() throws Exception {
        View confirm = screen.findViewById(R.id.iv_confirm);
        screen.findViewById(R.id.iv_control).performClick();
        // a countdown of three seconds, then recording; the next step opens after three seconds
        assertTrue(AppHost.await(() -> confirm.getVisibility() == View.VISIBLE, 5));
        // The confirm button becomes visible when recording begins, but it is enabled only once
        // three seconds have been recorded.
        assertFalse(confirm.isEnabled());
        assertTrue(AppHost.await(confirm::isEnabled, 5));
        // Any elapsed time from 3 to 5 seconds is accepted against the 05:00 limit, to allow for
        // timing, and the actual text is shown if it fails.
        assertTrue(time(), time().matches("00:0[3-5]/05:00"));
        confirm.performClick();

        // Uses peek rather than get, so that AppHost.follow can still launch this preview
        // afterwards.
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5));
        Intent preview = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertTrue(preview.getStringExtra("videoPath").endsWith(".mp4"));
        assertTrue(new File(preview.getStringExtra("videoPath")).length() > 0);
        // At least 3000 ms, matching the three seconds needed before confirm was enabled.
        assertTrue(preview.getIntExtra("duration", 0) >= 3000);
        // the device's decoder shows the video's first frame
        ShadowMediaMetadataRetriever.addFrame(preview.getStringExtra("videoPath"), 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

        Activity previewScreen = AppHost.follow(screen).get();
        assertEquals(MediaPreviewActivity.class, previewScreen.getClass());
        CreationDevice.showTexture(previewScreen, R.id.vv_preview);
        // The loading indicator hides once the preview is ready to show the video.
        assertTrue(AppHost.await(() -> previewScreen.findViewById(R.id.pb_loading).getVisibility() == View.GONE, 5));
        // The screen text must show a total of 00:05; the full text is shown on failure.
        assertTrue(AppHost.screenText(previewScreen), AppHost.screenText(previewScreen).contains("/00:05"));
        ((MediaPreviewActivity) previewScreen).onConfirm(null);
        Intent publish = shadowOf(previewScreen).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        WorkEntity work = (WorkEntity) publish.getSerializableExtra("data");
        assertEquals(preview.getStringExtra("videoPath"), work.getVideoPath());

        PublishActivity publishScreen = AppHost.launch(PublishActivity.class, publish).get();
        // The record count is taken before the upload, so the new record is the one found at this
        // index afterwards.
        int musics = AppHost.store().list("musics").size();
        ((PFHeader) publishScreen.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        assertEquals("开始上传作品", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.await(() -> AppHost.store().list("musics").size() > musics, 10));
        JsonObject music = AppHost.store().list("musics").get(musics);
        // Both the uploaded video and its picture must be linked by positive ids.
        assertTrue(music.toString(), music.get("video").getAsInt() > 0 && music.get("img").getAsInt() > 0);
    }

    @Test
    public void deletingTheOnlyPartStartsOverWithImport() throws Exception {
        screen.findViewById(R.id.iv_control).performClick();
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.iv_confirm).getVisibility() == View.VISIBLE, 5));
        AppHost.await(() -> false, 1);
        // Stopped after about one second, so this part stays under the three-second minimum.
        screen.findViewById(R.id.iv_control).performClick();
        // under three seconds: the part can be deleted but not taken further
        assertFalse(screen.findViewById(R.id.iv_confirm).isEnabled());
        assertTrue(screen.findViewById(R.id.iv_delete).isEnabled());
        screen.findViewById(R.id.iv_delete).performClick();
        // With the only part deleted, the screen returns to its starting state: import is offered,
        // confirm is hidden and the clock reads zero.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_import).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_confirm).getVisibility());
        assertEquals("00:00/05:00", time());
    }

    @Test
    public void aVideoPickedFromTheGalleryIsImportedAndPreviewed() throws Exception {
        screen.findViewById(R.id.iv_import).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Importing opens a chooser limited to video types.
        assertEquals("video/*", chooser.getType());
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.mp4");
        // 1024 zero bytes are enough to stand as the picked file.
        Files.write(video.toPath(), new byte[1024]);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Activity importing = AppHost.follow(screen).get();
        // The importing screen opens the preview on its own, for a result, with the picked file's
        // absolute path.
        assertTrue(AppHost.await(() -> shadowOf(importing).peekNextStartedActivityForResult() != null, 5));
        Intent preview = shadowOf(importing).peekNextStartedActivityForResult().intent;
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), preview.getStringExtra("videoPath"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the wave is drawn into pixels
    public void recordedAudioShowsItsWaveAndBecomesAScoreOfThePlayedNotes() throws Exception {
        // Three notes are queued; the score checked below must contain the steps C, E and G in
        // that order, and the last note starts at 2.6 s.
        CreationDevice.play(new double[][] {{60, 0.6, 1.1}, {64, 1.6, 2.1}, {67, 2.6, 3.1}});
        screen.findViewById(R.id.rb_audio).performClick();
        assertEquals("音频录制", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        // Audio mode has a longer limit, 10:00, than the 05:00 for video.
        assertEquals("00:00/10:00", time());
        screen.findViewById(R.id.iv_control).performClick();
        View wave = screen.findViewById(R.id.vv_wave);
        // Waits until the wave is visible and the clock reaches 00:04, after the last note has
        // ended.
        assertTrue(AppHost.await(() -> wave.getVisibility() == View.VISIBLE && time().startsWith("00:04"), 10));
        // The wave must have drawn more pixels than the view is wide, so a blank or single-row
        // wave fails.
        assertTrue(wave instanceof VisualizerView && CreationDevice.drawnPixels(wave) > wave.getWidth());
        screen.findViewById(R.id.iv_confirm).performClick();

        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5));
        Intent preview = shadowOf(screen).peekNextStartedActivityForResult().intent;
        String score = new String(Files.readAllBytes(new File(preview.getStringExtra("scorePath")).toPath()), StandardCharsets.UTF_8);
        // (?s) lets . match newlines, so the three steps may sit on different lines of the XML.
        assertTrue(score, score.matches("(?s).*<step>C</step>.*<step>E</step>.*<step>G</step>.*"));
        // the sound up to the last note (from 2.6 s); the screen's clock counts its own ticks
        assertTrue(new File(preview.getStringExtra("audioPath") + ".wav").length() > 44 + (long) (2.6 * 44100) * 2);

        Activity previewScreen = AppHost.follow(screen).get();
        assertEquals(AudioPreviewActivity.class, previewScreen.getClass());
        // The audio preview offers a button to view the score.
        assertTrue(AppHost.screenText(previewScreen).contains("查看曲谱"));
    }

    @Test
    public void picturesFromThePhotoWallAreUploadedAndPublishedAsATalk() throws Exception {
        screen.findViewById(R.id.rb_picture).performClick();
        assertEquals("照片拍摄", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        screen.findViewById(R.id.iv_import).performClick();
        // Importing in picture mode opens a picker for a result, which the test answers directly.
        Intent wall = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // Two blank 80×60 JPEGs, written as wall0.jpg and wall1.jpg.
                Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(picture.getAbsolutePath());
        }
        // The picked paths come back as a string list under "paths".
        shadowOf(screen).receiveResult(wall, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        // Given pictures, the screen finishes by itself and starts the publish screen.
        assertTrue(AppHost.await(screen::isFinishing, 10));
        Intent publish = shadowOf(screen).getNextStartedActivity();
        // The pictures travel as one comma-joined string, so two entries mean two paths.
        assertEquals(2, ((WorkEntity) publish.getSerializableExtra("data")).getPictureArray().split(",").length);

        // the pictures go to Qiniu storage, then the talk is published with them
        PublishActivity publishScreen = AppHost.launch(PublishActivity.class, publish).get();
        ((PFHeader) publishScreen.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        assertTrue(AppHost.await(publishScreen::isFinishing, 10));
        // The publish screen finishes and starts a screen carrying the new talk's id.
        String talk = shadowOf(publishScreen).getNextStartedActivity().getStringExtra("id");
        String[] imgs = AppHost.store().find("talks", "id", talk).get("imgs").getAsString().split(",");
        String[] pictures = ((WorkEntity) publish.getSerializableExtra("data")).getPictureArray().split(",");
        // The second stored image must match the second picture byte for byte, which checks both
        // the order and the content of the upload.
        assertArrayEquals(Files.readAllBytes(new File(pictures[1]).toPath()), AppHost.stored(imgs[1]));
    }
}
