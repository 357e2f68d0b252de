/*
 * Builds a recorded audio work on disk (a WAV file, a score XML and one JPEG) and opens
 * PublishActivity on it. The screen is then left through the back button and the save-to-draft
 * dialog. setUp starts the app and CreationDevice before each test, and tearDown stops the device
 * afterwards. The signed-in test sets a price, keeps the draft, publishes it from
 * PFWorksActivity's draft box and checks the server's music record. The signed-out test reopens
 * its draft and then deletes it, checking that both the list and the local database are empty.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a recorded work with its pictures and price, or keeping it as a draft in the draft box. */
@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    /**
     * The app's files directory, set in setUp and shared by audioWork for every file it writes.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        CreationDevice.start();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** A recorded audio work: a second of sound, its score and a picture. */
    private WorkEntity audioWork() throws Exception {
        RandomAccessFile wav = new RandomAccessFile(new File(dir, "MyRecordFile1.wav"), "rw");
        // The file is sized as a 44-byte header plus one second of 2-byte samples at 44100 per
        // second: 44 + 88200 = 88244 zero bytes.
        wav.write(new byte[44 + 2 * 44100]);
        wav.close();
        try (FileOutputStream xml = new FileOutputStream(new File(dir, "MyRecognizeXML1"))) {
            xml.write("<score-partwise/>".getBytes("UTF-8"));
        }
        File picture = new File(dir, "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WorkEntity work = new WorkEntity();
        // These paths are built by joining dir and the file names used above, so they point at the
        // files just written.
        work.setAudioPath(dir + "/MyRecordFile1.wav");
        work.setXmlPath(dir + "/MyRecognizeXML1");
        work.setPictureArray(picture.getAbsolutePath());
        // 1000 ms is what the first test expects the screen to show as 00:01.
        work.setDuration(1000);
        return work;
    }

    /**
     * The work travels to the screen under the "data" extra, the same key the works screen uses
     * when it reopens a draft.
     */
    private PublishActivity open(WorkEntity work) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class);
        intent.putExtra("data", work);
        return AppHost.launch(PublishActivity.class, intent).get();
    }

    /** The list of the works screen's draft box. */
    private static ListView draftList(Activity works) {
        // The draft box is taken to be the ListView that AppHost.first returns from the window's
        // decor view.
        return AppHost.first(works.getWindow().getDecorView(), ListView.class);
    }

    private static void keepAsDraft(PublishActivity screen) throws Exception {
        // Back on an unpublished work raises the save prompt rather than closing the screen.
        // Pressing its positive button keeps the draft, and the screen must then finish within two
        // seconds.
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("动态尚未发布，是否保存到草稿箱？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(screen::isFinishing, 2));
    }

    @After
    public void tearDown() {
        CreationDevice.stop();
    }

    @Test
    public void teacherPublishesADraftWithItsPictureAndPrice() throws Exception {
        // The account signed in here is the one whose id, 2, is used below to open the works
        // screen and list musics.
        AppHost.signIn("13800000002", "123456");
        PublishActivity screen = open(audioWork());
        assertTrue(AppHost.screenText(screen).contains("音频 00:01"));
        ((EditText) screen.findViewById(R.id.et_content)).setText("晚风练习曲");
        screen.onPrice(null);
        Intent price = new Intent().putExtra("price", "8");
        // The price screen is not run. Its result, RESULT_OK with price "8", is delivered directly
        // to the request the screen started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, price);
        keepAsDraft(screen);

        // published from the draft box, which follows the upload
        Activity works = AppHost.launch(PFWorksActivity.class,
                PFWorksActivity.createLocalIntent(RuntimeEnvironment.getApplication(), 2, "王老师", true)).get();
        // Waits until the kept draft appears by its title in the works screen.
        assertTrue(AppHost.await(() -> AppHost.screenText(works).contains("晚风练习曲"), 5));
        ListView list = draftList(works);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity draft = AppHost.follow(works).get();
        ((PFHeader) draft.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        // The start toast appears and the draft screen closes at once, while the upload goes on;
        // the success toast is awaited separately below.
        assertEquals("开始上传作品", ShadowToast.getTextOfLatestToast());
        assertTrue(draft.isFinishing());
        assertTrue(AppHost.await(() -> "作品上传成功".equals(ShadowToast.getTextOfLatestToast()), 10));

        // Reads the first page of user 2's musics and takes the first entry to be the one just
        // published.
        JSONObject music = new JSONObject(AppHost.call("/service/personal/musics?id=2&page=1&size=20", null,
                AccountInfoManager.sharedManager())).getJSONArray("musics").getJSONObject(0);
        assertEquals("晚风练习曲", music.getString("title"));
        // The price comes back as the string "8", exactly as the price result gave it.
        assertEquals("8", music.getString("price_rmb"));
        assertTrue(music.getInt("img") > 0 && music.getInt("digital_audio") > 0);
        // The playback URL must end with the attachment id held in the record's audio field.
        assertTrue(music.getString("a_normal").endsWith("/gateway/attachment?id=" + music.getInt("audio")));
        assertTrue(AppHost.await(() -> AppHost.screenText(works).contains("上传进度：100%"), 2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Once published, tapping the row opens the music by its server id instead of reopening
        // the draft.
        assertEquals(music.getInt("id"), shadowOf(works).getNextStartedActivity().getIntExtra("musicId", 0));
    }

    @Test
    public void aWorkLeftUnpublishedIsKeptInTheDraftBoxUntilDeleted() throws Exception {
        // No account is signed in for this test.
        PublishActivity screen = open(audioWork());
        ((EditText) screen.findViewById(R.id.et_content)).setText("草稿一号");
        keepAsDraft(screen);

        // signed out, the works screen shows the drafts kept on this device
        Activity works = AppHost.launch(PFWorksActivity.class, PFWorksActivity.createIntent(RuntimeEnvironment.getApplication(), 0, "")).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(works).contains("草稿一号"), 5));
        ListView list = draftList(works);
        // A positive height shows the draft list is laid out, not just filled.
        assertTrue(list.getHeight() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // An unpublished row reopens the publish screen for a result, passing the stored
        // WorkEntity under "data".
        Intent reopen = shadowOf(works).getNextStartedActivityForResult().intent;
        assertEquals("草稿一号", ((WorkEntity) reopen.getSerializableExtra("data")).getTitle());

        // The long press is raised through the list's listener directly.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除草稿？", ((TextView) confirm.findViewById(R.id.confirm_content)).getText().toString());
        // The dialog's single button confirms the delete.
        confirm.findViewById(R.id.btnSingle).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // A count of zero in the DAO shows the delete removed the stored row, not only the list
        // entry.
        assertEquals(0, DaoManager.getDaoSession(works).getWorkEntityDao().count());
    }
}
