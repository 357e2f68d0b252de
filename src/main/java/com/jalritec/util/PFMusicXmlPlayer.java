/*
 * Turns a MusicXML string into a time-sorted list of notes and plays them by replaying one
 * SoundPool sample at shifted rates. resetNotes fills notes and totalMs; resetSoundSourcePathUrl
 * loads the sample, and its load callback sets soundReady later. play posts tick on a main-looper
 * Handler; each tick sounds the notes whose start has passed and reposts itself until the elapsed
 * time reaches totalMs. stop removes the tick and pauses the streams; destroy also releases the
 * pool. Notes that come due before the sample has loaded are skipped without sound.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plays a stave (MusicXML) with one instrument tone: the tone is a recorded sample of middle C
 * (MIDI 60), played faster or slower for the other notes. resetNotes reads the notes (and their
 * lowest and highest MIDI notes, which decide which tones suit the score); play starts playback and
 * reports its progress, 0 to 1, to the listener on the main thread.
 */
public class PFMusicXmlPlayer {

    public interface XmlPlayerListener {
        void onProgress(float progress);
    }

    /** MIDI note of the sample in the tone file. */
    private static final int SAMPLE_MIDI_NOTE = 60;
    /**
     * Longest wait between ticks, so progress is reported at least this often while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 100;

    public XmlPlayerListener listener;
    /** True from play until stop (or the end). */
    public boolean running;
    /** True while notes are sounding. */
    public boolean playing;

    /**
     * Bound to the main looper, so tick and the listener's onProgress run on the main thread
     * whichever thread calls play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sorted by startMs after resetNotes; tick walks the list in order using nextNote.
     */
    private final List<NoteEvent> notes = new ArrayList<>();
    private int toneIndex = -1;
    private String soundSourcePath;
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load; the load callback compares it with the loaded sample, and
     * play uses it.
     */
    private int soundId;
    /**
     * False until the current sample has finished loading; sound() is silent while it is false.
     */
    private boolean soundReady;
    /**
     * End time in ms of the last note or rest; playback finishes once the elapsed time reaches it.
     */
    private long totalMs;
    private long startTime;
    /**
     * Index of the first note not yet sounded.
     */
    private int nextNote;
    private Context context;

    /** One note: when it starts (ms from the beginning), its MIDI number and its length (ms). */
    static class NoteEvent {
        long startMs;
        int midi;
        long durationMs;
    }

    public void setToneIndex(int index) {
        this.toneIndex = index;
    }

    public int getToneIndex() {
        return toneIndex;
    }

