/*
 * Stores two drafts through DaoManager's session, reads them back from the database file through a
 * second session, and then opens the drafts list from the mine tab to check the order the screen
 * shows. draft builds a WorkEntity with fixed fields and an audio path made from its creation
 * time.
 */
package com.jalritec.util.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalritec.model.WorkEntity;
import com.jalritec.util.greendao.gen.DaoMaster;
import com.jalritec.util.greendao.gen.WorkEntityDao;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.MainActivityTest;
import com.zennerel.yinyueba.AppHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Works made on this device are kept in the database and listed as drafts. */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    static WorkEntity draft(String title, long createTime, String type) {
        WorkEntity work = new WorkEntity();
        work.setTitle(title);
        work.setCreateTime(createTime);
        work.setType(type);
        // The path carries the creation time, so 1714473600000L gives
        // /sdcard/record/1714473600000.m4a, which the test reads back.
        work.setAudioPath("/sdcard/record/" + createTime + ".m4a");
        work.setDuration(95);
        work.setTotalTime(95.5f);
        work.setPrice("0");
        return work;
    }

    @Test
    public void draftsAreStoredAndListedOldestFirst() throws Exception {
        // a new process: no session of an earlier run
        for (String name : new String[] {"daoSession", "database"}) {
            Field field = DaoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Clearing DaoManager's static session and database makes getDaoSession open them
            // afresh instead of reusing what an earlier test in the same JVM left.
            field.set(null, null);
        }
        MainActivityTest.started();
        AppHost.signIn("13800000001", "123456");
        WorkEntityDao works = DaoManager.getDaoSession(RuntimeEnvironment.getApplication()).getWorkEntityDao();
        works.insert(draft("夜曲试录", 1714560000000L, "audio"));
        // The later draft is inserted first, so an oldest-first order can only come from sorting
        // by creation time, not from insertion order.
        works.insert(draft("晨练音阶", 1714473600000L, "audio"));

        // what another session reads from the file is what was stored
        List<WorkEntity> stored = new DaoMaster(new DbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDb())
                .newSession().getWorkEntityDao().queryBuilder().orderAsc(WorkEntityDao.Properties.CreateTime).list();
        assertEquals(2, stored.size());
        assertEquals("晨练音阶", stored.get(0).getTitle());
        // A delta of 0 checks the float survives storage exactly.
        assertEquals(95.5f, stored.get(0).getTotalTime(), 0f);
        assertEquals("/sdcard/record/1714473600000.m4a", stored.get(0).getAudioPath());

        // the mine tab's drafts row lists them, oldest first
        MainActivity main = AppHost.launch(MainActivity.class, new android.content.Intent().putExtra("fragment", 3)).get();
        AppHost.await(() -> main.findViewById(R.id.rl_draft) != null, 5);
        main.findViewById(R.id.rl_draft).performClick();
        Activity drafts = AppHost.follow(main).get();
        android.view.ViewGroup refresh = (android.view.ViewGroup) ((android.view.ViewGroup) drafts.findViewById(R.id.ll_list)).getChildAt(0);
        android.widget.ListView list = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // Keeps the last ListView among the refresh container's children; other children are
            // skipped.
            list = refresh.getChildAt(i) instanceof android.widget.ListView ? (android.widget.ListView) refresh.getChildAt(i) : list;
        }
        // A final copy, since the lambda below can't capture the reassigned variable.
        android.widget.ListView drafted = list;
        assertTrue(AppHost.await(() -> drafted.getCount() == 2, 10));
        assertEquals("晨练音阶", ((WorkEntity) drafted.getAdapter().getItem(0)).getTitle());
        assertEquals("夜曲试录", ((WorkEntity) drafted.getAdapter().getItem(1)).getTitle());
    }
}
