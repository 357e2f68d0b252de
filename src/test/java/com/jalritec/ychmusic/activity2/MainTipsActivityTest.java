/*
 * Launches the tips screen with a top padding in its intent and checks that the padding reaches
 * the root view, then taps through the tips: the first tap swaps tip 1 for tip 2, the second shows
 * tip 3, and the tap on the third finishes the screen. The test starts no app host and signs
 * nobody in.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.director.MainTipsActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The director's tips: shown one after another by tapping, then closed. */
@RunWith(RobolectricTestRunner.class)
public class MainTipsActivityTest {
    @Test
    public void tipsFollowOneAnotherThenClose() throws Exception {
        // The 120 set under this key is read back below as the padding of the content view's first
        // child.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTipsActivity.class).putExtra("padingTop", 120);
        MainTipsActivity tips = AppHost.launch(MainTipsActivity.class, intent).get();
        assertEquals(120, ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0).getPaddingTop());
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tips1).getVisibility());
        assertEquals(View.GONE, tips.findViewById(R.id.tips2).getVisibility());
        tips.findViewById(R.id.tips1).performClick();
        assertEquals(View.GONE, tips.findViewById(R.id.tips1).getVisibility());
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tips2).getVisibility());
        tips.findViewById(R.id.tips2).performClick();
        // Tip 3 shows once tip 2 is tapped.
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tips3).getVisibility());
        tips.findViewById(R.id.tips3).performClick();
        assertTrue(tips.isFinishing());
    }
}
