/*
 * Signs in as a user with a paid order and checks that the purchased-lessons screen lists that
 * lesson with its price.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertTrue;

import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lessons a user bought (paid orders). */
@RunWith(RobolectricTestRunner.class)
public class LessonPurchasedActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    @Test
    public void listsThePaidLessonsOfTheUser() throws Exception {
        AppHost.signIn("13800000003", "123456");
        LessonPurchasedActivity screen = AppHost.launch(LessonPurchasedActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("古筝基本指法"), 10));
        // The price uses the full-width ￥ sign and shows no decimals.
        assertTrue(AppHost.screenText(screen).contains("￥12"));
    }
}
