package com.jalritec.ychmusic.activity.creation.generate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.CreationDevice;
import com.zennerel.yinyueba.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The audio page of the content screen: a take survives the screen being left and closed. */
@RunWith(RobolectricTestRunner.class)
public class CreationContentGenerateActivityTest {
    @After
    public void tearDown() {
        CreationDevice.stop();
    }

    @Test
    public void leavingTheScreenHoldsTheCountDownAndTheTake() throws Exception {
        AppHost.appStarted();
        CreationDevice.start();
        ActivityController<CreationContentGenerateActivity> controller = AppHost.launch(CreationContentGenerateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreationContentGenerateActivity.class));
        CreationContentGenerateActivity screen = controller.get();
        screen.findViewById(R.id.rb_audio).performClick();
        AppHost.await(() -> false, 1);
        View page = null;
        for (android.support.v4.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CreationAudioGenerateFragment) {
                page = fragment.getView();
            }
        }
        View control = page.findViewById(R.id.iv_control);
        TextView time = page.findViewById(R.id.tv_time_tips);

        // left during the count-down: nothing is recorded until the screen is back
        control.performClick();
        controller.pause();
        AppHost.await(() -> false, 4);
        assertFalse(control.isSelected());
        controller.resume();
        assertTrue(AppHost.await(control::isSelected, 5));

        // left while recording: the take is paused, and goes on when the screen is back
        assertTrue(AppHost.await(() -> time.getText().toString().startsWith("00:03"), 5));
        controller.pause();
        controller.resume();
        assertFalse(time.getText().toString().startsWith("00:00"));
        control.performClick();
        assertTrue(control.isSelected());

        // closed at once after confirming: the preview is not opened
        page.findViewById(R.id.iv_confirm).performClick();
        page.findViewById(R.id.iv_close).performClick();
        controller.pause().stop().destroy();
        AppHost.await(() -> false, 3);
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
    }
}
