package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Viewing photos: the paged viewer of a feed's pictures and the viewer of the photos picked on this device. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewersTest {

    /** Photos taken on this device: small JPEG files of one colour each. */
    static String[] photos(int... colors) throws Exception {
        // Each colour becomes one file named by its position (photo0.jpg, photo1.jpg, ...), so a
        // later call with as many colours writes over the same files.
        String[] paths = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The width of 40 is what shownImage checks to tell a decoded photo from any other
            // drawable.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + i + ".jpg");
            // The stream is closed before the path is returned, so the file is complete when a
            // screen reads it.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths[i] = file.getAbsolutePath();
        }
        return paths;
    }

    @Test
    public void picturesArePagedAndClosed() throws Exception {
        AppHost.appStarted();
        ArrayList<String> pics = new ArrayList<>();
        for (String path : photos(Color.RED, Color.GREEN, Color.BLUE)) {
            pics.add("file://" + path);
        }
        // Position 1 is zero-based, so the title starts at "2/3".
        PicDetailActivity screen = AppHost.launch(PicDetailActivity.class,
                new Intent().putExtra("pics", pics).putExtra("position", 1)).get();
        TextView title = screen.findViewById(R.id.tv_title);
        assertEquals("2/3", title.getText().toString());
        ViewPager pager = screen.findViewById(R.id.vp_pic);
        // The title is checked right after this call without waiting, so it must change during
        // setCurrentItem itself.
        pager.setCurrentItem(2);
        assertEquals("3/3", title.getText().toString());
        assertTrue(AppHost.await(() -> shownImage(pager, 2) != null, 10));

        // The condition never holds, so the call simply spends its full second before the screen
        // is closed.
        AppHost.await(() -> false, 1);
        screen.findViewById(R.id.tv_left).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The picture shown on a page of the pager, once loaded. */
    static Object shownImage(ViewPager pager, int position) {
        // Scans every child the pager has attached and returns the first that holds a 40-wide
        // bitmap, so the position argument does not pick the page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.iv_pic);
            if (image != null && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40) {
                return image.getDrawable();
            }
        }
        return null;
    }

    @Test
    public void localPhotosAreShownAndDeleted() throws Exception {
        AppHost.appStarted();
        List<Integer> deleted = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 stands for a broadcast that carries no index.
                deleted.add(intent.getIntExtra("index", -1));
            }
        }, new IntentFilter("NOTIFICATION_PHOTO_DELETE"));
        String[] album = photos(Color.RED, Color.YELLOW, Color.BLUE);
        PFLocalPhotoDetailsActivity screen = AppHost.launch(PFLocalPhotoDetailsActivity.class,
                PFLocalPhotoDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), album, 1)).get();
        PFHeader header = screen.findViewById(R.id.photo_header);
        TextView title = header.findViewById(R.id.header_stv_title);
        assertEquals("2/3", title.getText().toString());
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // Waits up to ten seconds for the first attached page to show a decoded bitmap.
        assertTrue(AppHost.await(() -> {
            ImageView image = pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.image) : null;
            return image != null && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
        }, 10));

        // deleting the second photo steps back to the first: "1/2"
        screen.onRightClicked();
        AppHost.await(() -> deleted.size() == 1, 5);
        assertEquals(1, (int) deleted.get(0));
        assertEquals("1/2", title.getText().toString());
        assertEquals(2, pager.getAdapter().getCount());
        // The two deletes are made back to back, with no wait between them.
        screen.onRightClicked();
        screen.onRightClicked();
        AppHost.await(() -> deleted.size() == 3, 5);
        // After the first delete the viewer stands on index 0 ("1/2"), so each later delete
        // removes index 0: [1, 0, 0]. With no photo left, the screen finishes.
        assertEquals("[1, 0, 0]", deleted.toString());
        assertTrue(screen.isFinishing());
    }
}
