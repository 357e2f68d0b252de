/*
 * Feeds the scanner a generated camera frame containing a QR code and checks where the decoded
 * text leads. The scan helper grants the camera permission, starts the screen and calls
 * surfaceCreated directly, so the screen sets up its camera. It reads the private camera field by
 * reflection to learn the preview size and encodes the text at exactly that size. The frame goes
 * in through the shadow camera's preview callback, and the screen must finish once decoding
 * succeeds. Plain text opens the result screen; a link under the app's mobile base URL opens the
 * web view with that url.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Scanning a QR code: plain text goes to the result screen, a web link opens in the app. */
@RunWith(RobolectricTestRunner.class)
public class QRScanActrivityTest {

    /** Starts the scanner and hands the camera a preview frame showing a QR code of the text. */
    private QRScanActrivity scan(String text) throws Exception {
        AppHost.appStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanActrivity screen = AppHost.launch(QRScanActrivity.class, null).get();
        SurfaceView preview = (SurfaceView) screen.findViewById(R.id.qrscan_preview);
        screen.surfaceCreated(preview.getHolder());
        Field field = QRScanActrivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encoding at the preview's width and height lines the matrix up one-to-one with the
        // frame's luminance pixels; UTF-8 is set so the Chinese text encodes intact.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // The frame is YUV 4:2:0: width*height luminance bytes followed by half as many chroma
        // bytes, so a 640x480 preview would need 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 leaves the chroma bytes neutral, so only the luminance plane carries
        // the code.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255; code.get takes x then y,
                // while the frame index is row-major.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The wait ends once a successful decode has finished the screen.
        assertTrue(AppHost.await(screen::isFinishing, 10));
        return screen;
    }

    @Test
    public void scannedTextIsShown() throws Exception {
        QRScanActrivity screen = scan("周六上午十点 钢琴课");
        ActivityController<?> result = AppHost.follow(screen);
        assertEquals(PFQRResultActivity.class, result.get().getClass());
        String text = AppHost.screenText(result.get());
        assertTrue(text, text.contains("扫描结果") && text.contains("周六上午十点 钢琴课"));
    }

    @Test
    public void scannedWebLinkOpensInTheApp() throws Exception {
        String link = AppSettings.mobileBaseUrl + "/event?id=1";
        QRScanActrivity screen = scan(link);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A link under the mobile base URL goes to the in-app web view, with the full link under
        // url.
        assertEquals("com.jalritec.ychmusic.activity.WebViewActivity", next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("url"));
    }
}
