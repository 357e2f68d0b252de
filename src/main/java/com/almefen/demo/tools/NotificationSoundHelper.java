package com.almefen.demo.tools;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.jalritec.ychmusic.MusicApplication;

/**
 * Plays the system notification sound for a new IM message.
 */
public class NotificationSoundHelper {
    private static NotificationSoundHelper instance;

    private Ringtone ringtone;

    public static synchronized NotificationSoundHelper getInstance() {
        if (instance == null) {
            instance = new NotificationSoundHelper();
        }
        return instance;
    }

    /** A sound still playing is not started again. */
    public void play() {
        if (ringtone == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(MusicApplication.getInstance(), uri);
        }
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
    }
}
