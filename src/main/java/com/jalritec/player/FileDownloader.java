package com.jalritec.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a URL into the app's files directory (Context.getFileStreamPath) and names the cache
 * files: cacheName is the MD5 of the URL, getFileName adds the extension of the URL's file (score
 * sheets and covers are looked up under getFilesDir()/getFileName(url)).
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";

    private final Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Blocking download, to be called off the UI thread. fileName is a name in the files
     * directory, or an absolute path. The data goes to a temporary file first, so an existing
     * file under fileName is always complete.
     */
    public boolean download(String url, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File target = fileName.startsWith(File.separator) ? new File(fileName)
                : context.getFileStreamPath(fileName);
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            is = conn.getInputStream();
            os = new FileOutputStream(temp);
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            os.close();
            os = null;
            return temp.renameTo(target);
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + url, e);
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            temp.delete();
        }
    }

    /** MD5 of the url in hex, used as a cache name without extension. */
    public static String cacheName(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(String.valueOf(url).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return String.valueOf(String.valueOf(url).hashCode() & 0x7fffffff);
        }
    }

    /** Cache name of an audio or attachment url. */
    public static String fileNameForUrl(String url) {
        return cacheName(url);
    }

    public static String getLocalFileName(String url) {
        return fileNameForUrl(url);
    }

    /**
     * cacheName(url) followed by the extension of the url's last path segment, if it has one,
     * e.g. "&lt;md5&gt;.xml" for a score sheet. Distinct urls that share a last segment (such as
     * attachment urls that differ only in their query) get distinct names.
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot >= 0 && segment.length() - dot <= 6 ? segment.substring(dot) : "";
        return cacheName(url) + extension;
    }

    /** Absolute path in the files directory under getFileName(url). */
    public static String getFilePath(String url) {
        return MusicApplication.getInstance().getFileStreamPath(getFileName(url)).getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }
}
