package com.jalritec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Images load through Fresco (native code disabled) into the app's drawee views. Robolectric's
 * real graphics are needed on this host: its legacy mode marks no window visible, so drawee views
 * never attach their controllers, and its legacy BitmapFactory ignores Options.inBitmap, which
 * Fresco's pooled decoder refuses with an IllegalStateException.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadTest {

    @Test
    public void anImageIsFetchedDecodedAndDrawnInItsView() throws Exception {
        // no server here: this test's sandbox (real graphics) is not the one the server runs in
        Activity screen = AppHost.launch(Activity.class, null).get();
        InstrumentedDraweeView view = new InstrumentedDraweeView(screen);
        FrameLayout content = new FrameLayout(screen);
        content.addView(view, 96, 96);
        screen.setContentView(content);
        // a picture on the device, as the chat shows one it sends
        File picture = new File(screen.getCacheDir(), "icon.png");
        Files.copy(new File("src/main/res/drawable/icon.png").toPath(), picture.toPath());
        String uri = Uri.fromFile(picture).toString();

        PFFrescoUtils.loadImageFromUrl(uri, view);

        assertTrue(AppHost.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(uri)), 10));
        AppHost.await(() -> false, 1);
        Bitmap drawn = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int expected = BitmapFactory.decodeResource(screen.getResources(), R.drawable.icon).getPixel(24, 24);
        assertEquals(Integer.toHexString(expected), Integer.toHexString(drawn.getPixel(48, 48)));
    }
}
