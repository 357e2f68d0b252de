/*
 * Drives the profile-completion screen for a signed-in user. setUp starts the app, signs in and
 * launches the screen. complete() presses the finish button and returns the text of the newest
 * dialog. pickPortrait walks the portrait chooser to the album option and feeds back a cropped
 * file. The test checks that gender is demanded before the portrait, then supplies both and
 * compares the server's stored portrait with the bytes pickPortrait wrote.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Completing the profile after registering: gender and a cropped portrait, which goes to Qiniu
 * storage (the stand-in on the server) and becomes the user's portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class PFCompleteInfoActivityTest {

    private PFCompleteInfoActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        screen = AppHost.launch(PFCompleteInfoActivity.class, null).get();
    }

    private String complete() {
        screen.findViewById(R.id.button_complete_activity_main).performClick();
        // Reads the latest dialog of the whole run, so it returns this click's message only when
        // the click opened a new dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string; returns null when nothing matches. The loop condition also tests instanceof, so a
     * leaf view ends the loop at once.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a portrait from the album: the gallery crops the chosen picture into the file the app names. */
    private void pickPortrait() throws Exception {
        screen.findViewById(R.id.image_complete_activity_portrait).performClick();
        // The option list may show up later, so this waits up to two seconds; the wait's result is
        // not checked, and a missing option fails on the next line instead.
        AppHost.await(() -> withText(screen.getWindow().getDecorView(), "相册") != null, 2);
        withText(screen.getWindow().getDecorView(), "相册").performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The app names the crop target in EXTRA_OUTPUT; the test writes the file at that path
        // itself, creating its parent directories first, so the app finds a picture where it
        // expects one.
        File cropped = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The result intent is empty, so the picture reaches the app only through the file.
        shadowOf(screen).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent());
    }

    @Test
    public void genderAndPortraitAreAskedForAndThePortraitIsUploaded() throws Exception {
        assertEquals("请设置性别", complete());
        ((RadioGroup) screen.findViewById(R.id.radio_complete_activity)).check(R.id.radiobutton_girl_complete_activity);
        assertEquals("请上传头像", complete());

        pickPortrait();
        screen.findViewById(R.id.button_complete_activity_main).performClick();
        assertTrue(AppHost.await(screen::isFinishing, 10));
        JSONObject user = new JSONObject(AppHost.call("/service/user/profile?userId=1", null, AccountInfoManager.sharedManager())).getJSONObject("user");
        // The profile's portrait field is an id that AppHost.stored turns back into bytes;
        // equality with the four written bytes shows the file was uploaded unchanged.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, AppHost.stored(user.getInt("portrait")));
    }
}
