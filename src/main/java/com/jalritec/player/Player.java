/*
 * Wraps one MediaPlayer and ties it to AudioPlayButton views. play either prepares a local or
 * cached file directly, or first downloads a remote url on a worker thread; prepareAsync then ends
 * in onPrepared, which starts playback when autoPlay is set. Button updates go through
 * eventHandler messages: 0 resets the buttons and reports the end, 1 shows loading, 2 shows
 * playing, 3 shows the play icon, and 10 prepares a freshly downloaded file. While audio plays,
 * progressUpdater reports the position to the OnPlayListener every 20 ms.
 */
package com.jalritec.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.ychmusic.MusicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public MediaPlayer mediaPlayer;
    /**
     * previousButton holds the button that was current before the latest play call, so that
     * message 0 can reset it as well.
     */
    private AudioPlayButton previousButton;
    private AudioPlayButton currentButton;
    private String currentUrl;
    private OnPlayListener listener = null;
    /**
     * Set false whenever a new source is loaded and true in onPrepared.
     */
    public boolean prepared = false;
    /**
     * play sets this true; playLocalFile sets it false, which leaves the start of playback to the
     * caller.
     */
    public boolean autoPlay = true;

    public Player() {
        super();
        try {
            // A failure here is logged rather than thrown.
            initMediaPlayer();
        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }
    }

    private void initMediaPlayer() {
        // Registers this object for all four callbacks; playLocalFile runs this method again for
        // each new MediaPlayer it makes.
        mediaPlayer = new MediaPlayer(); // 初始化mediaPlayer对象
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnBufferingUpdateListener(this);

        mediaPlayer.setOnPreparedListener(this);

        mediaPlayer.setOnCompletionListener(this);

        mediaPlayer.setOnErrorListener(this);
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void startPlayback() {
        mediaPlayer.start();
        if (listener != null) {

        }

        // Removing the runnable first keeps a single progress loop running when startPlayback is
        // called again.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs Player, so posted
     * runnables run there.
     */
    Handler handler = new Handler();

    public void play(final String url, AudioPlayButton button, final boolean isLocal) {
        // True when the same button is pressed again, which forces a fresh load even for the same
        // url.
        boolean playFromStart = currentButton != null && currentButton == button;
        this.previousButton = this.currentButton;
        this.currentButton = button;

        // The url comparison ignores case, and an empty url never counts as the same.
        boolean isSame = !TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(url)
                && currentUrl.equalsIgnoreCase(url);

        // Example: while button A plays url U, play(U, B) finds playFromStart false, isSame true
        // and isPlaying true, so it only makes B current; play(U, A) instead reloads U from the
        // start.
        if (!isSame || playFromStart || !isPlaying()) {
            prepared = false;
            autoPlay = true;
            currentUrl = url;
            // Message 0 resets the old and new buttons, then message 1 shows the new one loading;
            // the handler processes them in that order.
            eventHandler.sendEmptyMessage(0);
            eventHandler.sendEmptyMessage(1);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            try {
                // reset returns the player to idle, so setDataSource can accept the new source.
                mediaPlayer.reset();
                // The cache file lives in the app's files directory under a name derived from the
                // url.
                String fileName = FileDownloader.fileNameForUrl(currentUrl);
                String path = MusicApplication.getInstance()
                        .getFileStreamPath(fileName)
                        .getAbsolutePath();
                if(!FileDownloader.exists(path)) {
                    //直接下载文件缓存并播放
                    if(!isLocal){
                        // The download runs off the UI thread. Message 10 is sent on success,
                        // and message 0 on failure unless another url was played meanwhile.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileDownloader dl = new FileDownloader(MusicApplication.getInstance());
                                if (dl.download(url, FileDownloader.fileNameForUrl(url))) {
                                    eventHandler.sendEmptyMessage(10);
                                } else if (url.equals(currentUrl)) {
                                    eventHandler.sendEmptyMessage(0);
                                }
                            }
                        });
                        t.start();
                    }
                    else{
                        
                        // A local source is read in place and is not cached.
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepareAsync(); // 准备

                    }
                }
                else{
                    //缓存文件存在，播放该文件
                    String audioFileName=FileDownloader.fileNameForUrl(currentUrl);
                    String audioFilePath=MusicApplication.getInstance()
                            .getFileStreamPath(audioFileName)
                            .getAbsolutePath();
                    // A cached copy is played without downloading again.
                    mediaPlayer.setDataSource(audioFilePath);
                    mediaPlayer.prepareAsync(); // 准备
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Any setup failure resets the buttons and reports the end to the listener.
                eventHandler.sendEmptyMessage(0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                eventHandler.sendEmptyMessage(0);
            } catch (IOException e) {
                e.printStackTrace();
                eventHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Bound to the constructing thread, so button updates run there even when the message is sent
     * from the download thread or from MediaPlayer callbacks.
     */
    Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (previousButton != null) {
                        previousButton.showPlayIcon();
                        previousButton.clearState();
                    }

                    if (currentButton != null) {
                        currentButton.showPlayIcon();
                        currentButton.clearState();
                    }
                    if (listener != null) {
                        listener.onEnded();
                    }
                    break;
                case 1:
                    if (currentButton != null) {
                        currentButton.showLoading();
                    }
                    break;
                case 2:
                    if (currentButton != null) {
                        currentButton.onStart();
                    }
                    break;
                case 3:
                    if (currentButton != null) {
                        currentButton.showPlayIcon();
                    }
                    break;
                case 10:
                    // Prepares the cached file for currentUrl as it stands when the message is
                    // handled; errors here are only printed, and no reset message is sent.
                    String audioFileName=FileDownloader.fileNameForUrl(currentUrl);
                    String audioFilePath=MusicApplication.getInstance()
                            .getFileStreamPath(audioFileName)
                            .getAbsolutePath();
                    try {
                        mediaPlayer.setDataSource(audioFilePath);
                        mediaPlayer.prepareAsync(); // 准备
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Reposts itself every 20 ms while playing; once playback stops the loop ends, and
                // only startPlayback posts it again.
                handler.postDelayed(progressUpdater, 20);
                if (listener != null) {
                    listener.onUpdate(mediaPlayer.getCurrentPosition());
                }
            }
        }
    };

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (mediaPlayer != null && currentButton == null) {

            }
        }
    };

    /**
     * Prepares the file synchronously with autoPlay off, so onPrepared reports the duration but
     * does not start playback; a new MediaPlayer is built instead of reset, and currentUrl and the
     * buttons are left untouched.
     */
    public void playLocalFile(String filePath) {
        prepared = false;
        autoPlay = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // After release the old player is unusable, so initMediaPlayer must create a new one
        // before any further call.
        mediaPlayer.release();
        mediaPlayer = null;
        initMediaPlayer();
        try {
            File file = new File(filePath);
            FileInputStream ins = new FileInputStream(file);
            try {
                mediaPlayer.setDataSource(ins.getFD());
                mediaPlayer.prepare();
            } finally {
                // The stream is closed once prepare returns; MediaPlayer does not need the
                // caller's descriptor after setDataSource.
                ins.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pausePlayback() {
        try {
            // Pauses only while playing; message 3 sets the button's state to 0, so its next click
            // calls play, which reloads the url from the start for the same button.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                eventHandler.sendEmptyMessage(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Message 0 is sent before stopping; after stop, play must reset and prepare again
            // before any new playback.
            eventHandler.sendEmptyMessage(0);
            mediaPlayer.stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Message 2 switches the current button to its pause icon even when autoPlay is off.
        prepared = true;
        eventHandler.sendEmptyMessage(2);
        if (listener != null) {
            listener.onPrepared(mediaPlayer.getDuration());
        }
        if (autoPlay) {
            startPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        eventHandler.sendEmptyMessage(0);
        // Returning false makes MediaPlayer also call onCompletion, so message 0 ends up sent
        // twice.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        eventHandler.sendEmptyMessage(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
        if (currentButton == null) {

        }
    }


    /**
     * Durations and positions are in milliseconds, as MediaPlayer reports them.
     */
    public interface OnPlayListener {
        void onPrepared(int duration);

        void onUpdate(int playTime);

        void onEnded();
    }
}
