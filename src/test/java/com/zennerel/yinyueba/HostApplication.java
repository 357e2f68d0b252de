package com.zennerel.yinyueba;

import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app's application as the host runs it (robolectric.properties names it): when a test ends,
 * its process ends too, so requests still on their way answer no screen of the next test.
 */
public class HostApplication extends MusicApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        if (RoboSpiceManager.spiceManager != null && RoboSpiceManager.spiceManager.isStarted()) {
            RoboSpiceManager.spiceManager.cancelAllRequests();
            try {
                RoboSpiceManager.spiceManager.shouldStopAndJoin(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
