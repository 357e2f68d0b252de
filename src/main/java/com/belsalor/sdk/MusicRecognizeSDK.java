package com.belsalor.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;

import be.tarsos.dsp.util.fft.FFT;

/**
 * Records the microphone into a WAV file while NoteDetector recognizes the notes played, and
 * writes a score of those notes as MusicXML.
 * <p>
 * Recording: startRecord writes path + ".wav" (16-bit mono PCM). The audio is low-pass filtered
 * and decimated to about 4410 Hz; every 256 decimated samples a 2048-point spectrum (about 2.15 Hz
 * per bin, 0.46 s) and the 1024 raw samples before the middle of that span go to the detector, so
 * notes are found about 0.23 s after they are played. Paused audio is neither written nor
 * analysed, so note times are seconds into the written audio.
 * <p>
 * Score: createScore, then addRest / addNote in order with durations in ticks (1024 ticks = one
 * whole note), then saveScore.
 */
public class MusicRecognizeSDK {
    private static final String TAG = "MusicRecognizeSDK";
    private static final MusicRecognizeSDK instance = new MusicRecognizeSDK();

    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int ANALYSIS_RATE = 4410;
    private static final int FFT_SIZE = 2048;
    private static final int WIDTH = FFT_SIZE / 2;
    private static final int HOP = 256;

    private WaveListener waveListener;
    private volatile boolean paused = false;
    private volatile boolean recording = false;
    private Thread recordThread;
    private final ArrayList<RecognizedNote> notes = new ArrayList<RecognizedNote>();

    private Score score;

    public static MusicRecognizeSDK getInstance() {
        return instance;
    }

    public void setWaveListener(WaveListener listener) {
        this.waveListener = listener;
    }

    /**
     * Starts a new recording into path + ".wav", forgetting the notes of the last one. A sample
     * rate of 0 or less means 44100 Hz. Without a microphone nothing is recorded.
     */
    public synchronized void startRecord(String path, int sampleRate) {
        stopRecord();
        synchronized (notes) {
            notes.clear();
        }
        NoteDetector.getInstance().reset();
        paused = false;
        recording = true;
        recordThread = new Thread(new Recorder(path + ".wav", sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE),
                "MusicRecognizeSDK");
        recordThread.start();
    }

