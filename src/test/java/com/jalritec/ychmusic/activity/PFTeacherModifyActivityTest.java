/*
 * Works on user 3's rejected teacher certification. setUp signs in, opens the correction screen
 * and waits until the rejection reason shows, which means the stored application has loaded. The
 * tests change the application through the list's input fields, the agreement box and the photo
 * picker screens, submit it with the upload button, and read the certification back from the
 * server. pick opens a row's picker, runs a PhotoTaking step on it and passes its result back.
 * takePhoto answers the picker's camera request with a small JPEG written where the picker asked.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A teacher certification that was rejected, corrected and applied for again. */
@RunWith(RobolectricTestRunner.class)
public class PFTeacherModifyActivityTest {

    private PFTeacherModifyActivity screen;

    /** User 3 (李同学) has a rejected certification whose ID photos are already on the server. */
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
        screen = AppHost.launch(PFTeacherModifyActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("证书照片不清晰，请重新上传"), 10));
    }

    /** The list's input fields in row order: teaching subjects, WeChat id, teaching age. */
    private List<EditText> fields() {
        // The fields are read fresh on each call, in the order the views are nested, so index 1 is
        // the WeChat id and index 2 is the teaching age.
        List<EditText> fields = new ArrayList<>();
        collect(screen.findViewById(R.id.lv_content), fields);
        return fields;
    }

    private static void collect(View view, List<EditText> fields) {
        // Hidden fields are skipped so they do not shift the indexes; an EditText is not searched
        // any further.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void submit() {
        screen.findViewById(R.id.upload_button).performClick();
    }

    @Test
    public void correctedApplicationIsSentForReview() throws Exception {
        assertEquals("li_guzheng", fields().get(1).getText().toString());
        fields().get(1).setText("li_guzheng2018");
        ((CheckBox) screen.findViewById(R.id.has_read)).setChecked(true);
        submit();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("认证申请中"), 10));
        JSONObject certification = new JSONObject(AppHost.call("/service/teacher/certification?userId=3", null, AccountInfoManager.sharedManager()))
                .getJSONObject("certification");
        assertEquals("APPLY", certification.getString("status"));
        assertEquals("li_guzheng2018", certification.getString("wx_id"));
        // The ID photo and the extra photo keep their stored keys, 301 and 303, since only the
        // WeChat id changed.
        assertEquals("301", certification.getString("id_card_f"));
        assertEquals("303", certification.getString("more_photos"));
    }

    @Test
    public void agreementChangesAndTeachingAgeAreChecked() throws Exception {
        submit();
        // The unticked agreement is reported before the missing changes are.
        assertEquals("请先阅读申请协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) screen.findViewById(R.id.has_read)).setChecked(true);
        submit();
        assertEquals("无任何修改", ShadowToast.getTextOfLatestToast());
        fields().get(2).setText("100");
        submit();
        // 100 is one past the 0 to 99 teaching-age range.
        assertEquals("教龄范围在 0 ~ 99 内", ShadowToast.getTextOfLatestToast());
        // Clears the toasts, so the next assertion sees a toast raised by the next submit and not
        // the one left from this one.
        ShadowToast.reset();
        fields().get(2).setText("99999999999");
        submit();
        // A number too large for an int still gets the range message.
        assertEquals("教龄范围在 0 ~ 99 内", ShadowToast.getTextOfLatestToast());
        assertTrue(PFSettingActivityTest.requestsAnswered());
        JSONObject certification = new JSONObject(AppHost.call("/service/teacher/certification?userId=3", null, AccountInfoManager.sharedManager()))
                .getJSONObject("certification");
        // None of the refused submits changed the server's certification, which is still REJECTED.
        assertEquals("REJECTED", certification.getString("status"));

        // during registration the back key skips the step, as the skip button does
        Intent regist = new Intent(screen, PFTeacherModifyActivity.class).putExtra("MODE", "REGIST_MODE");
        Activity registering = AppHost.launch(PFTeacherModifyActivity.class, regist).get();
        registering.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // In REGIST_MODE, the back key finishes the screen with result code 500.
        assertEquals(500, shadowOf(registering).getResultCode());
    }

    private static View withText(View view, String text) {
        // contentEquals matches the shown CharSequence without converting it; the loop condition
        // ends the search at once for views that are not groups.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Takes a photo from the screen's picker sheet: the camera writes a picture where the screen asks. */
    private static void takePhoto(Activity picker) throws Exception {
        // The picker sheet appears after the tap, so the take-photo option is waited for. The
        // wait's result is not asserted; a missing option fails on the next line.
        AppHost.await(() -> withText(picker.getWindow().getDecorView(), "拍照") != null, 2);
        withText(picker.getWindow().getDecorView(), "拍照").performClick();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The camera request names its output Uri, and the picture is written at that path.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result intent is empty because the picture already sits at the output path.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Waits until the picker has set its own result, which pick then passes back.
        assertTrue(AppHost.await(() -> shadowOf(picker).getResultIntent() != null, 10));
    }

    /** Opens a row's picker screen, lets it pick, and hands its result back as Android would. */
    private void pick(int position, PhotoTaking picking) throws Exception {
        // The ListView is the first child of lv_content; its item click is given no view, only the
        // position.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.lv_content)).getChildAt(0);
        list.performItemClick(null, position, 0);
        // The request is peeked before follow opens the picker, so it is still at hand for the
        // result below.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity picker = AppHost.follow(screen).get();
        picking.pick(picker);
        picker.finish();
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Lets picking steps that throw checked exceptions be passed as lambdas.
     */
    interface PhotoTaking {
        void pick(Activity picker) throws Exception;
    }

    /** A new ID photo is taken: it goes to Qiniu storage, and the application names the stored photo. */
    @Test
    public void newIdPhotoIsUploadedWithTheApplication() throws Exception {
        // Row 2 opens the ID photo screen. Its first cell is the front side, which the server
        // keeps as id_card_f.
        pick(2, ids -> {
            GridView grid = ids.findViewById(R.id.id_gridview);
            grid.performItemClick(null, 0, 0);
            takePhoto(ids);
            // the camera's ID photo stays in the app's own folder
            assertTrue(((PFUploadIDActivity) ids).photoUri.getPath().startsWith(ids.getExternalFilesDir(null).getPath()));
        });
        assertTrue(screen.idCardFrontPath.endsWith(".jpg"));
        // "2/2" shows that both ID sides are present after the new photo.
        assertTrue(AppHost.screenText(screen).contains("已上传(2/2)"));
        // These bytes are kept to compare with what storage receives.
        byte[] photo = Files.readAllBytes(new File(screen.idCardFrontPath).toPath());

        ((CheckBox) screen.findViewById(R.id.has_read)).setChecked(true);
        submit();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("认证申请中"), 10));
        JSONObject certification = new JSONObject(AppHost.call("/service/teacher/certification?userId=3", null, AccountInfoManager.sharedManager()))
                .getJSONObject("certification");
        assertEquals("APPLY", certification.getString("status"));
        // id_card_f now names a new stored file whose bytes equal the photo that was taken.
        assertArrayEquals(photo, AppHost.stored(certification.getString("id_card_f")));
    }

    /** A certificate photo is taken: it shows in its cell, goes to Qiniu storage and joins the application. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cell decodes the picked file
    public void certificatePhotoShowsInItsCellAndIsUploadedWithTheApplication() throws Exception {
        pick(6, certificates -> {
            // The first child of photocell is the grid that holds the photo cells.
            ViewGroup grid = (ViewGroup) ((ViewGroup) certificates.findViewById(R.id.photocell)).getChildAt(0);
            grid.getChildAt(1).performClick(); // the add button after the stored photo
            takePhoto(certificates);
            // After the photo, the same position holds the new picture, decoded from the 64 px
            // wide JPEG.
            ImageView photo = (ImageView) grid.getChildAt(1);
            assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        });

        ((CheckBox) screen.findViewById(R.id.has_read)).setChecked(true);
        submit();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("认证申请中"), 10));
        JSONObject certification = new JSONObject(AppHost.call("/service/teacher/certification?userId=3", null, AccountInfoManager.sharedManager()))
                .getJSONObject("certification");
        // more_photos is a comma list: the stored photo keeps key 303 first, and the new picture
        // comes second.
        String[] photos = certification.getString("more_photos").split(",");
        assertEquals("303", photos[0]);
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(AppHost.stored(photos[1]))).getWidth());
    }
}