    /** The tone sample (a local audio file) the notes are played with. */
    public void resetSoundSourcePathUrl(String path) {
        // The same path again is ignored, so the loaded pool is kept; a null path is ignored as
        // well.
        if (path == null || path.equals(soundSourcePath)) {
            return;
        }
        soundSourcePath = path;
        // The old pool is freed first, which also sets soundReady to false until the new sample
        // loads.
        releaseSound();
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Status 0 means the load succeeded.
                soundReady = status == 0 && sampleId == soundId;
            }
        });
        soundId = soundPool.load(path, 1);
    }

    public void setActivity(Activity activity) {
        this.context = activity;
    }

    public void attachActivity(Activity activity) {
        this.context = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Reads the notes of a MusicXML score; rests only take time. */
    public void resetNotes(String xml) {
        // Old notes and length are cleared even when the new score is null.
        notes.clear();
        totalMs = 0;
        if (xml == null) {
            return;
        }
        try {
            parse(xml);
        } catch (Exception e) {
            Log.w("PFMusicXmlPlayer", "can't read the score", e);
        }
        // Parts and backups add notes out of time order, so they are sorted by start;
        // Collections.sort is stable, so notes with equal starts keep their reading order.
        Collections.sort(notes, new Comparator<NoteEvent>() {
            @Override
            public int compare(NoteEvent a, NoteEvent b) {
                return a.startMs < b.startMs ? -1 : (a.startMs == b.startMs ? 0 : 1);
            }
        });
    }

    /**
     * Reads the score once, keeping a cursor in divisions for each part. Time is piecewise:
     * msAtCursorBase is the time in ms at cursorBase, and msPerDivision holds from there on.
     * Example: with divisions 2 and tempo 120, 60000 / 120 / 2 = 250 ms per division, so a quarter
     * note (duration 2) lasts 500 ms.
     */
    private void parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Until the score says otherwise: one division per quarter note and 120 quarter notes per
        // minute.
        double divisions = 1;
        double tempo = 120;
        double cursor = 0;          // in divisions
        double lastNoteStart = 0;   // start of the previous note, for chords
        boolean inNote = false, isRest = false, isChord = false;
        boolean inBackup = false, inForward = false;
        String step = null;
        int alter = 0, octave = 4;
        double duration = 0;
        // Lengths in ms of one division, recorded with the division position they start at, so
        // tempo changes apply from where they occur.
        double msPerDivision = 60000.0 / tempo / divisions;
        double msAtCursorBase = 0, cursorBase = 0;
        double quarterBase = 0;     // cursorBase in quarter notes
        // Tempo changes of the first part (quarter-note position, tempo), applied to the later parts too.
        List<double[]> tempoChanges = new ArrayList<>();
        int partCount = 0, nextTempoChange = 0;

        int event = parser.getEventType();
        String text = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                text = null;
                // Each part starts again at time zero with the default tempo; divisions carry over
                // from the previous part.
                if ("part".equals(name)) {
                    partCount++;
                    // Later parts replay the first part's tempo changes from the beginning.
                    nextTempoChange = 0;
                    tempo = 120;
                    msPerDivision = 60000.0 / tempo / divisions;
                    cursor = 0;
                    lastNoteStart = 0;
                    msAtCursorBase = 0;
                    cursorBase = 0;
                    quarterBase = 0;
                } else if ("note".equals(name)) {
                    inNote = true;
                    isRest = false;
                    isChord = false;
                    step = null;
                    alter = 0;
                    octave = 4;
                    duration = 0;
                } else if ("rest".equals(name) && inNote) {
                    isRest = true;
                } else if ("chord".equals(name) && inNote) {
                    isChord = true;
                } else if ("backup".equals(name)) {
                    inBackup = true;
                    // Backup and forward reuse duration, so it is reset here to keep a previous
                    // note's length from being applied.
                    duration = 0;
                } else if ("forward".equals(name)) {
                    inForward = true;
                    duration = 0;
                } else if ("sound".equals(name)) {
                    String t = parser.getAttributeValue(null, "tempo");
                    if (t != null) {
                        // Time up to the cursor is added at the old tempo before switching.
                        // Example: at 250 ms per division, cursor 8 from base 0 adds 2000 ms;
                        // tempo 60 then gives 500 ms per division from cursor 8 onward.
                        msAtCursorBase += (cursor - cursorBase) * msPerDivision;
                        quarterBase += (cursor - cursorBase) / divisions;
                        cursorBase = cursor;
                        tempo = Double.parseDouble(t);
                        msPerDivision = 60000.0 / tempo / divisions;
                        // Positions are recorded in quarter notes, which stay valid when another
                        // part uses different divisions.
                        if (partCount == 1) {
                            tempoChanges.add(new double[]{quarterBase, tempo});
                        }
                    }
                }
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                String value = text == null ? "" : text.trim();
                // A change of divisions adds the elapsed span the same way before the rate
                // changes.
                if ("divisions".equals(name) && value.length() > 0) {
                    msAtCursorBase += (cursor - cursorBase) * msPerDivision;
                    quarterBase += (cursor - cursorBase) / divisions;
                    cursorBase = cursor;
                    divisions = Double.parseDouble(value);
                    msPerDivision = 60000.0 / tempo / divisions;
                } else if ("step".equals(name)) {
                    step = value;
                } else if ("alter".equals(name) && value.length() > 0) {
                    // Fractional alters are rounded: 0.5 becomes 1 and -0.5 becomes 0.
                    alter = (int) Math.round(Double.parseDouble(value));
                } else if ("octave".equals(name) && value.length() > 0) {
                    octave = Integer.parseInt(value);
                } else if ("duration".equals(name) && value.length() > 0) {
                    duration = Double.parseDouble(value);
                } else if ("backup".equals(name)) {
                    inBackup = false;
                    // Backup moves the cursor back, never below zero.
                    cursor = Math.max(0, cursor - duration);
                } else if ("forward".equals(name)) {
                    inForward = false;
                    cursor += duration;
                } else if ("note".equals(name)) {
                    inNote = false;
                    // A chord note starts with the previous note and does not move the cursor.
                    double start = isChord ? lastNoteStart : cursor;
                    // In later parts, each first-part tempo change at or before this note's start
                    // is applied at its position, converted back to this part's divisions.
                    // Example: divisions 4, cursorBase 0, quarterBase 0 and a change at quarter 8
                    // give at = 32.
                    while (partCount > 1 && nextTempoChange < tempoChanges.size()
                            && tempoChanges.get(nextTempoChange)[0] <= quarterBase + (start - cursorBase) / divisions) {
                        double[] change = tempoChanges.get(nextTempoChange++);
                        double at = cursorBase + (change[0] - quarterBase) * divisions;
                        msAtCursorBase += (at - cursorBase) * msPerDivision;
                        cursorBase = at;
                        quarterBase = change[0];
                        tempo = change[1];
                        msPerDivision = 60000.0 / tempo / divisions;
                    }
                    // Rests and notes without a step only take time.
                    if (!isRest && step != null) {
                        NoteEvent note = new NoteEvent();
                        note.midi = midiOf(step, alter, octave);
                        note.startMs = (long) (msAtCursorBase + (start - cursorBase) * msPerDivision);
                        // The whole length uses the tempo in force at the note's start, even when
                        // a tempo change falls inside the note.
                        note.durationMs = (long) (duration * msPerDivision);
                        notes.add(note);
                        totalMs = Math.max(totalMs, note.startMs + note.durationMs);
                    }
                    // Only non-chord notes move the cursor, and totalMs also covers rests at the
                    // end.
                    if (!isChord) {
                        lastNoteStart = cursor;
                        cursor += duration;
                        totalMs = Math.max(totalMs, (long) (msAtCursorBase + (cursor - cursorBase) * msPerDivision));
                    }
                }
                text = null;
            }
            event = parser.next();
        }
    }

    /**
     * Computes (octave + 1) * 12 + semitone + alter, so C4 is 60 and A4 is 69; any step other than
     * C to A counts as B.
     */
    private static int midiOf(String step, int alter, int octave) {
        int base;
        switch (step.toUpperCase()) {
            case "C": base = 0; break;
            case "D": base = 2; break;
            case "E": base = 4; break;
            case "F": base = 5; break;
            case "G": base = 7; break;
            case "A": base = 9; break;
            default: base = 11; break; // B
        }
        return (octave + 1) * 12 + base + alter;
    }

    /** Lowest MIDI note of the score, 0 when it has none. */
    public int minMidiNote() {
        if (notes.isEmpty()) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        for (NoteEvent n : notes) {
            min = Math.min(min, n.midi);
        }
        return min;
    }

    /** Highest MIDI note of the score, 0 when it has none. */
    public int maxMidiNote() {
        // Starting at 0 makes an empty score return 0.
        int max = 0;
        for (NoteEvent n : notes) {
            max = Math.max(max, n.midi);
        }
        return max;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Reads the score (when given) and plays it from the start. */
    public void play(String xml) {
        // Stopping first removes any tick still pending from a previous run.
        stop();
        if (xml != null) {
            resetNotes(xml);
        }
        // With nothing to play, progress 1 is reported at once and running stays false.
        if (notes.isEmpty()) {
            if (listener != null) {
                listener.onProgress(1f);
            }
            return;
        }
        running = true;
        playing = true;
        nextNote = 0;
        startTime = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop does nothing and is not reposted.
            if (!running) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // Several notes can be due in one tick, such as a chord or notes missed by a late
            // tick; all of them sound now.
            while (nextNote < notes.size() && notes.get(nextNote).startMs <= elapsed) {
                sound(notes.get(nextNote).midi);
                nextNote++;
            }
            if (elapsed >= totalMs) {
                running = false;
                playing = false;
                if (listener != null) {
                    listener.onProgress(1f);
                }
                return;
            }
            if (listener != null) {
                // Example: 1500 ms elapsed out of 6000 reports 0.25.
                listener.onProgress(totalMs == 0 ? 1f : (float) elapsed / totalMs);
            }
            // The next wait is the time until the next note, clamped to 10–100 ms. Examples: a
            // note due in 37 ms gives 37, in 400 ms gives 100, in 3 ms gives 10; after the last
            // note the wait is 100.
            long nextAt = nextNote < notes.size() ? notes.get(nextNote).startMs - elapsed : PROGRESS_INTERVAL_MS;
            handler.postDelayed(this, Math.max(10, Math.min(PROGRESS_INTERVAL_MS, nextAt)));
        }
    };

    private void sound(int midi) {
        if (soundPool == null || !soundReady) {
            return;
        }
        // Example: MIDI 67 gives 2^(7/12) ≈ 1.498; MIDI 84 gives 4, which the loop below halves to
        // 2.
        float rate = (float) Math.pow(2, (midi - SAMPLE_MIDI_NOTE) / 12.0);
        // SoundPool plays at 0.5x to 2x: other notes are moved by octaves into that range.
        while (rate > 2f) {
            rate /= 2f;
        }
        while (rate < 0.5f) {
            rate *= 2f;
        }
        // Full volume on both channels, priority 1, no loop.
        soundPool.play(soundId, 1f, 1f, 1, 0, rate);
    }

    public void stop() {
        running = false;
        playing = false;
        // Removing the tick ends playback; autoPause pauses every stream that is still sounding.
        handler.removeCallbacks(tick);
        if (soundPool != null) {
            soundPool.autoPause();
        }
    }

    /** Stops and frees the tone. */
    public void destroy() {
        stop();
        releaseSound();
        soundSourcePath = null;
        context = null;
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Until a new sample loads, sound() stays silent.
        soundReady = false;
        soundId = 0;
    }
}
