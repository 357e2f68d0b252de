package com.jalritec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: EXIF rotation, chat bubble masks, blur, display sizes, saving and video frames.
 */
public class BitmapUtils {

    /** Longest side, in dp, of a picture shown in a chat bubble. */
    private static final float MAX_DISPLAY_SIZE = 100f;
    /** Shortest side, in dp, of a picture shown in a chat bubble. */
    private static final float MIN_DISPLAY_SIZE = 40f;

    /** A picture's bitmap with the size it is shown at. */
    public static class BitmapBean {
        public Bitmap bitmap;
        public float width;
        public float height;

        public BitmapBean(Bitmap bitmap, float width, float height) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }
    }

    /** The rotation stored in the image's EXIF data, in degrees (0, 90, 180 or 270). */
    public static int getRotationDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The bitmap turned clockwise by angle degrees; the same bitmap when angle is 0 or it is null. */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The source cut to a chat bubble of the same size: a rounded box with a small arrow at the
     * top, on the right for direction 0 (a sent picture) and on the left for direction 1 (a received one).
     */
    public static Bitmap createBubbleBitmap(Context context, Bitmap source, int direction) {
        int width = source.getWidth();
        int height = source.getHeight();
        float density = context.getResources().getDisplayMetrics().density;
        float arrow = Math.min(6 * density, width / 4f);
        float radius = Math.min(6 * density, Math.min(width, height) / 4f);
        float arrowTop = Math.min(12 * density, height / 3f);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Path path = new Path();
        RectF box;
        if (direction == 1) {
            box = new RectF(arrow, 0, width, height);
            path.moveTo(arrow, arrowTop);
            path.lineTo(0, arrowTop + arrow);
            path.lineTo(arrow, arrowTop + arrow * 2);
        } else {
            box = new RectF(0, 0, width - arrow, height);
            path.moveTo(width - arrow, arrowTop);
            path.lineTo(width, arrowTop + arrow);
            path.lineTo(width - arrow, arrowTop + arrow * 2);
        }
        path.close();
        path.addRoundRect(box, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    /**
     * Blurs the (mutable) bitmap in place with a box blur of the given radius in pixels, run
     * twice over rows and columns.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1 || !bitmap.isMutable()) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += (p >>> 24);
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    /**
     * The size, in dp, to show a picture of width x height at: the longer side becomes
     * MAX_DISPLAY_SIZE, the shorter side keeps the ratio but is at least MIN_DISPLAY_SIZE.
     * Returns {width, height}; an unknown size gives a square.
     */
    public static float[] computeDisplaySize(float width, float height) {
        if (width <= 0 || height <= 0) {
            return new float[]{MAX_DISPLAY_SIZE, MAX_DISPLAY_SIZE};
        }
        float w, h;
        if (width >= height) {
            w = MAX_DISPLAY_SIZE;
            h = Math.max(MIN_DISPLAY_SIZE, MAX_DISPLAY_SIZE * height / width);
        } else {
            h = MAX_DISPLAY_SIZE;
            w = Math.max(MIN_DISPLAY_SIZE, MAX_DISPLAY_SIZE * width / height);
        }
        return new float[]{w, h};
    }

    /** Where saved pictures go: the public Pictures folder, in a folder named after the app package. */
    public static File getSaveDir(Context context) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, context.getPackageName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean copyFile(File source, File target) {
        if (source == null || !source.exists()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Saves the frame of the video at positionMs as a JPEG in the cache and returns its path, or
     * null when no frame could be read.
     */
    public static String extractFrame(Context context, String videoPath, long positionMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return null;
            }
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            File file = new File(dir, "cover_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
