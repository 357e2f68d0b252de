/*
 * Robolectric tests for publishing a recorded draft. A WorkEntity pointing at small files written
 * to the app's files directory is passed to the publish screen, and tapping the header's right
 * button uploads it. The tests then check, on the server's store and API, that the work was added
 * and whether it kept its topic. The first test also keeps a newest list open from before
 * publishing, to see it reload once the upload completes.
 */
package com.jalritec.ychmusic.activity3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalritec.common.PFHeader;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryFragment;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Publishing a recorded work from its draft: the upload reaches the server, the work joins the
 * user's works, and the open newest list reloads when the upload completes.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPublishActivityTest {
    private static String file(String name, String content) throws Exception {
        // The files hold short text, enough for the upload to send them.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getAbsolutePath();
    }

    @Test
    public void draftIsPublishedAsAWork() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        // The newest list is opened first so that its reload after the upload can be observed as
        // 12 items becoming 13.
        PFDiscoveryFragment discovery = AppHost.launch(PFDiscoveryFragment.class, null).get();
        discovery.onCheckedChanged(null, R.id.button_two);
        AppHost.await(() -> false, 1);
        Fragment newest = discovery.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MusicFragment).findFirst().get();
        RecyclerView list = (RecyclerView) newest.getView().findViewById(R.id.rlist);
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 12, 10));
        WorkEntity work = new WorkEntity();
        work.setAudioPath(file("take1.wav", "RIFF-take"));
        work.setCoverPath(file("take1.jpg", "cover"));
        work.setXmlPath(file("take1.xml", "<score-partwise/>"));
        // 5000 ms is expected to show as 00:05 on the personal page.
        work.setDuration(5000);
        // The draft travels to the publish screen in the "data" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPublishActivity.class).putExtra("data", work);
        Activity screen = AppHost.launch(MusicPublishActivity.class, intent).get();
        ((EditText) screen.findViewById(R.id.et_content)).setText("第一次录的小奏鸣曲");
        ((PFHeader) screen.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        // The screen finishes at once, while the upload goes on after it.
        assertTrue(screen.isFinishing());
        String mine = "/service/personal/musics?id=1&visitor=1&page=1&size=20&time=0";
        assertTrue(AppHost.await(() -> {
            try {
                // Server errors count as not yet published, so the wait goes on.
                return AppHost.call(mine, null, null).contains("第一次录的小奏鸣曲");
            } catch (Exception e) {
                return false;
            }
        }, 10));
        JSONArray works = new JSONObject(AppHost.call(mine, null, null)).getJSONArray("musics");
        // The new work joins user 1's earlier works, three in all, and is listed first with an
        // uploaded audio id.
        assertEquals(3, works.length());
        assertTrue(works.getJSONObject(0).getInt("audio") > 0);
        // One draft row is expected in the local database.
        assertEquals(1, DaoManager.getDaoSession(screen).getWorkEntityDao().loadAll().size());
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 13, 10));
        // it is a dynamic too: in the newest feed and on the personal page's works
        assertTrue(AppHost.call("/service/topic/newest?page=1&size=20&time=0", null, null).contains("第一次录的小奏鸣曲"));
        PersonalInfoActivity page = AppHost.launch(PersonalInfoActivity.class,
                PersonalInfoActivity.buildIntent(RuntimeEnvironment.getApplication(), 1, "小明")).get();
        // Switches the personal page to its works tab.
        page.findViewById(R.id.rb_work).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(page).contains("第一次录的小奏鸣曲"), 10));
        // with its length of 5 seconds
        assertTrue(AppHost.screenText(page), AppHost.screenText(page).contains("第一次录的小奏鸣曲\n00:05"));
    }

    @Test
    public void aRemovedTopicIsNotPublished() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        WorkEntity work = new WorkEntity();
        work.setAudioPath(file("take2.wav", "RIFF-take"));
        work.setCoverPath(file("take2.jpg", "cover"));
        work.setXmlPath(file("take2.xml", "<score-partwise/>"));
        work.setTopicName("练琴打卡");
        work.setTopicId(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPublishActivity.class).putExtra("data", work);
        MusicPublishActivity screen = AppHost.launch(MusicPublishActivity.class, intent).get();
        // Tapping the topic field clears the draft's topic 1 before publishing.
        screen.findViewById(R.id.tv_topic).performClick();
        ((EditText) screen.findViewById(R.id.et_content)).setText("不带话题");
        ((PFHeader) screen.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        assertTrue(AppHost.await(() -> AppHost.store().find("musics", "title", "不带话题") != null, 10));
        // The server stores -1 as the topic id of a work without a topic.
        assertEquals(-1, AppHost.store().find("musics", "title", "不带话题").get("topic_id").getAsInt());
    }
}
