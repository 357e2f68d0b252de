package com.zennerel.yinyueba;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the program's screen under Robolectric and prints what it
 * shows. Not part of the test suite (run with -Dtest=StartScreen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /** Prints the visible views of the window, one per line, indented by depth. */
    public static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getVisibility() != View.VISIBLE ? "(hidden) " : "").append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        AppHost.server();
        AppHost.bindServices();
        ActivityController<? extends Activity> splash = AppHost.launch(com.jalritec.ychmusic.activity.PFLoadingActivity.class, null);
        AppHost.await(() -> splash.get().isFinishing(), 10);
        ActivityController<Activity> main = AppHost.follow(splash.get());
        AppHost.await(() -> false, 8);
        print(main.get().findViewById(android.R.id.content), "");
    }
}
