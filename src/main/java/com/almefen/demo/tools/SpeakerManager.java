package com.almefen.demo.tools;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes voice messages either to the earpiece (call mode) or to the loudspeaker, and puts the
 * audio mode back afterwards.
 */
public class SpeakerManager {
    private static SpeakerManager instance;

    private boolean saved;
    private int savedMode;
    private boolean savedSpeakerOn;

    public static synchronized SpeakerManager getInstance() {
        if (instance == null) {
            instance = new SpeakerManager();
        }
        return instance;
    }

    /**
     * earpiece true: call mode with the loudspeaker off; false: normal mode with the loudspeaker
     * on. The mode in force before the first change is kept for resetMode.
     */
    public void applyMode(Context context, boolean earpiece) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!saved) {
            savedMode = am.getMode();
            savedSpeakerOn = am.isSpeakerphoneOn();
            saved = true;
        }
        if (earpiece) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(false);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
        }
    }

    /** Puts back the audio mode in force before applyMode. */
    public void resetMode(Context context) {
        if (!saved) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(savedMode);
        am.setSpeakerphoneOn(savedSpeakerOn);
        saved = false;
    }
}
