/*
 * Drives the group screens end to end under Robolectric, signing in through ImHost as different
 * phone numbers and checking both what each screen shows and what the server then holds. Screens
 * are launched with AppHost.launch, each screen they start is picked up with AppHost.follow, and
 * text checks go through shows, which polls until the text appears or the limit runs out. The
 * group helper reads a group's record back from the service, so a change made through the UI is
 * confirmed on the server and not only on screen. The tests rely on fixture groups 1 and 2 and the
 * names they contain.
 */
package com.jalritec.ychmusic.activity2.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.almefen.demo.ui.ImHost;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The groups of a user: list, group chat, info with members, renaming and notices. */
@RunWith(RobolectricTestRunner.class)
public class PFGroupScreensTest {

    /**
     * Polls the screen's visible text with AppHost.await and a limit of 5, so text that arrives
     * after an asynchronous load still counts; returns false if it never shows.
     */
    static boolean shows(Activity screen, String text) throws InterruptedException {
        return AppHost.await(() -> AppHost.screenText(screen).contains(text), 5);
    }

    static JSONObject group(int id) throws Exception {
        // Calls the group service as the currently signed-in account and unwraps the "group"
        // object, so a test can check a name stored on the server after the UI saved it.
        return new JSONObject(AppHost.call("/service/group?id=" + id, null, AccountInfoManager.sharedManager())).getJSONObject("group");
    }

    @Test
    public void groupListOpensTheGroupChat() throws Exception {
        // Signs in as the group owner; the number picks which fixture account the later screens
        // and server calls act for.
        ImHost.startAs("13800000001");
        PFGroupListActivity list = AppHost.launch(PFGroupListActivity.class, null).get();
        assertTrue(shows(list, "钢琴交流群"));
        assertTrue(shows(list, "乐理学习小组"));

        // Finds the first RecyclerView under the decor view and takes its first child, which is a
        // group row only once the list has been bound, hence the shows checks just before.
        View firstRow = AppHost.first(list.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class).getChildAt(0);
        firstRow.performClick();
        // The row's click starts the chat screen, and follow returns that newly started activity
        // so the test can drive it.
        PFGroupChatActivity chat = (PFGroupChatActivity) AppHost.follow(list).get();
        assertTrue(shows(chat, "钢琴交流群"));
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("大家好");
        // Sends by calling the activity's click handler with the send button, as a tap would.
        chat.onClick(chat.findViewById(R.id.btn_send));
        assertTrue(shows(chat, "大家好"));

        // 王老师, a member, finds it in the group's conversation
        ImHost.startAs("13800000002");
        // A fresh list launched under the second account shows that the message reached another
        // member and was not only echoed locally.
        PFGroupListActivity theirs = AppHost.launch(PFGroupListActivity.class, null).get();
        assertTrue(shows(theirs, "钢琴交流群"));
        AppHost.first(theirs.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class).getChildAt(0).performClick();
        assertTrue(shows(AppHost.follow(theirs).get(), "大家好"));
    }

    @Test
    public void ownerRenamesTheGroupAndPostsANotice() throws Exception {
        ImHost.startAs("13800000001");
        // Group 2 is opened under its owner, so the owner-only notice row is expected to be
        // visible.
        PFGroupInfoActivity info = AppHost.launch(PFGroupInfoActivity.class, PFGroupInfoActivity.newIntent(RuntimeEnvironment.getApplication(), 2, "乐理学习小组")).get();
        // "2人" is group 2's member count as the info screen renders it.
        assertTrue(shows(info, "2人"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_notice).getVisibility());

        info.onClick(info.findViewById(R.id.rl_name));
        PFGroupNameEditActivity rename = (PFGroupNameEditActivity) AppHost.follow(info).get();
        ((EditText) rename.findViewById(R.id.editText)).setText("乐理提高班");
        rename.onRightClicked();
        // Waiting for the edit screen to finish before reading the server lets the rename request
        // complete; without it the name check could race the save.
        assertTrue(AppHost.await(rename::isFinishing, 5));
        assertEquals("乐理提高班", group(2).getString("name"));

        info.onClick(info.findViewById(R.id.rl_notice));
        PFGroupNoticeEditActivity notice = (PFGroupNoticeEditActivity) AppHost.follow(info).get();
        ((EditText) notice.findViewById(R.id.editText)).setText("期中测验");
        ((EditText) notice.findViewById(R.id.editContent)).setText("下周三晚上七点在线测验，请提前复习音程和和弦。");
        // a photo from the camera goes with it, through Qiniu storage
        AppHost.takePhoto(notice, notice.findViewById(R.id.add));
        // The photo view turns visible only once the picture is in place, so posting earlier would
        // send the notice without it; the limit is raised to 10 for the upload.
        assertTrue(AppHost.await(() -> notice.findViewById(R.id.photo).getVisibility() == View.VISIBLE, 10));
        notice.onRightClicked();
        assertTrue(AppHost.await(notice::isFinishing, 10));
        // The raw response is kept instead of using group, because the notice sits beside "group"
        // in the answer rather than inside it.
        JSONObject answer = new JSONObject(AppHost.call("/service/group?id=2", null, AccountInfoManager.sharedManager()));
        assertEquals("期中测验", answer.getJSONObject("notice").getString("title"));
        // The stored bytes behind the notice's img key are decoded with ImageIO, so a width of 64
        // shows a whole, readable image was saved, not just that a key was set.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(AppHost.stored(answer.getJSONObject("notice").getString("img")))).getWidth());

        // a notice with a title and no text yet opens with its title
        PFGroupInfoActivity.NoticeBean titled = new PFGroupInfoActivity.NoticeBean();
        // Only the title is set and the content left unset, to check that the edit screen still
        // fills the title field from such a bean.
        titled.title = "期中测验";
        PFGroupNoticeEditActivity edit = AppHost.launch(PFGroupNoticeEditActivity.class,
                PFGroupNoticeEditActivity.createIntent(RuntimeEnvironment.getApplication(), 2, titled)).get();
        assertEquals("期中测验", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void membersSeeTheGroupButOnlyTheOwnerEditsIt() throws Exception {
        ImHost.startAs("13800000001");
        // Group 1 is opened under the same account, which is only a member there, so the notice
        // row must be GONE.
        PFGroupInfoActivity info = AppHost.launch(PFGroupInfoActivity.class, PFGroupInfoActivity.newIntent(RuntimeEnvironment.getApplication(), 1, "钢琴交流群")).get();
        // "3人" is group 1's member count.
        assertTrue(shows(info, "3人"));
        assertEquals(View.GONE, info.findViewById(R.id.rl_notice).getVisibility());
        // The name row is tapped before the member row, so the instanceof check below also catches
        // an editor opened for a member.
        info.onClick(info.findViewById(R.id.rl_name));
        info.onClick(info.findViewById(R.id.rl_member));
        Activity members = AppHost.follow(info).get();
        assertTrue(members instanceof PFGroupMembersActivity);
        // The screen text is the failure message, so a failing run shows what the members list
        // held.
        assertTrue(AppHost.screenText(members), shows(members, "李同学"));
        assertTrue(shows(members, "王老师"));
        // the server refuses a rename by a member as well
        assertEquals(5, new JSONObject(AppHost.call("/service/group/modify", "{\"groupId\":1,\"name\":\"改名\"}", AccountInfoManager.sharedManager())).getInt("errorCode"));
        assertEquals("钢琴交流群", group(1).getString("name"));
    }
}
