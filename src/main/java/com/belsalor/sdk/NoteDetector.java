/*
 * Turns a stream of audio frames into note events. Each call to detectNotes takes one frame's
 * samples and spectrum and gates the frame by an energy-times-zero-crossing measure. That measure
 * is compared against a threshold learned from the first five nonzero frames. While sound is
 * present, it scores 61 candidate pitches by how well spectral peaks line up with their harmonic
 * series. The best pitch is reported at an onset, and during a short window afterwards a pitch
 * that outvotes it in later frames is reported as a correction. All histories, votes and the
 * calibration live in fields of one shared instance, so frames must arrive in time order, and
 * reset() restarts calibration and note tracking.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

public class NoteDetector {
    /**
     * Every caller of getInstance works on this same detection state.
     */
    private static NoteDetector instance = new NoteDetector();

    /**
     * Time of the latest onset. The correction window is measured from it, in the same units as
     * the time argument.
     */
    private float noteStartTime = 0;
    /**
     * Length of that window: with an onset at time 1.00, frames before time 1.32 may still confirm
     * or correct the note.
     */
    private float sameNoteWindow = 0.32f;
    /**
     * Index into noteFrequencies of the note last reported, or -1 before any onset. Its MIDI
     * number is this plus 36.
     */
    private int lastNote = -1;
    private int[] noteCounts = new int[61];
    //平滑后的谐波能量
    private float[] smoothedStrength = new float[61];
    //能量谐波结构，及时的
    private float[] lastStrength = new float[61];
    private float peakRatio = 2f;

    /**
     * Per-note votes since the last onset, cleared on onset, silence, timeout and by reset().
     */
    private int[] likeCount = new int[61];
    private float[] likeStartTime = new float[61];
    /**
     * Largest single-frame score seen for a note while it is being confirmed.
     */
    private float[] likeMaxStrength = new float[61];

    /**
     * Once the reported note holds this many votes, later frames can no longer replace it.
     */
    private int confirmCount = 3;
    private int[] lastCount = new int[61];
    private float peakLimit = 15;
    private int harmonicCount = 15;
    /**
     * Equal-tempered pitches for MIDI notes 36 to 96, one per index, with index 33 at 440 Hz.
     * Every 61-sized array here uses the same indexing.
     */
    private double[] noteFrequencies = new double[]{
            65.406,
            69.269,
            73.416,
            77.782,
            82.407,
            87.307,
            92.499,
            97.999,
            103.826,
            110.0,
            116.541,
            123.471,
            130.813,
            138.591,
            146.832,
            155.563,
            164.814,
            174.614,
            184.997,
            195.998,
            207.652,
            220.0,
            233.082,
            246.924,
            261.626,
            277.183,
            293.665,
            311.127,
            329.629,
            349.228,
            369.994,
            391.995,
            415.305,
            440.0,
            466.164,
            493.883,
            523.251,
            554.365,
            587.33,
            622.254,
            659.255,
            698.456,
            739.989,
            783.991,
            830.609,
            880.0,
            932.328,
            987.767,
            1046.502,
            1108.731,
            1174.659,
            1244.598,
            1318.52,
            1396.913,
            1479.978,
            1567.982,
            1661.219,
            1760.0,
            1864.655,
            1975.533,
            2093.004
    };
    /**
     * Harmonic matching margin: 0.029 of the fundamental below each harmonic, and 2.9 percent of
     * the harmonic's own frequency above it.
     */
    private float tolerance = 0.029f;
    private boolean onsetFlag = false;
    private boolean sounding = false;
    private boolean calibrated = false;
    private int onsetCount = 0;
    /**
     * Last five EZ values, newest at index 0.
     */
    private float energyHistory[] = new float[5];
    /**
     * Held only until calibration replaces it with the mean of five EZ values, because detectNotes
     * returns before using it while uncalibrated.
     */
    private float energyThreshold = 9999;
    /**
     * A frame counts as sound only when EZ exceeds the calibrated mean times this factor.
     */
    private float thresholdFactor = 2;

    /**
     * An onset also needs the frame's plain energy above this fraction of the running mean energy
     * of past onsets.
     */
    private float soundingRatio = 0.1f;//判定发声

    /**
     * An onset needs EZ above this multiple of the previous frame's EZ.
     */
    private float risingRatio = 1.5f;

    private float minEnergy = 50;

    /**
     * Stays set while EZ keeps climbing, so a rise spread over several frames yields one onset
     * rather than one per frame.
     */
    private boolean wasRising = false;

    /**
     * Running mean of energySum at emitted onsets, weighted by onsetCount.
     */
    private float lastSoundingEnergy = 0;


    private float quietLevel = 50;

    private float maxFrequencyHz = 22000f / 10;

    public static NoteDetector getInstance() {
        return instance;
    }

    /**
     * Processes one frame and returns what to emit. The list is empty for calibration, silence,
     * sustained or unconfirmed frames. An onset yields one note. A correction yields the withdrawn
     * note flagged isCorrection, then its replacement, both stamped with the onset time. data and
     * spectrum must each hold at least width values.
     */
    public ArrayList<RecognizedNote> detectNotes(short[] data, int[] spectrum, int width, int dilutionN,
                                                 float time) {

        // Only the first width samples and bins are used.
        float data_f[] = new float[width];
        float spectrum_f[] = new float[width];
        for (int i = 0; i < width; i++) {
            data_f[i] = data[i];
            spectrum_f[i] = spectrum[i];
        }
        // Sum of squared sample values.
        float energySum = 0;
        for (int i = 0; i < width; i++) energySum += data_f[i] * data_f[i];

        // Each sign change between neighbouring samples adds 2, with zero counted as positive, so
        // EZZ is twice the zero-crossing count.
        float EZZ = 0;
        for (int i = 0; i < width - 1; i++) {
            float zf = data_f[i];
            float zf2 = data_f[i + 1];
            int c1 = (zf < 0) ? -1 : 1;
            int c2 = (zf2 < 0) ? -1 : 1;
            EZZ += Math.abs(c2 - c1);
        }
        // EZ grows with both loudness and crossing rate; for example, energySum 1000 with 10
        // crossings gives 1000 * 20 = 20000.
        float EZ = energySum * EZZ;
        for (int i = 4; i > 0; i--)
            energyHistory[i] = energyHistory[i - 1];

        energyHistory[0] = EZ;

        // Returns empty until all five history slots are positive. A frame with zero energy or no
        // crossings stores 0, which delays calibration for five more calls. The calibrating frame
        // itself also returns empty.
        if (calibrated == false) {
            if (energyHistory[0] > 0 && energyHistory[1] > 0 && energyHistory[2] > 0
                    && energyHistory[3] > 0 && energyHistory[4] > 0) {
                energyThreshold = (energyHistory[0] + energyHistory[1] + energyHistory[2] + energyHistory[3] + energyHistory[4]) / 5;
                calibrated = true;
            }
            return new ArrayList<>();
        }

        // Example: a calibrated mean of 4000 gives TH 8000, so a frame needs EZ above both 8000
        // and 50 to count as sound.
        float TH = energyThreshold * thresholdFactor;
        if (EZ > TH && EZ > minEnergy) {

            // Slot 1 is the previous frame because slot 0 already holds this one; with a previous
            // EZ of 10000, an onset needs EZ above 15000.
            if (EZ > energyHistory[1] * risingRatio
                    && !wasRising
                    && energySum > lastSoundingEnergy * soundingRatio) {
                onsetFlag = true;
                sounding = true;
                wasRising = true;


                // With onsetCount 0 this equals energySum. onsetCount grows only when a note is
                // actually emitted below, so an onset with no scoring pitch reuses the same weight
                // next time.
                lastSoundingEnergy = (lastSoundingEnergy * onsetCount + energySum) / (onsetCount + 1);
                Log.i("CommomRecognize", "------开始发音 EZ=" + EZ + ",preEZ=" + energyHistory[1] + ",lastSoundingEn=" + lastSoundingEnergy + ",time=" + time + ",TH_now=" + TH);
            } else {
                onsetFlag = false;
                sounding = true;
                // wasRising stays true while EZ keeps rising, which blocks a second onset until EZ
                // stops rising.
                wasRising = (EZ > energyHistory[1]);
                Log.i("CommomRecognize", "------持续发音 EZ=" + EZ + ",preEZ=" + energyHistory[1] + ",lastSoundingEn=" + lastSoundingEnergy + ",time=" + time);
            }

        } else {
            // Silence clears votes and strengths but keeps lastNote and noteStartTime.
            onsetFlag = false;
            sounding = false;
            wasRising = false;
            //清空状态
            for (int j = 0; j < 61; j++) {
                likeCount[j] = 0;
                likeStartTime[j] = 0;
                likeMaxStrength[j] = 0;
                smoothedStrength[j] = 0;
                lastStrength[j] = 0;
            }
            Log.i("CommomRecognize", "静音EZ=" + EZ + ",TH_now=" + TH);
        }

        if (sounding) {


            //取得fft数据峰值分布
            float[][] temp;
            // Rows hold frequency and raw spectrum value. There is room for 999 peaks; a larger
            // count throws ArrayIndexOutOfBoundsException.
            temp = new float[999][2];

            int numPeaks = 0;

            // A peak is a bin above 1, strictly above its left neighbour and not below its right
            // one, so a flat top counts once at its left edge. Peaks come out in rising frequency,
            // which the window scans below depend on because they only move forward.
            for (int i = 1; i < width - 1; i++) {
                float energy = spectrum_f[i];
                if (energy > 1) {

                    if (spectrum_f[i - 1] < spectrum_f[i] && spectrum_f[i + 1] <= spectrum_f[i]) {
                        // Bin frequency example: with width 1024 and dilutionN 44100, bin 1 is
                        // about 43.07 Hz, and that bin width also sets the smallest matching
                        // margin.
                        float frequency = binFrequency(i, width, dilutionN);
                        float freqEnergy = 20 * (float) Math.log10((double) energy);
                        temp[numPeaks][0] = frequency;
                        temp[numPeaks][1] = energy;
                        numPeaks++;
                    }
                }
            }

            //频率精度
            float accuracy = binFrequency(1, width, dilutionN);

            String peakDsp = new String("频率精度:" + accuracy + ",   ");
            for (int i = 0; i < numPeaks; i++) {
                float j = temp[i][0];
                if (temp[i][1] > 0)
                    peakDsp += (int) temp[i][0] + "hz=" + (int) temp[i][1] + "DB,";
            }
            Log.i("CommomRecognize", "峰值分布" + peakDsp);

            //  理论分析
            float[] curHarmonicEnergyNormal = new float[61];
            float[] lastHarmonicEnergyNormal = new float[61];
            int spectrumPeakIndex = 0;
            //循环通用理论频率
            float freq_tmp;
            float freq_tmp2;
            float freq_err_tmp;
            float maxErrTmp;
            float peakErr;
            float heighestPeak;
            int peakIndexTmp;
            boolean outrang = false;
            boolean finded = false;
            String harmonicDsp;
            float freqEnergyTemp;
            float max_energy = 0;
            int max_note = -1;

            // Each note is checked against harmonics 1 to 16. spectrumPeakIndex is reset per note
            // but carried across harmonics, so each peak is visited at most once per note.
            for (int i = 0; i < 61; i++) {
                spectrumPeakIndex = 0;
                freq_tmp = (float) noteFrequencies[i];
                harmonicDsp = new String("谐波分布:" + i + ",   ");
                for (int j = 0; j <= harmonicCount; j++) {
                    // For 440 Hz the margin is 12.76 Hz unless a bin is wider. The j=0 window is
                    // then 427.24 to 452.76 Hz and the j=2 window 1307.24 to 1358.28 Hz. The upper
                    // end is never more than one fundamental above the lower end.
                    maxErrTmp = tolerance * freq_tmp;
                    if (accuracy > maxErrTmp) maxErrTmp = accuracy;
                    //计算最小理论频率，最大理论频率
                    freq_tmp2 = freq_tmp * (j + 1) - maxErrTmp;
                    peakErr = Math.min(freq_tmp * (j + 1) * (1 + tolerance), freq_tmp2 + freq_tmp);

                    outrang = false;
                    finded = false;
                    heighestPeak = 0;
                    peakIndexTmp = -1;
                    // Skips peaks below the window and keeps the strongest peak inside it. The
                    // scan stops at the first peak above the window without consuming it, so that
                    // peak is tried against the next harmonic.
                    while (spectrumPeakIndex < numPeaks && !outrang) {
                        float freqTmp = temp[spectrumPeakIndex][0];
                        freqEnergyTemp = temp[spectrumPeakIndex][1];
                        if (freqTmp < freq_tmp2) {
                            spectrumPeakIndex = spectrumPeakIndex + 1;
                            continue;
                        }

                        if (freqTmp >= freq_tmp2 && freqTmp <= peakErr) {
                            finded = true;
                            //找出，峰值
                            if (freqEnergyTemp > heighestPeak) {
                                heighestPeak = freqEnergyTemp;
                                peakIndexTmp = spectrumPeakIndex;
                            }

                            spectrumPeakIndex = spectrumPeakIndex + 1;
                            continue;
                        } else {
                            outrang = true;
                        }

                    }

                    // A note with no peak in its fundamental window scores 0, and its higher
                    // harmonics are not searched.
                    boolean initOrder = (!finded && j == 0);
                    if (initOrder) {
                        break;
                    } else {
                        if (peakIndexTmp >= 0) {
                            // freq_err_tmp is the peak frequency divided by the fundamental, minus
                            // harmonicCount. For note 440 Hz at j=0, a 440 Hz peak of strength
                            // 1000 adds 14 * 10 * 1000 / 11, about 12727. The divisor j + 11
                            // shrinks the weight of higher harmonics.
                            freq_err_tmp = (temp[peakIndexTmp][0] - harmonicCount * freq_tmp) / freq_tmp;
                            curHarmonicEnergyNormal[i] += Math.abs(freq_err_tmp) * (10 * (heighestPeak / (j + 10 + 1)));
                            //已检查过的频率 记录
                            harmonicDsp += (int) temp[peakIndexTmp][0] + "hz=" + (int) heighestPeak + ", ";
                        }

                    }
                }
                Log.i("CommomRecognize", harmonicDsp);
            }

            // Bubble sort of note indices by score, highest first. It swaps only on a strict
            // difference, so ties keep index order.
            int[] orderInt = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                    17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
                    34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
                    51, 52, 53, 54, 55, 56, 57, 58, 59, 60};

            int i, j;
            int jn, j1n;
            int tempVal;
            for (i = 0; i < 60; i++)
                for (j = 60; j > i; j--) {
                    jn = orderInt[j];
                    j1n = orderInt[j - 1];
                    if (curHarmonicEnergyNormal[j1n] < curHarmonicEnergyNormal[jn]) {
                        tempVal = orderInt[j - 1];
                        orderInt[j - 1] = orderInt[j];
                        orderInt[j] = tempVal;
                    }
                }
            boolean[] peakStaus = new boolean[numPeaks];
            for (i = 0; i < numPeaks; i++)
                peakStaus[i] = false;
            // Walks notes in ranked order and stops at the first score below 0.1, since every
            // later score is no higher. Any peak falling in a window is marked claimed, so a
            // lower-ranked note cannot pick a peak that a higher-ranked one already saw.
            for (j = 0; j < 61; j++) {
                i = orderInt[j];
                if (curHarmonicEnergyNormal[i] < 0.1) break;
                spectrumPeakIndex = 0;
                freq_tmp = (float) noteFrequencies[i];
                for (int k = 0; k <= harmonicCount; k++) {

                    maxErrTmp = tolerance * freq_tmp;
                    if (accuracy > maxErrTmp) maxErrTmp = accuracy;

                    freq_tmp2 = freq_tmp * (k + 1) - maxErrTmp;
                    peakErr = Math.min(freq_tmp * (k + 1) * (1 + tolerance), freq_tmp2 + freq_tmp);

                    outrang = false;
                    finded = false;
                    heighestPeak = 0;
                    peakIndexTmp = -1;

                    while (spectrumPeakIndex < numPeaks && !outrang) {
                        float freqIndexTmp = temp[spectrumPeakIndex][0];
                        freqEnergyTemp = temp[spectrumPeakIndex][1];
                        if (freqIndexTmp < freq_tmp2) {
                            spectrumPeakIndex = spectrumPeakIndex + 1;
                            continue;
                        }

                        if (freqIndexTmp >= freq_tmp2 && freqIndexTmp <= peakErr) {
                            finded = true;
                            if (freqEnergyTemp > heighestPeak && !peakStaus[spectrumPeakIndex]) {
                                heighestPeak = freqEnergyTemp;
                                peakIndexTmp = spectrumPeakIndex;
                            }
                            peakStaus[spectrumPeakIndex] = true;
                            spectrumPeakIndex = spectrumPeakIndex + 1;
                            continue;
                        } else {
                            outrang = true;
                        }

                    }
                    boolean initOrder = (!finded && k == 0);
                    if (initOrder) {
                        break;
                    } else {
                        if (peakIndexTmp >= 0) {
                            freq_err_tmp = (temp[peakIndexTmp][0] - harmonicCount * freq_tmp) / freq_tmp;
                            lastHarmonicEnergyNormal[i] += Math.abs(freq_err_tmp) * ((heighestPeak / (k + 10 + 1)) * 10);
                        }
                    }

                }
            }


            // Only a strictly larger score replaces the maximum, so ties go to the lowest index,
            // and if every score is 0, max_note stays -1 and nothing is reported. The smoothing
            // below weights the current frame at 0.7: a previous 100 and a current 200 give 30 +
            // 140 = 170.
            for (int j1 = 0; j1 < 61; j1++) {
                if (curHarmonicEnergyNormal[j1] > max_energy) {
                    max_energy = curHarmonicEnergyNormal[j1];
                    max_note = j1;
                }

                //平滑处理
                smoothedStrength[j1] = smoothedStrength[j1] * 0.3f + curHarmonicEnergyNormal[j1] * 0.7f;
                lastStrength[j1] = curHarmonicEnergyNormal[j1];
            }
            ArrayList<RecognizedNote> ret = new ArrayList<RecognizedNote>();
            //找到音频上拍的频率
            if (max_note >= 0) {
                //当前有开始发音
                if (onsetFlag) {
                    // On an onset, the best note starts a fresh vote holding 1 vote and is
                    // reported at once; index 33 becomes MIDI 69.
                    noteStartTime = time;
                    for (int j2 = 0; j2 < 61; j2++) {
                        likeCount[j2] = 0;
                        likeStartTime[j2] = 0;
                        likeMaxStrength[j2] = 0;
                    }
                    lastNote = max_note;
                    likeCount[max_note] = 1;
                    likeStartTime[max_note] = time;
                    likeMaxStrength[max_note] = lastStrength[max_note];
                    Log.i("CommomRecognize", "新增音符=" + max_note + ",time=" + time);
                    RecognizedNote rn = new RecognizedNote();
                    rn.midiNote = max_note + 36;
                    rn.time = time;
                    rn.isCorrection = false;
                    ret.add(rn);
                    // Counts emitted onsets for the lastSoundingEnergy mean.
                    onsetCount++;
                    return ret;
                }
                //当前没有发声，比较音符之间能量关系，
                if (lastNote >= 0) {
                    // In a sustained frame inside the window, the frame's best note casts a vote.
                    if ((time - noteStartTime) < sameNoteWindow) {
                        if (likeCount[lastNote] > 0) {
                            //同一个音
                            if (lastNote == max_note) {
                                // The same note gains a vote and nothing new is emitted.
                                likeCount[lastNote]++;
                                if (lastStrength[lastNote] > likeMaxStrength[lastNote]) {
                                    likeMaxStrength[lastNote] = lastStrength[lastNote];
                                }
                                Log.i("CommomRecognize", "置信度持续 lastNote=" + lastNote + ",likeNumber=" + likeCount[lastNote] + ",max=" + likeMaxStrength[lastNote]);
                                return ret;
                            } else if (likeCount[lastNote] < this.confirmCount) {
                                // A rival gains a vote only while the reported note has fewer than
                                // confirmCount votes. Example: an onset reports A with 1 vote; one
                                // B frame gives B 1 vote, which changes nothing; a second B frame
                                // gives B 2 votes, more than 1, so A is withdrawn and B reported.
                                likeCount[max_note]++;
                                boolean updateNote = likeCount[lastNote] < likeCount[max_note];
                                //修改错误音符
                                if (updateNote) {
                                    RecognizedNote rn1 = new RecognizedNote();
                                    rn1.midiNote = lastNote + 36;
                                    rn1.time = noteStartTime;
                                    rn1.isCorrection = true;
                                    ret.add(rn1);
                                    RecognizedNote rn2 = new RecognizedNote();
                                    rn2.midiNote = max_note + 36;
                                    rn2.time = noteStartTime;
                                    rn2.isCorrection = false;
                                    ret.add(rn2);

                                    // B keeps its votes, and noteStartTime is unchanged, so the
                                    // window still counts from the original onset.
                                    likeCount[lastNote] = 0;
                                    likeStartTime[lastNote] = 0;
                                    likeMaxStrength[lastNote] = 0;
                                    lastNote = max_note;
                                    Log.i("CommomRecognize", "修正音符 " + max_note + ",time=" + time);
                                    return ret;
                                }
                            }
                        }
                    } else {
                        // After the window, all votes are cleared once; likeCount[lastNote] is
                        // then 0, so later frames fall through until the next onset.
                        if (likeCount[lastNote] > 0) {
                            for (int m = 0; m < 61; m++) {
                                likeCount[m] = 0;
                                likeStartTime[m] = 0;
                                likeMaxStrength[m] = 0;
                            }
                            Log.i("CommomRecognize", "发音超时清空 " + lastNote);
                        }
                        return ret;
                    }
                }
            }
            return ret;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the detector to its starting state, including calibration, so the next five nonzero
     * frames set a new threshold.
     */
    public void reset() {
        noteStartTime = 0;
        lastNote = -1;
        for (int i = 0; i < this.noteCounts.length; i++) {
            noteCounts[i] = 0;
            smoothedStrength[i] = 0;
            lastStrength[i] = 0;
            likeCount[i] = 0;
            likeStartTime[i] = 0;
            likeMaxStrength[i] = 0;
            lastCount[i] = 0;
        }

        onsetFlag = false;
        sounding = false;
        calibrated = false;
        onsetCount = 0;


        energyHistory[0] = 0;
        energyHistory[1] = 0;
        energyHistory[2] = 0;
        energyHistory[3] = 0;
        energyHistory[4] = 0;

        energyThreshold = 9999;

        wasRising = false;
        lastSoundingEnergy = 0;
    }


    /**
     * Bin k maps to k * dilutionN / width; k is cast to float first, so the division is not
     * integer division.
     */
    private float binFrequency(int k, int width, float dilutionN) {
        return (float) k / width * dilutionN;
    }
}
