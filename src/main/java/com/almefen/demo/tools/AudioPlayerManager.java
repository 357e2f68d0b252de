package com.almefen.demo.tools;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.almefen.demo.ui.CCPHelper;

/**
 * Plays one voice message at a time. When a clip ends (or cannot be played) the chat is told
 * through CCPHelper.notifyVoicePlayComplete.
 */
public class AudioPlayerManager {
    private static AudioPlayerManager instance;

    private MediaPlayer player;

    public static synchronized AudioPlayerManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    /**
     * speaker true plays on the music stream (loudspeaker), false on the voice-call stream
     * (earpiece).
     */
    public synchronized void play(String path, boolean speaker) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(speaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer finished) {
                finish(finished);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                finish(failed);
                return true;
            }
        });
        try {
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            notifyComplete();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }

    private synchronized void finish(MediaPlayer mp) {
        if (mp == player) {
            player.release();
            player = null;
            notifyComplete();
        }
    }

    /** CCPHelper may wait for the chat's handler, so it is told off the main thread. */
    private void notifyComplete() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CCPHelper.getInstance().notifyVoicePlayComplete();
            }
        }).start();
    }
}