    /** Ends the recording and completes the WAV file; returns once it is written. */
    public synchronized void stopRecord() {
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The notes recognized so far, in time order, with corrections applied: a note the detector
     * withdrew is gone and its replacement stands at the same onset time.
     */
    public ArrayList<RecognizedNote> getNotes() {
        synchronized (notes) {
            return new ArrayList<RecognizedNote>(notes);
        }
    }

    private void onNotesDetected(ArrayList<RecognizedNote> detected) {
        synchronized (notes) {
            for (RecognizedNote note : detected) {
                if (note.isCorrection) {
                    for (int i = notes.size() - 1; i >= 0; i--) {
                        if (notes.get(i).equalsNote(note)) {
                            notes.remove(i);
                            break;
                        }
                    }
                } else {
                    notes.add(note);
                }
            }
        }
    }

    /**
     * Starts a new score. quantify picks the bar as in NoteEstimator.assignDurations: 0 is 4/4,
     * 1 is 3/4, 2 is 2/4, 3 is 3/8, 4 is 6/8, anything else 4/4. fifths is the key signature
     * (sharps positive, flats negative).
     */
    public void createScore(int tempo, int quantify, int fifths) {
        score = new Score(tempo, quantify, fifths);
    }

    /** Appends a rest; 0 or less adds nothing. */
    public void addRest(int ticks) {
        if (score != null && ticks > 0) {
            score.add(-1, ticks);
        }
    }

    /** Appends a note of the given MIDI number; a duration of 0 or less adds nothing. */
    public void addNote(int midiNote, int ticks) {
        if (score != null && ticks > 0) {
            score.add(midiNote, ticks);
        }
    }

    /** Writes the score as MusicXML to path; 0 on success, -1 with no score or on a write error. */
    public int saveScore(String path) {
        if (score == null || path == null) {
            return -1;
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            writer.write(score.toMusicXml());
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "saveScore: " + e);
            return -1;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveScore: " + e);
                }
            }
        }
    }

    // ------------------------------------------------------------------ recording

    private class Recorder implements Runnable {
        private final String file;
        private final int sampleRate;

        Recorder(String file, int sampleRate) {
            this.file = file;
            this.sampleRate = sampleRate;
        }

        @Override
        public void run() {
            Analyser analyser = new Analyser(sampleRate);
            int block = analyser.factor * HOP;
            AudioRecord record = null;
            RandomAccessFile wav = null;
            long dataBytes = 0;
            try {
                int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                try {
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, block * 4));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "no recording at " + sampleRate + " Hz: " + e);
                    return;
                }
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "microphone not available");
                    return;
                }
                File parent = new File(file).getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                wav = new RandomAccessFile(file, "rw");
                wav.setLength(0);
                wav.write(wavHeader(sampleRate, 0));
                record.startRecording();
                short[] samples = new short[block];
                byte[] bytes = new byte[block * 2];
                while (recording) {
                    int n = record.read(samples, 0, block);
                    if (n < 0) {
                        Log.e(TAG, "read error " + n);
                        break;
                    }
                    if (n == 0 || paused) {
                        continue;
                    }
                    for (int i = 0; i < n; i++) {
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    wav.write(bytes, 0, n * 2);
                    dataBytes += n * 2;
                    WaveListener listener = waveListener;
                    if (listener != null) {
                        listener.onWave(waveform(samples, n));
                    }
                    analyser.add(samples, n);
                }
                analyser.finish();
            } catch (IOException e) {
                Log.e(TAG, "recording: " + e);
            } finally {
                if (record != null) {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                    record.release();
                }
                if (wav != null) {
                    try {
                        wav.seek(0);
                        wav.write(wavHeader(sampleRate, dataBytes));
                        wav.close();
                    } catch (IOException e) {
                        Log.e(TAG, "closing " + file + ": " + e);
                    }
                }
            }
        }
    }

    private static byte[] waveform(short[] samples, int n) {
        int points = Math.min(n, 1024);
        byte[] wave = new byte[points];
        for (int i = 0; i < points; i++) {
            wave[i] = (byte) ((samples[(int) ((long) i * n / points)] >> 8) + 128);
        }
        return wave;
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file holding dataBytes of samples. */
    static byte[] wavHeader(int sampleRate, long dataBytes) {
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, (int) (36 + dataBytes));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = 1; // mono
        putInt(header, 24, sampleRate);
        putInt(header, 28, sampleRate * 2);
        header[32] = 2; // bytes per frame
        header[34] = 16; // bits per sample
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataBytes);
        return header;
    }

    private static void putAscii(byte[] target, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int at, int value) {
        for (int i = 0; i < 4; i++) {
            target[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Decimates the recorded audio and runs NoteDetector on each new hop of it. */
    private class Analyser {
        final int sampleRate;
        final int factor;
        final float analysisRate;
        private final float[] taps;
        private final float[] recent;
        private int recentPos = 0;
        private int phase = 0;
        /** Ring of the newest FFT_SIZE decimated samples; windowPos is the oldest. */
        private final float[] window = new float[FFT_SIZE];
        private int windowPos = 0;
        private int newSamples = 0;
        /**
         * Ring of the newest raw samples, back to WIDTH before the middle of the spectrum window;
         * energyPos is the oldest.
         */
        private final short[] energy;
        private int energyPos = 0;
        private final int halfSpan;
        private long samplesDone = 0;
        private final FFT fft = new FFT(FFT_SIZE);

        Analyser(int sampleRate) {
            this.sampleRate = sampleRate;
            factor = Math.max(1, Math.round((float) sampleRate / ANALYSIS_RATE));
            analysisRate = (float) sampleRate / factor;
            halfSpan = FFT_SIZE * factor / 2;
            energy = new short[halfSpan + WIDTH];
            // windowed-sinc low-pass below the new Nyquist frequency
            int length = 8 * factor + 1;
            taps = new float[length];
            recent = new float[length];
            double cutoff = 0.45 / factor;
            double sum = 0;
            for (int i = 0; i < length; i++) {
                double m = i - (length - 1) / 2.0;
                double sinc = m == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * m) / (Math.PI * m);
                double hamming = length == 1 ? 1 : 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (length - 1));
                taps[i] = (float) (sinc * hamming);
                sum += taps[i];
            }
            for (int i = 0; i < length; i++) {
                taps[i] /= sum;
            }
        }

        void add(short[] samples, int n) {
            for (int i = 0; i < n; i++) {
                short sample = samples[i];
                energy[energyPos] = sample;
                energyPos = (energyPos + 1) % energy.length;
                recent[recentPos] = sample;
                recentPos = (recentPos + 1) % recent.length;
                samplesDone++;
                if (++phase == factor) {
                    phase = 0;
                    float filtered = 0;
                    for (int t = 0; t < taps.length; t++) {
                        filtered += taps[t] * recent[(recentPos + t) % recent.length];
                    }
                    window[windowPos] = filtered;
                    windowPos = (windowPos + 1) % FFT_SIZE;
                    if (++newSamples == HOP) {
                        newSamples = 0;
                        detect();
                    }
                }
            }
        }

        /** Runs silence through, so the last half window of the recording is judged too. */
        void finish() {
            add(new short[halfSpan], halfSpan);
        }

        private void detect() {
            float[] transform = new float[FFT_SIZE];
            for (int i = 0; i < FFT_SIZE; i++) {
                transform[i] = window[(windowPos + i) % FFT_SIZE];
            }
            // the loudness is judged at the middle of the spectrum window, so that at an onset
            // the spectrum already holds a stretch of the new note
            short[] middle = new short[WIDTH];
            for (int i = 0; i < WIDTH; i++) {
                middle[i] = energy[(energyPos + i) % energy.length];
            }
            fft.forwardTransform(transform);
            float[] magnitudes = new float[WIDTH];
            fft.modulus(transform, magnitudes);
            int[] spectrum = new int[WIDTH];
            for (int k = 0; k < WIDTH; k++) {
                // amplitude in sample units: a sine of amplitude A peaks near A
                spectrum[k] = Math.round(magnitudes[k] * 4 / FFT_SIZE);
            }
            float time = Math.max(0, (float) (samplesDone - halfSpan - (long) HOP * factor) / sampleRate);
            ArrayList<RecognizedNote> found = NoteDetector.getInstance().detectNotes(middle, spectrum,
                    WIDTH, (int) (analysisRate / 2), time);
            if (!found.isEmpty()) {
                onNotesDetected(found);
            }
            WaveListener listener = waveListener;
            if (listener != null) {
                listener.onFFt(visualizerFft(transform));
            }
        }

        private byte[] visualizerFft(float[] transform) {
            byte[] bytes = new byte[WIDTH];
            float scale = 4f / FFT_SIZE / 256;
            bytes[0] = clampByte(transform[0] * scale);
            bytes[1] = clampByte(transform[WIDTH] * scale);
            for (int k = 1; k < WIDTH / 2; k++) {
                bytes[2 * k] = clampByte(transform[2 * k] * scale);
                bytes[2 * k + 1] = clampByte(transform[2 * k + 1] * scale);
            }
            return bytes;
        }
    }

    private static byte clampByte(float value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }

    // ------------------------------------------------------------------ score

    /**
     * One part of notes and rests, written as MusicXML with 256 divisions per quarter note, so a
     * duration in divisions equals its ticks.
     */
    static class Score {
        private static final String[] SHARPS = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
        private static final String[] FLATS = { "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B" };
        /** Ticks that one note symbol can show, longest first, with type and dots. */
        private static final int[] VALUES = { 1024, 768, 512, 384, 256, 192, 128, 96, 64, 48, 32, 16 };
        private static final String[] TYPES = { "whole", "half", "half", "quarter", "quarter", "eighth", "eighth",
                "16th", "16th", "32nd", "32nd", "64th" };
        private static final boolean[] DOTTED = { false, true, false, true, false, true, false, true, false, true,
                false, false };

        private final int tempo;
        private final int fifths;
        private final int beats;
        private final int beatType;
        private final int barTicks;
        private final ArrayList<int[]> events = new ArrayList<int[]>();

        Score(int tempo, int quantify, int fifths) {
            this.tempo = tempo;
            this.fifths = Math.max(-7, Math.min(7, fifths));
            switch (quantify) {
                case 1:
                    beats = 3;
                    beatType = 4;
                    break;
                case 2:
                    beats = 2;
                    beatType = 4;
                    break;
                case 3:
                    beats = 3;
                    beatType = 8;
                    break;
                case 4:
                    beats = 6;
                    beatType = 8;
                    break;
                default:
                    beats = 4;
                    beatType = 4;
                    break;
            }
            barTicks = 1024 * beats / beatType;
        }

        void add(int midiNote, int ticks) {
            events.add(new int[]{ midiNote, ticks });
        }

        String toMusicXml() {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<score-partwise version=\"3.0\">\n");
            xml.append("  <part-list>\n    <score-part id=\"P1\">\n      <part-name>Music</part-name>\n");
            xml.append("    </score-part>\n  </part-list>\n  <part id=\"P1\">\n");
            int measure = 1;
            int inBar = 0;
            openMeasure(xml, measure, true);
            for (int[] event : events) {
                int left = event[1];
                while (left > 0) {
                    if (inBar == barTicks) {
                        xml.append("    </measure>\n");
                        openMeasure(xml, ++measure, false);
                        inBar = 0;
                    }
                    int part = Math.min(left, barTicks - inBar);
                    int symbol = largestValue(part);
                    if (symbol < 0) {
                        // shorter than a 64th: dropped
                        break;
                    }
                    left -= VALUES[symbol];
                    inBar += VALUES[symbol];
                    boolean tieOn = event[0] >= 0 && left >= VALUES[VALUES.length - 1];
                    boolean tieFrom = event[0] >= 0 && VALUES[symbol] + left < event[1];
                    appendNote(xml, event[0], symbol, tieFrom, tieOn);
                }
            }
            if (events.isEmpty()) {
                xml.append("      <note>\n        <rest measure=\"yes\"/>\n        <duration>")
                        .append(barTicks).append("</duration>\n      </note>\n");
            }
            xml.append("    </measure>\n  </part>\n</score-partwise>\n");
            return xml.toString();
        }

        private static int largestValue(int ticks) {
            for (int i = 0; i < VALUES.length; i++) {
                if (VALUES[i] <= ticks) {
                    return i;
                }
            }
            return -1;
        }

        private void openMeasure(StringBuilder xml, int number, boolean first) {
            xml.append("    <measure number=\"").append(number).append("\">\n");
            if (first) {
                xml.append("      <attributes>\n        <divisions>256</divisions>\n");
                xml.append("        <key>\n          <fifths>").append(fifths).append("</fifths>\n        </key>\n");
                xml.append("        <time>\n          <beats>").append(beats).append("</beats>\n          <beat-type>")
                        .append(beatType).append("</beat-type>\n        </time>\n");
                xml.append("        <clef>\n          <sign>G</sign>\n          <line>2</line>\n        </clef>\n");
                xml.append("      </attributes>\n");
                xml.append("      <direction placement=\"above\">\n        <direction-type>\n          <metronome>\n");
                xml.append("            <beat-unit>quarter</beat-unit>\n            <per-minute>").append(tempo)
                        .append("</per-minute>\n          </metronome>\n        </direction-type>\n");
                xml.append("        <sound tempo=\"").append(tempo).append("\"/>\n      </direction>\n");
            }
        }

        private void appendNote(StringBuilder xml, int midiNote, int symbol, boolean tieFrom, boolean tieOn) {
            xml.append("      <note>\n");
            if (midiNote < 0) {
                xml.append("        <rest/>\n");
            } else {
                String name = (fifths < 0 ? FLATS : SHARPS)[midiNote % 12];
                xml.append("        <pitch>\n          <step>").append(name.charAt(0)).append("</step>\n");
                if (name.length() > 1) {
                    xml.append("          <alter>").append(name.charAt(1) == '#' ? 1 : -1).append("</alter>\n");
                }
                xml.append("          <octave>").append(midiNote / 12 - 1).append("</octave>\n        </pitch>\n");
            }
            xml.append("        <duration>").append(VALUES[symbol]).append("</duration>\n");
            if (tieFrom) {
                xml.append("        <tie type=\"stop\"/>\n");
            }
            if (tieOn) {
                xml.append("        <tie type=\"start\"/>\n");
            }
            xml.append("        <type>").append(TYPES[symbol]).append("</type>\n");
            if (DOTTED[symbol]) {
                xml.append("        <dot/>\n");
            }
            xml.append("      </note>\n");
        }
    }
}
