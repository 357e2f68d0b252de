/*
 * Drives the profile editor for a seeded user. setUp logs in through the server API, loads the
 * user's data into AccountInfoManager and builds the UserBean the editor starts with. edit clicks
 * a list row, runs an Input callback on the input screen that opens, and delivers that screen's
 * result code and intent back to the editor, as the framework would. The first test edits the
 * description and tags, adds a camera photo, deletes the old one, saves, and checks both the
 * server profile and the account. The second test checks the five-tag limit on the tags screen
 * alone.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.DraggableGridView;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing one's profile: the text and tags inputs and a new portrait, then saving to the server. */
@RunWith(RobolectricTestRunner.class)
public class PFEditInfoActivityTest {

    private PFEditInfoActivity screen;
    private AccountInfoManager account;

    /** Signs in seeded user 4 (赵同学) and opens the editor as the "me" tab does, from the stored account. */
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        account = AccountInfoManager.sharedManager();
        // The login is saved first; the user request then passes the account, so it carries that
        // login, and the loaded info becomes the source of the fields read below.
        account.saveAccountInfoWithLogin(new JSONObject(AppHost.call("/api/login", "{\"account\":\"zhao@example.com\",\"password\":\"123456\"}", null)));
        account.saveAccountInfoWithLoadedUserInfo(new JSONObject(AppHost.call("/api/user?userId=4", null, account)));
        // The bean is filled from the stored account so the editor starts with the values the
        // server holds; gender is kept as a string.
        UserBean user = new UserBean();
        user.id = "4";
        user.album = account.loginUserAlbum();
        user.birthday = account.loginUserBirth();
        user.description = account.loginUserDescription();
        user.tags = account.loginUserTag();
        user.gender = String.valueOf(account.loginUserGender());
        screen = AppHost.launch(PFEditInfoActivity.class, PFEditInfoActivity.newLocalUserProfileIntent(RuntimeEnvironment.getApplication(), 4, "赵同学", user)).get();
    }

    /**
     * Runs on the input screen and may throw, so assertions and view work inside it surface as
     * test failures.
     */
    interface Input {
        void act(Activity screen) throws Exception;
    }

    /** Clicks a row of the list and finishes the input screen it opens, handing its result back. */
    private void edit(int row, Input input) throws Exception {
        ListView list = screen.findViewById(R.id.lv_content);
        // Takes the row view from the adapter rather than the list's children, so the click works
        // whether or not that row is laid out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // The request is only peeked, so it stays queued for AppHost.follow on the next line; the
        // intent is kept to pair the result with it.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity inputScreen = AppHost.follow(screen).get();
        input.act(inputScreen);
        // The callback must finish the input screen; its result code and intent are then handed to
        // the editor's result handling.
        assertTrue(inputScreen.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(inputScreen).getResultCode(), shadowOf(inputScreen).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo cell decodes the new photo
    public void descriptionTagsAndANewPortraitAreSaved() throws Exception {
        edit(3, text -> {
            EmojiEditText field = text.findViewById(R.id.editText);
            assertEquals("学小提琴", field.getText().toString());
            field.setText("学小提琴五年，喜欢巴赫");
            ((TextInputActivity) text).onLeftClicked();
        });
        edit(4, tags -> {
            ContactsCompletionView view = tags.findViewById(R.id.editText);
            // typing the start of an instrument offers it
            view.append("大提");
            // Typing two characters offers exactly one instrument. Those two characters are then
            // deleted so they do not become a tag, and a tag is added directly; with the one
            // existing tag that makes two objects.
            assertTrue(AppHost.await(() -> view.getAdapter().getCount() == 1 && "大提琴".equals(view.getAdapter().getItem(0)), 5));
            view.getText().delete(view.getText().length() - 2, view.getText().length());
            view.addObject("乐理");
            assertTrue(AppHost.await(() -> view.getObjects().size() == 2, 5));
            ((InputTagsActivity) tags).onLeftClicked();
        });
        assertTrue(AppHost.screenText(screen).contains("学小提琴五年，喜欢巴赫"));

        // a photo from the camera, then the old one deleted: the new photo is the portrait
        DraggableGridView photos = AppHost.first(screen.photoCell, DraggableGridView.class);
        // The grid's last cell is the add button; after the camera flow the attachment count rises
        // from one to two.
        AppHost.takePhoto(screen, photos.getChildAt(photos.getChildCount() - 1));
        assertTrue(AppHost.await(() -> screen.photoCell.getAttachments().size() == 2, 10));
        View old = photos.getChildAt(0);
        // A down and an up at the same point, just inside the old photo, form a tap, which opens
        // the delete dialog.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            photos.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, old.getLeft() + 1, old.getTop() + 1, 0));
        }
        // a tap picks nothing up, however long the dialog stays
        AppHost.await(() -> false, 1);
        // Alpha still at 1 shows the cell was never lifted for dragging.
        assertEquals(1f, old.getAlpha(), 0f);
        // Confirming removes the old photo, leaving the camera photo first and so as the portrait.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ensure).performClick();

        ((PFHeader) screen.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        assertTrue(AppHost.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        JSONObject user = new JSONObject(AppHost.call("/service/user/profile?userId=4", null, account)).getJSONObject("user");
        assertEquals("学小提琴五年，喜欢巴赫", user.getString("description"));
        assertEquals("小提琴 乐理", user.getString("tags"));
        // A width of 64 pixels identifies the stored portrait as the camera photo rather than the
        // old one.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(AppHost.stored(user.getInt("portrait")))).getWidth());
        // the "me" tab shows the account's portrait: the new one
        assertTrue(AppHost.await(() -> account.loginUserPortrait() == user.optInt("portrait"), 5));
    }

    /** Tags are limited to five: a value with more is refused until one is removed. */
    @Test
    public void moreThanFiveTagsAreRefused() throws Exception {
        // Six space-separated tags, one over the limit; the screen warns as soon as it loads them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputTagsActivity.class).putExtra("value", "乐理 视唱 练耳 和声 复调 配器");
        InputTagsActivity tags = AppHost.launch(InputTagsActivity.class, intent).get();
        ContactsCompletionView view = tags.findViewById(R.id.editText);
        assertTrue(AppHost.await(() -> view.getObjects().size() == 6, 5));
        assertEquals("最多可添加5个标签!", ShadowToast.getTextOfLatestToast());
        // Reset so that the next check sees a toast raised by onLeftClicked, not the one from
        // loading.
        ShadowToast.reset();
        tags.onLeftClicked();
        assertEquals("最多可添加5个标签!", ShadowToast.getTextOfLatestToast());
        assertFalse(tags.isFinishing());
        view.removeObject("配器");
        assertTrue(AppHost.await(() -> view.getObjects().size() == 5, 5));
        tags.onLeftClicked();
        assertTrue(tags.isFinishing());
        // The result joins the remaining tags with single spaces, in their order.
        assertEquals("乐理 视唱 练耳 和声 复调", shadowOf(tags).getResultIntent().getStringExtra("value"));
    }
}
