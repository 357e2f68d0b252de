package com.almefen.demo.tools;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps of the IM store ("yyyy-MM-dd HH:mm:ss", which sort as text), the temporary files
 * of received attachments, and short prompt sounds from the assets.
 */
public class DownloadStatusHelper {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TEMP_DIR = "im_temp";

    /** The current time as stored in CREATEDATE and CURDATE, in China's zone as DateUtil reads it. */
    public static String getCurrentTime() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date());
    }

    /** The CURDATE of a message whose attachment has just arrived. */
    public static String currentDate() {
        return getCurrentTime();
    }

    /**
     * The key of a chat screen's session: the time it opened. Messages stored up to it are its
     * history, later ones are new.
     */
    public static String getSessionKey() {
        return getCurrentTime();
    }

    /** A new empty file for an attachment, in the app's cache. */
    public static File createTempFile() throws IOException {
        File dir = new File(MusicApplication.getInstance().getCacheDir(), TEMP_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return File.createTempFile("im_", null, dir);
    }

    /** Deletes the temporary attachment files, e.g. when the user logs out. */
    public static void clear() {
        File dir = new File(MusicApplication.getInstance().getCacheDir(), TEMP_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Plays a sound file from the assets once (copied to the cache on first use). */
    public static void playSound(Context context, String assetName) throws IOException {
        File sound = new File(new File(context.getCacheDir(), "sounds"), assetName);
        if (!sound.isFile()) {
            sound.getParentFile().mkdirs();
            InputStream in = context.getAssets().open(assetName);
            boolean copied = false;
            try {
                OutputStream out = new FileOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                copied = true;
            } finally {
                if (!copied) {
                    sound.delete();
                }
                in.close();
            }
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(sound.getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw e;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
