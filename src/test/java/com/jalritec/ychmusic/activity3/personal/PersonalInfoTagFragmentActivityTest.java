/*
 * One Robolectric test opens the single-tab activity four times, with types 0 to 3, for the same
 * teacher profile. The profile is fetched from the profile service and parsed with Gson into the
 * model the activity takes as an extra. open fills every extra the activity reads and parses the
 * user id from the model's string id, so that id must be numeric.
 */
package com.jalritec.ychmusic.activity3.personal;

import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.shows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.jalritec.model.UserBean;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single-tab pages of a teacher's profile: info (editable on one's own), questions, lessons and works. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTagFragmentActivityTest {

    static PersonalInfoTagFragmentActivity open(int type, UserBean user) {
        // The intent is built by hand with the extra keys the activity reads; a misspelled key
        // would load an empty tab, not fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalInfoTagFragmentActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("userId", Integer.parseInt(user.id));
        intent.putExtra("userName", user.nickname);
        intent.putExtra("isTeacher", true);
        intent.putExtra("data", user);
        intent.putExtra("teacher", user.teacher);
        return AppHost.launch(PersonalInfoTagFragmentActivity.class, intent).get();
    }

    @Test
    public void theTabsShowTheTeachersInfoQuestionsLessonsAndWorks() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000002", "123456");
        UserBean teacher = new Gson().fromJson(new JSONObject(AppHost.call("/service/user/profile?userId=2", null, null))
                .getJSONObject("user").toString(), UserBean.class);
        // a profile without a description still shows the relation
        teacher.description = null;
        PersonalInfoTagFragmentActivity info = open(0, teacher);
        // Signed in as the same teacher, the info tab offers an edit action.
        assertTrue(shows(info, "资料\n编辑\n"));
        // The list is scrolled to row 7 so the relation row gets laid out; rows that are not yet
        // laid out are missing from the screen text.
        AppHost.first(info.getWindow().getDecorView(), ListView.class).setSelection(7);
        // For one's own profile, the relation row reads as oneself.
        assertTrue(AppHost.screenText(info), shows(info, "关系\n自己"));
        assertTrue(shows(open(1, teacher), "求教\n擅长钢琴演奏技巧与乐理答疑，视频回答\n"));
        assertTrue(shows(open(2, teacher), "课程\n钢琴入门第一课\n难度: 入门\n128人参与学习\n"));
        assertTrue(shows(open(3, teacher), "作品\n王老师\n"));
    }
}
