package com.jalritec.model;

import java.io.Serializable;

/**
 * The user's progress in an album: the last work learned.
 */
public class ProgressBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String music_id;
    public String album_id;
    public MusicBean music;
}
