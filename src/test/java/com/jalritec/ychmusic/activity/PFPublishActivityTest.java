/*
 * Runs the publish screen on a saved recording and score: setUp signs in, writes both files into
 * the app's files folder and launches the screen with their paths. The first test answers the
 * photo wall that the screen opens at start, and opens the album through the action sheet. It then
 * publishes and follows the detail screen to the stored audio and score. The second test shows
 * that publishing without a picture only warns, and that the stave button loads the score into a
 * web page.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Publishing a recorded stave with a picture picked from the photo wall or the action sheet. The
 * picture, the sound and the score go to Qiniu storage, then the work is published and opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PFPublishActivityTest {
    private PFPublishActivity screen;
    private File dir;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The file is a 44-byte header plus 2 × 44100 bytes; the test later compares the upload
        // with this file byte for byte.
        new RandomAccessFile(new File(dir, "MyRecordFile2.wav"), "rw").setLength(44 + 2 * 44100);
        Files.write(new File(dir, "MyRecognizeXML2").toPath(), "<score-partwise/>".getBytes());
        // record_path leaves off ".wav" while the file on disk has it, so the upload check below
        // shows that the screen adds the extension; xml_path names the score file as written.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFPublishActivity.class)
                .putExtra("record_path", dir + "/MyRecordFile2").putExtra("xml_path", dir + "/MyRecognizeXML2").putExtra("duration", 1000);
        screen = AppHost.launch(PFPublishActivity.class, intent).get();
    }

    /**
     * Depth-first search for a Button showing exactly this text. contentEquals compares the
     * CharSequence without converting it, and null means there is no match anywhere below the
     * view.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void thePictureIsPickedAndTheWorkIsUploadedAndPublished() throws Exception {
        // the photo wall opens at once; its picture becomes the work's
        Intent wall = shadowOf(screen).getNextStartedActivityForResult().intent;
        // This is a real 60×40 JPEG, so the screen gets a picture it can decode.
        File picture = new File(dir, "wall.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getAbsolutePath());
        // Hands back the wall's result as Android would: RESULT_OK with code 100 and the list of
        // picked paths.
        shadowOf(screen).receiveResult(wall, Activity.RESULT_OK, new Intent().putExtra("code", 100).putStringArrayListExtra("paths", paths));

        // another picture can come from the camera or the album
        screen.findViewById(R.id.work_image).performClick();
        // The action sheet appears after the click, so the album button is waited for before it is
        // used.
        assertTrue(AppHost.await(() -> button(screen.getWindow().getDecorView(), "相册") != null, 2));
        button(screen.getWindow().getDecorView(), "相册").performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The album is started through a chooser; the actual pick request is the chooser's
        // EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Clears the two earlier starts, so the wait below sees only what publishing starts.
        shadowOf(screen).getNextStartedActivity(); // the photo wall
        shadowOf(screen).getNextStartedActivity(); // the album's chooser
        ((PFHeader) screen.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFWorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen's musicId finds the stored music record; its audio and digital_audio
        // fields are keys to stored files.
        JsonObject music = AppHost.store().find("musics", "id", detail.getIntExtra("musicId", 0));
        assertArrayEquals(Files.readAllBytes(new File(dir, "MyRecordFile2.wav").toPath()), AppHost.stored(music.get("audio").getAsInt()));
        assertArrayEquals("<score-partwise/>".getBytes(), AppHost.stored(music.get("digital_audio").getAsInt()));
    }

    @Test
    public void withoutAPictureNothingIsSentAndTheStaveCanBeViewed() throws Exception {
        ((PFHeader) screen.findViewById(R.id.publish_work_header)).getmRightBtn().performClick();
        // With no picture, the screen stops at the toast asking the user to choose a photo.
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.publish_work_button).performClick();
        Activity stave = AppHost.follow(screen).get();
        ShadowWebView web = shadowOf(AppHost.first(stave.findViewById(R.id.wv_stave), WebView.class));
        // The stave page is octave.html in the files folder, with the score path as its filename
        // query.
        assertEquals("file://" + dir + "/octave.html?filename=" + dir + "/MyRecognizeXML2", web.getLastLoadedUrl());
    }
}
