/*
 * Opens a talk by its TALK_ID extra and checks that a talk with no comments loads its text, stays
 * open and hides the comment header.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One talk's detail, opened by its id. */
@RunWith(RobolectricTestRunner.class)
public class PFTalkActivityTest {

    @Test
    public void talkWithoutCommentsStaysOpen() throws Exception {
        AppHost.appStarted();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFTalkActivity.class).putExtra("TALK_ID", 3);
        PFTalkActivity screen = AppHost.launch(PFTalkActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("摇指总是不均匀"), 10));
        // await returns false only after the whole limit of 3 passes without the screen finishing.
        assertFalse(AppHost.await(screen::isFinishing, 3));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_comment_head).getVisibility());
    }
}
