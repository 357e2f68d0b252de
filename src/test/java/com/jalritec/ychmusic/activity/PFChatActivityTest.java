package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.almefen.demo.message.Message2;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.ui.ImHost;
import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Chatting with a user through the IM stand-in: the sender's screen, then the addressee's. */
@RunWith(RobolectricTestRunner.class)
public class PFChatActivityTest {

    static final String TEACHER_IM = "800100000002";
    static final String STUDENT_IM = "800100000001";
    static final int PICTURE_COLOR = 0x2060C0;

    /** A machine on UTC: the chat still stores and shows China's time, as the app reads it. */
    @Rule
    public final TestRule onUtc = AppHost.onUtc();

    static PFChatActivity openChat(String account, int userId, String portrait, String nickname) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFChatActivity.class);
        intent.putExtra("groupId", account);
        intent.putExtra("userdata", PFChatActivity.buildUserInfoPayload(userId, portrait, nickname, account));
        return AppHost.launch(PFChatActivity.class, intent).get();
    }

    /** Student 小明 writes to 王老师 on the chat screen. */
    static PFChatActivity studentWrites(String... texts) throws Exception {
        ImHost.startAs("13800000001");
        PFChatActivity chat = openChat(TEACHER_IM, 2, "102", "王老师");
        for (String text : texts) {
            ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
            chat.onClick(chat.findViewById(R.id.btn_send));
        }
        return chat;
    }

    static boolean shows(Activity screen, String text) throws InterruptedException {
        return AppHost.await(() -> AppHost.screenText(screen).contains(text), 5);
    }

    /** The given view in the first message row of the chat list that shows it, or null. */
    static View shownView(PFChatActivity chat, int viewId) {
        ListView list = chat.findViewById(R.id.im_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(viewId);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    static boolean rowShows(PFChatActivity chat, int viewId) throws InterruptedException {
        return AppHost.await(() -> shownView(chat, viewId) != null, 10);
    }

    /** Whether the row's picture view draws the picture's colour at its middle. */
    static boolean drawsPicture(PFChatActivity chat, int viewId) throws InterruptedException {
        return AppHost.await(() -> {
            View view = shownView(chat, viewId);
            if (view == null || view.getWidth() == 0) {
                return false;
            }
            Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(drawn));
            return isPictureColour(drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        }, 10);
    }

    /** Whether the picture viewer opened last shows the picture, not its grey placeholder. */
    static boolean viewerShowsPicture() throws InterruptedException {
        return AppHost.await(() -> {
            PopupWindow viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ImageView page = viewer == null ? null : viewer.getContentView().findViewById(R.id.iv_pic);
            Drawable shown = page == null ? null : page.getDrawable();
            if (!(shown instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap picture = ((BitmapDrawable) shown).getBitmap();
            return isPictureColour(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        }, 10);
    }

    /** The picture is a JPEG: its colour comes back within a few steps. */
    private static boolean isPictureColour(int pixel) {
        return Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - Color.red(PICTURE_COLOR))
                + Math.abs(Color.green(pixel) - Color.green(PICTURE_COLOR)) + Math.abs(Color.blue(pixel) - Color.blue(PICTURE_COLOR)) < 24;
    }

    @Test
    public void textMessageIsSentAndReceived() throws Exception {
        PFChatActivity chat = studentWrites("老师好，明天上课吗", "几点", "在哪里", "好的");
        assertTrue(shows(chat, "老师好，明天上课吗"));
        assertTrue(AppHost.screenText(chat).contains("刚刚"));
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());

        ImHost.startAs("13800000002");
        PFChatActivity reply = openChat(STUDENT_IM, 1, "101", "小明");
        // received together at login, listed as sent
        assertTrue(shows(reply, "好的"));
        ListView list = reply.findViewById(R.id.im_chat_list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(((Message2) list.getAdapter().getItem(i)).getTypedMessage().getMessageContent()).append(' ');
        }
        assertEquals("老师好，明天上课吗 几点 在哪里 好的 ", texts.toString());
    }

    /** 李同学 has 20 coins and picks 50 in the chat's reward grid: asked to top up, the grid stays open. */
    @Test
    public void coinRewardBeyondTheCoinsAsksToTopUp() throws Exception {
        ImHost.startAs("13800000003");
        PFChatActivity chat = openChat(TEACHER_IM, 2, "102", "王老师");
        chat.onClick(chat.findViewById(R.id.btn_dashang));
        Dialog rewards = ShadowDialog.getLatestDialog();
        ((GridView) rewards.findViewById(R.id.chatlist_listview)).performItemClick(null, 4, 0);
        assertTrue(rewards.isShowing());
        assertTrue(dialogText().contains("你的约豆不足"));
    }

    @Test
    public void messageFromAContactWithoutPortraitIsStored() throws Exception {
        ImHost.startAs("13800000002");
        Message2 message = Message2.createOutgoing(1, 1, STUDENT_IM);
        message.setPeerId("no-portrait-1");
        message.setContent("还没有头像");
        message.setExtJson("{\"" + STUDENT_IM + "\":{\"nickname\":\"小明\",\"userId\":1}}");
        IMDatabaseManager.getInstance().insertMessage(message);
        assertEquals("还没有头像", IMDatabaseManager.getInstance().getMessage("no-portrait-1").getContent());
    }

    @Test
    public void voiceMessageArrivesWithItsClip() throws Exception {
        ImHost.startAs("13800000001");
        PFChatActivity chat = openChat(TEACHER_IM, 2, "102", "王老师");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write("#!AMR\n".getBytes());
            for (int frame = 0; frame < 100; frame++) {
                byte[] data = new byte[32];
                data[0] = 0x3C;
                out.write(data);
            }
        }
        chat.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("file_url", clip.getAbsolutePath()));
        assertTrue(rowShows(chat, R.id.voice_chat_ly_r));

        ImHost.startAs("13800000002");
        PFChatActivity reply = openChat(STUDENT_IM, 1, "101", "小明");
        assertTrue(rowShows(reply, R.id.voice_chat_ly_l));
        // 3206 bytes of AMR at 650 bytes a second
        assertTrue(AppHost.screenText(reply).contains("4''"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawee views attach and decode only with real graphics
    public void pictureAndLinkMessagesShowAsSuch() throws Exception {
        ImHost.startAs("13800000001");
        // a picture from the photo wall: it goes to Qiniu storage, then the message names it
        PFChatActivity chat = openChat(TEACHER_IM, 2, "102", "王老师");
        chat.onClick(chat.findViewById(R.id.btn_take_picture));
        Intent wall = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall.jpg");
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[60 * 40];
        Arrays.fill(pixels, PICTURE_COLOR);
        image.setRGB(0, 0, 60, 40, pixels, 0, 60);
        ImageIO.write(image, "jpg", picture);
        shadowOf(chat).receiveResult(wall, Activity.RESULT_OK, new Intent().putExtra("code", 100)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(picture.getPath()))));
        assertTrue(rowShows(chat, R.id.chat_img_r));
        assertTrue(drawsPicture(chat, R.id.chat_img_r));
        // tapped, one's own picture opens in the picture viewer
        shownView(chat, R.id.chat_img_r).performClick();
        assertTrue(viewerShowsPicture());
        // sent once the picture is in Qiniu storage: the chat's record of it then takes the IM's id
        assertTrue(AppHost.await(() -> IMDatabaseManager.getInstance().getMessage(chat.lastSentMessageId) == null, 10));
        List<JsonObject> files = AppHost.store().list("attachments");
        JsonObject sent = files.get(files.size() - 1);
        assertEquals(60, ImageIO.read(new ByteArrayInputStream(AppHost.stored(sent.get("id").getAsInt()))).getWidth());
        // A shared page: its title, description, icon attachment and address.
        String url = AppSettings.wwwBaseUrl + "/music/1";
        ECMessage link = ECMessage.createECMessage(ECMessage.Type.TXT);
        link.setTo(TEACHER_IM);
        link.setBody(new ECTextMessageBody(new JSONObject().put("link_info", new JSONObject().put("title", "《致爱丽丝》示范演奏")
                .put("description", "王老师的作品").put("icon", "5").put("url", url)).toString()));
        link.setUserData(new JSONObject(PFChatActivity.buildUserInfoPayload(2, "102", "王老师", TEACHER_IM)).put("msg_type", 3).toString());
        ECDevice.getECChatManager().sendMessage(link, null);

        ImHost.startAs("13800000002");
        // the server still holds the sent picture (each run of the app starts it from its seeds)
        AppHost.store().add("attachments", sent);
        PFChatActivity reply = openChat(STUDENT_IM, 1, "101", "小明");
        assertTrue(rowShows(reply, R.id.chat_img_l));
        assertTrue(drawsPicture(reply, R.id.chat_img_l));
        // the received picture loads from its id and opens in the picture viewer
        shownView(reply, R.id.chat_img_l).performClick();
        assertTrue(viewerShowsPicture());
        assertTrue(rowShows(reply, R.id.im_link_ly));
        assertTrue(AppHost.screenText(reply).contains("《致爱丽丝》示范演奏\n王老师的作品"));
        shownView(reply, R.id.im_link_ly).performClick();
        assertEquals(url, shadowOf(reply).getNextStartedActivity().getStringExtra("url"));
    }
}
