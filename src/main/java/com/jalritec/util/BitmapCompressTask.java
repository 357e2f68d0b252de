/*
 * Turns an image file into a smaller JPEG in the app's external cache directory on a background
 * thread, then gives the file path and final pixel size to a listener on the main thread. The
 * image is first downsampled by a power of two and rotated by the angle BitmapUtils reports. It is
 * then re-encoded at falling JPEG quality until the file fits the size limit. Weak references to
 * the working bitmaps let finalize recycle any that are still reachable.
 */
package com.jalritec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 压缩图片AsyncTask类
 *
 */
public class BitmapCompressTask extends AsyncTask {

    /**
     * Read only by finalize, which recycles whatever these references still reach.
     */
    WeakReference<Bitmap> compressedRef;
    WeakReference<Bitmap> sourceRef;

    /** Numbers the files written in this process, so pictures compressed at once keep their own. */
    private static final AtomicInteger fileCount = new AtomicInteger();

    /**
     * May be null, in which case deliverResult drops the result.
     */
    private final CompressListener listener;

    public interface CompressListener
    {
        public void onResult(CompressBean bean);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Only the first parameter is used, and it must be a Uri. It is read through getPath(), so
        // it has to name a local file.
        return compressImage((Uri) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((CompressBean)result);
    }

    public BitmapCompressTask(CompressListener listener) {
        this.listener = listener;

    }

    protected CompressBean compressImage(Uri... IMAGE_URLS) {

        Uri workImagePath = IMAGE_URLS[0];

        BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
        // With this flag decodeFile only fills outWidth and outHeight and returns null, so the
        // first sourceRef holds nothing.
        bmfOptions.inJustDecodeBounds = true;

        // 压缩到宽高都在1200范围的。
        int scale = 1;
        Runtime.getRuntime().gc();
        sourceRef = new WeakReference<Bitmap>(BitmapFactory.decodeFile(workImagePath.getPath(), bmfOptions));
        int angle = BitmapUtils.getRotationDegree(workImagePath.getPath());
        // Both sides must be at least 1200 for another halving. A 5000x3000 image gets scale 4
        // (1250x750), while a 5000x1000 image stays at scale 1 because its height is already below
        // 1200.
        while(bmfOptions.outWidth / scale >= 1200
                && bmfOptions.outHeight / scale >= 1200) {
            scale *= 2;
        }
        bmfOptions.inJustDecodeBounds = false;
        bmfOptions.inSampleSize = scale;
        bmfOptions.inPurgeable = true;

        // The bitmaps are held here too: a weak reference alone loses them to a collection that
        // another task's gc() starts.
        Bitmap source = BitmapFactory.decodeFile(workImagePath.getPath(), bmfOptions);
        sourceRef = new WeakReference<Bitmap>(source);


        Bitmap compressed = BitmapUtils.rotateBitmap(angle, source);
        compressedRef = new WeakReference<Bitmap>(compressed);
        // When rotateBitmap hands back the source itself, that bitmap must stay alive because it
        // is about to be compressed.
        if(compressed != source) {
            source.recycle();
        }
        sourceRef = null;

        // 这里是合成的新图。
        File file = new File(MusicApplication.getInstance().getExternalCacheDir(), System.currentTimeMillis() + "_" + fileCount.incrementAndGet() + ".jpg");
        try {
            int q = 30;
            // Quality runs 30, 29, ... 1 and then stays at 1. The loop ends once the file is at
            // most 512000 bytes. Each pass re-decodes the written file with the same options,
            // but with inSampleSize reset to 1, and that bitmap is what the next pass compresses.
            bmfOptions.inSampleSize = 1;
            do {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                compressed.compress(Bitmap.CompressFormat.JPEG, q > 0 ? q-- : 1, out);
                out.close();
                // The bitmap just written is recycled and replaced by the decoded file, so JPEG
                // loss builds up with every pass.
                compressed.recycle();
                compressed = BitmapFactory.decodeFile(file.getAbsolutePath(), bmfOptions);
                compressedRef = new WeakReference<Bitmap>(compressed);
            } while (getFileSize(file) > 1024 * 500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CompressBean bean = new CompressBean();
        // The file name is the current millis and the file's number in this process.
        bean.path = file.getPath();
        // Width and height stay 0 when the last decode returned null.
        if(compressed != null) {
            bean.width = compressed.getWidth();
            bean.height = compressed.getHeight();
        }
        return bean;
    }

    /**
     * Measures the file through available() on a fresh stream. A missing file is created empty and
     * reported as 0 bytes, which ends the quality loop.
     */
    private static long getFileSize(File f) throws IOException {
        long size = 0;
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        }else{
            f.createNewFile();
            Log.e("获取文件大小","文件不存在!");
        }
        return size;
    }

    protected void deliverResult(CompressBean bean) {
        // Reached from onPostExecute, so the listener is called on the main thread.
        super.onPostExecute(bean);
        if(listener != null) {
            listener.onResult(bean);
        }
    }

    @Override
    protected void finalize() {
        if(compressedRef != null && compressedRef.get() != null) {
            compressedRef.get().recycle();
        }
        compressedRef = null;
        if(sourceRef != null && sourceRef.get() != null) {
            sourceRef.get().recycle();
        }
        sourceRef = null;
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Result given to the listener: the JPEG path, plus the pixel size of the last decode, which
     * is 0 when no bitmap remained.
     */
    public static class CompressBean {
        public String path;
        public int width;
        public int height;

    }
}
