/*
 * Declares the callbacks a personal-profile screen implements, on top of FragmentDialogView.
 * Through them it receives page, user, teacher, friendship, permission and topic data, and it
 * exposes its host Activity and a login check.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Activity;

import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.TalkBean;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;

public interface PersonalView extends FragmentDialogView{

    Activity getActivity();

    void onPageLoaded(PageBean page);

    void showTeacherInfo(UserBean.Teacher teacher);

    void showUserInfo(UserBean user, String headerJsonc);

    void onFriendshipLoaded(PersonalInfoActivity.Friendship friendship);

    void onPermissionLoaded(PersonalInfoActivity.Permission permission);

    void showTopicList(ArrayList<DynamicTopicBean> topics);

    void onFriendshipChanged(PersonalInfoActivity.Friendship friendship);

    void updateFollowState(PersonalInfoActivity.Permission permission);

    void showTalkTopics(ArrayList<TalkBean.TopicBean> talkTopics);

    boolean checkLoggedIn();

    void onFriendshipUpdated(PersonalInfoActivity.Friendship friendship);

    void onFriendshipRemoved(PersonalInfoActivity.Friendship friendship);

}
