/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the audio settings of a call,
 * handed on to the platform's AudioManager.
 */
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.media.AudioManager;

public class ECVoIPSetupManager {
    private final AudioManager audioManager;

    ECVoIPSetupManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    public void enableLoudSpeaker(boolean enable) {
        audioManager.setSpeakerphoneOn(enable);
    }
}
