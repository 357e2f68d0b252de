package com.almefen.demo.ui;

import android.view.View;
import android.view.ViewGroup;

import com.almefen.demo.sqlite.IMDatabaseManager;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.message.BadgeDatabase;
import com.jalritec.ychmusic.activity.PFSettingActivityTest;
import com.yuntongxun.ecsdk.ECDevice;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started as a signed-in user, with the IM registration MainActivity does at start. Each
 * call is a new run of the app on the device: the IM SDK and the app's IM singletons start over,
 * while the IM cloud keeps what it holds for each account.
 */
public class ImHost {
    /** Helpers of earlier runs: kept, since a collected helper's finalizer would end the SDK of the current run. */
    private static final List<CCPHelper> earlierRuns = new ArrayList<>();

    public static void startAs(String phone) throws Exception {
        // the last run's requests are answered in that run
        PFSettingActivityTest.requestsAnswered();
        // the badge store is opened (and its tables made) once per process
        Field badges = BadgeDatabase.class.getDeclaredField("instance");
        badges.setAccessible(true);
        badges.set(null, null);
        ECDevice.unInitial();
        earlierRuns.add(CCPHelper.getInstance());
        CCPHelper.getInstance().release();
        // Helpers that earlier tests' new processes dropped end the SDK when finalized (their
        // finalize calls ECDevice.unInitial): they are finalized now, before this run's SDK starts.
        System.gc();
        System.runFinalization();
        IMDatabaseManager.getInstance().init();
        AppHost.appStarted();
        // The device plays any sound file it is given, for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppHost.signIn(phone, "123456");
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // The user's IM account comes from the server ("userRonglian" of the IM config answer),
        // stored as a login answer carrying it is stored.
        account.saveAccountInfoWithLoadedUserInfo(new JSONObject(AppHost.call("/service/im/config?userId=" + account.loginUserId(), "{}", account)));
        CCPHelper.getInstance().register(null);
        AppHost.await(() -> false, 1);
    }

}
