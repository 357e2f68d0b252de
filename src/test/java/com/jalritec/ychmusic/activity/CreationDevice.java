package com.jalritec.ychmusic.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.belsalor.sdk.MusicRecognizeSDK;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device the creation screens record on: a back and a front camera, a display that makes a
 * preview surface, a media player that plays what it is given (for five seconds) and a microphone
 * hearing notes played in the room.
 */
public class CreationDevice {
    static final int RATE = 44100;

    public static void start() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** The end of the run: a recording the screens left going stops, and the microphone is put away. */
    public static void stop() {
        MusicRecognizeSDK.getInstance().stopRecord();
        ShadowAudioRecord.clearSource();
    }

    /** The display makes the surface of a preview view, as it does once the window is shown. */
    public static void showSurface(Activity screen, int id) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(id)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** How many pixels of the view, drawn as the display draws it, differ from its corner's. */
    public static int drawnPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                count += bitmap.getPixel(x, y) != bitmap.getPixel(0, 0) ? 1 : 0;
            }
        }
        return count;
    }

    /** The display makes the surface of a texture view, as it does once the view is drawn. */
    public static void showTexture(Activity screen, int id) {
        TextureView view = (TextureView) screen.findViewById(id);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1080);
    }

    /**
     * The microphone, as time passes from the start of a recording: notes (MIDI number, start s,
     * end s) like a plucked string over quiet room noise, then silence.
     */
    public static void play(final double[][] notes) {
        // each recorder hears the room from its own start, so that a recorder or detector left
        // running by an earlier test neither takes this one's samples nor shifts its notes
        final ThreadLocal<long[]> heard = ThreadLocal.withInitial(() -> new long[2]); // samples heard, time of the first
        final ThreadLocal<java.util.Random> noises = ThreadLocal.withInitial(() -> new java.util.Random(1));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                long[] position = heard.get();
                java.util.Random noise = noises.get();
                // the samples come as fast as they are heard
                if (position[0] == 0) {
                    position[1] = System.nanoTime();
                }
                long due = (position[0] + sizeInShorts) * 1000000000L / RATE;
                long wait = due - (System.nanoTime() - position[1]);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    double t = (double) position[0]++ / RATE;
                    double sample = noise.nextGaussian() * 20;
                    for (double[] note : notes) {
                        if (t >= note[1] && t < note[2]) {
                            double f = 440 * Math.pow(2, (note[0] - 69) / 12);
                            double level = Math.min(1, (t - note[1]) / 0.005) * Math.exp(-(t - note[1]) / 0.3)
                                    * Math.min(1, (note[2] - t) / 0.04);
                            sample += level * (8000 * Math.sin(2 * Math.PI * f * t) + 2000 * Math.sin(4 * Math.PI * f * t));
                        }
                    }
                    audioData[offsetInShorts + i] = (short) sample;
                }
                return sizeInShorts;
            }
        });
    }
}
