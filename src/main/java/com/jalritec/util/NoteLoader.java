package com.jalritec.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a stave (a MusicXML score) as text, from the web (loadWebStave) or from a file
 * (loadStave), on a background thread. The text is kept in result and handed to the listener, on
 * that background thread; on failure result stays null and the listener is not called.
 */
public class NoteLoader {

    public interface NoteLoaderListener {
        void onNoteLoaded(NoteLoader loader, String result);
    }

    public NoteLoaderListener listener;
    public String result;
    private final Context context;

    public NoteLoader(Context context) {
        this.context = context;
    }

    public void loadWebStave(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    if (connection.getResponseCode() / 100 != 2) {
                        Log.w("NoteLoader", "HTTP " + connection.getResponseCode() + " for " + url);
                        return;
                    }
                    deliver(readAll(connection.getInputStream()));
                } catch (IOException e) {
                    Log.w("NoteLoader", "can't load " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /** Loads a local score file; a web address is fetched like loadWebStave. */
    public void loadStave(final String path) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            loadWebStave(path);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = path.startsWith("file://") ? new File(path.substring(7)) : new File(path);
                    deliver(readAll(new FileInputStream(file)));
                } catch (Exception e) {
                    Log.w("NoteLoader", "can't read " + path, e);
                }
            }
        }).start();
    }

    private void deliver(String text) {
        result = text;
        if (listener != null) {
            listener.onNoteLoaded(this, text);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
