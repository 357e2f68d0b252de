/*
 * Holds one shared instance whose native methods record notes, save them to a path and reset the
 * recording.
 */
package com.jalritec.musicscore;

public class MusicScoreManager {
    private static MusicScoreManager instance=new MusicScoreManager();
    
    public static MusicScoreManager getInstance(){
        return instance;
    }
    
    public native void recordNote(float beatNum, float hz, int isPause);
    public native int saveNotesTo(String path, int isAppend);
    public native void resetRecord(int clean);
}
