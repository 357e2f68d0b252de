/*
 * Turns a stream of audio frames and their FFT magnitudes into note events for seven fixed
 * pitches. Each frame's energy and sign-change count first calibrate a silence baseline, and later
 * frames are classified as onset, sustained or silent. On sounding frames, spectral peaks are
 * matched against the harmonic series of each candidate, and the best-scoring candidate is
 * reported at an onset. Between onsets, per-candidate frame votes can replace that note, emitting
 * a retraction and a replacement. All of this state lives in one shared instance across calls, so
 * frames must arrive in time order and reset() starts a fresh session.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

/**
 *
 * 根据FFT峰值的谐波叠加识别七个音符
 *
 */
public class NoteRecognizer {

    /**
     * The single shared instance; every piece of recognition state is an instance field, so all
     * users of getInstance share one stream.
     */
    private static NoteRecognizer instance = new NoteRecognizer();

    private float lastNoteTime = 0;		//上个确定音符的时间，小于该时间，信任lastNote
    /**
     * Corrections are considered only while fTime − lastNoteTime stays under 0.32 s; later frames
     * clear the votes instead.
     */
    private float maxNoteGap = 0.32f;			//最大的时间间隔
    /**
     * Index (0–6) of the current note in the pitch tables, or -1 before the first onset.
     */
    private int lastNote= -1;

    private int [] noteCounts = new int[7];
    private float [] smoothedScores = new float[7];		//动态权重叠加，使得变化不是那么剧烈
    private float [] scores = new float[7];

    private float minRatio = 2.0F;
    /**
     * Per-candidate count of frames agreeing since the onset; once lastNote's own count reaches
     * maxLikeNumber (3), another candidate can no longer replace it.
     */
    private int[] likeCounts = new int[7];

    private float[] noteStartTimes = new float[7];
    private float[] maxScores = new float[7];
    private int maxLikeNumber = 3;
    private int[] hitCounts = new int[7];

    private float noiseFloor = 15;		//静音阀值（抗噪）
    private int harmonicCount = 10;

    /**
     * Paired index by index with noteMidiNumbers; each value is the equal-temperament frequency of
     * the MIDI number beside it, with 69 at 440 Hz.
     */
    private float[] noteFrequencies = { 293.665f, 329.629f, 391.995f, 440.0f, 493.883f, 587.330f, 659.255f };//分别是“SO、LA、do、re、mi、so、la”脚注
    private int[] noteMidiNumbers = { 62, 64, 67, 69, 71, 74, 76 };
    /**
     * Harmonic search windows reach 5% of the base frequency on each side.
     */
    private float tolerance = 0.05f;  //上下浮动的范围
    private boolean noteStarted = false;

    private boolean sounding = false;
    private boolean calibrated = false;
    /**
     * Counts onset notes emitted and weights the running mean in lastSoundingEnergy.
     */
    private int noteCount = 0;

    /**
     * Energy times sign-change count for the last five frames, newest at index 0.
     */
    private float[] energyHistory = new float[5];
    /**
     * Replaced by the mean of five positive frames once calibration completes.
     */
    private float energyBaseline = 9999.0f;
    private float thresholdFactor = 2.0f; // 静态阈值系数
    private float energyRatio = 0.1f; // 与上一次发音的能量比
    private float peakRatio = 1.5f;
    private float minEnergy = 50;
    /**
     * Stays true while the frame value keeps climbing after an onset, which blocks a second onset
     * until the value falls.
     */
    private boolean risingEdge = false;
    /**
     * Running mean of EZ over onset frames; a new onset needs EZ above energyRatio (0.1) times
     * this value.
     */
    private float lastSoundingEnergy = 0;

    private float minPeak = 50;
    private float maxFrequency = 1500;

    public static NoteRecognizer getInstance()
    {
        return instance;
    }

    /**
     * rawData and fftData must each hold at least fftSize values, and fTime is the frame time in
     * seconds. Returns an empty list, one new note, or a correction pair.
     */
    public ArrayList<RecognizedNote> detectNotes(short[] rawData, int[] fftData, int fftSize, int sampleRate, float fTime)
    {
        float[] floatRawData = new float[fftSize];
        float[] floatFftData = new float[fftSize];
        for (int i = 0; i < fftSize; i++) {
            floatRawData[i] = rawData[i];
            floatFftData[i] = fftData[i];
        }
        // EZ is the sum of squared samples.
        float EZ = 0;
        for (int i = 0; i < fftSize; i++)
        {
            EZ += ( floatRawData[i] * floatRawData[i]);
        }
        // Each sign change adds 2 (|1 − (−1)|), and scaling by EZ below makes both loudness and
        // crossing rate raise EL.
        float EL = 0;
        for (int i = 0; i < fftSize - 1; i++) {
            float x_0 = (floatRawData[i] >= 0 ? 1 : -1);
            float x_1 = (floatRawData[i + 1] >= 0 ? 1 : -1);
            EL += Math.abs((x_1 - x_0));
        }
        EL *= EZ;
        //根据能量值让发音结束
        for ( int i = 4 ; i > 0 ; i-- )
        {
            energyHistory[i] = energyHistory[i-1];
        }
        energyHistory[0] = EL;
        if( calibrated == false)
        {
            // Calibration waits until five frames in a row have a positive EL; every frame up to
            // and including the calibrating one returns an empty list.
            if( energyHistory[0] > 0 && energyHistory[1] > 0 && energyHistory[2] > 0 && energyHistory[3] > 0 && energyHistory[4] > 0 )
            {
                energyBaseline = ( energyHistory[0] + energyHistory[1] + energyHistory[2] + energyHistory[3] + energyHistory[4] ) / 5;
                calibrated = true;
            }
            return new ArrayList<RecognizedNote>();
        }
        // The sounding threshold is twice the calibrated baseline.
        float TH_now = energyBaseline * thresholdFactor;
        if( EL > TH_now && EL > minEnergy )
        {
            // An onset needs a jump to 1.5 times the previous frame, no rising edge already in
            // progress, and energy not far below earlier onsets.
            if( EL > peakRatio * energyHistory[1] && risingEdge == false && EZ > lastSoundingEnergy * energyRatio  )
            {
                noteStarted = true;
                sounding = true;
                risingEdge = true;
                lastSoundingEnergy = ( lastSoundingEnergy * noteCount + EZ ) / ( noteCount + 1);
                Log.i("LaierRecognize", "------开始发音 EZ=" + EL + ",preEZ=" + energyHistory[1] + ",lastSoundingEn=" + lastSoundingEnergy + ",time=" + fTime + ",TH_now=" + TH_now );
            }
            else
            {
                noteStarted = false;
                sounding = true;
                // On a sustained frame, risingEdge follows whether the value still rises, so the
                // next onset needs a drop and then a fresh 1.5× jump.
                risingEdge = ( EL > energyHistory[1] );
                Log.i("LaierRecognize", "------持续发音 EZ=" + EL + ",preEZ=" + energyHistory[1] + ",lastSoundingEn=" + lastSoundingEnergy + ",time=" + fTime );
            }
        }
        else
        {
            noteStarted = false;
            sounding = false;
            risingEdge = false;


            // Silence clears votes and scores but keeps lastNote and lastNoteTime; with
            // likeCounts[lastNote] at 0, no correction can follow until a new onset.
            for (int i = 0; i < 7; i++)
            {
                likeCounts[i] = 0;
                noteStartTimes[i] = 0;
                maxScores[i] = 0;
                smoothedScores[i] = 0;
                scores[i] = 0;
            }

            Log.i("LaierRecognize", "静音EZ=" + EL + ",TH_now=" +TH_now );
        }

        if(sounding)
        {

            int peakNumber = 0;
            float[][] peaks = new float[999][2];
            for (int i = 1; i < fftSize - 1; i++)
            {

                // A local maximum above 1: strictly above the left bin and not below the right
                // bin. Bins are scanned in order, so peaks come out in ascending frequency, which
                // the harmonic search relies on.
                if (floatFftData[i] > 1 &&  floatFftData[i - 1] < floatFftData[i] &&  floatFftData[i + 1] <= floatFftData[i])
                {
                    float frequency = binFrequency(i, fftSize, sampleRate);
                    float decibel = (float)(20.0f * Math.log10(floatFftData[i]));
                    peaks[peakNumber][0] = frequency;
                    // Stores the raw magnitude next to the frequency.
                    peaks[peakNumber][1] = floatFftData[i];
                    peakNumber++;
                }
            }

            // Frequency spacing of one bin, used only for logging.
            float frequencyAcc = binFrequency(1, fftSize, sampleRate);
            String log = new String( "频率精度:" + frequencyAcc + ",   ");
            for( int i = 0 ; i < peakNumber ; i++)
            {
                //过滤噪声和不靠谱的值
                float peakFrequency = peaks[i][0];
                // This filter only affects the log text.
                if( peaks[i][1] > 0 && peakFrequency > 250)
                {
                    log += (int)(peaks[i][0]) + "hz=" + (int)peaks[i][1] + "DB," ;
                }
            }
            Log.i("LaierRecognize", "峰值分布" + log);
            float[] score = new float[7];
            float[] score2018 = new float[7];

            for (int i = 0; i < 7; i++)
            {

                // searchIndex is shared across harmonics and only moves forward, which works
                // because both the peaks and the windows ascend.
                int searchIndex = 0;
                float baseFrequency = noteFrequencies[i];
                log = new String( "谐波分布:" + i + ",   ");
                for (int h = 0; h <= harmonicCount; h++)
                {
                    float frequencyMin = (h + 1) * baseFrequency - tolerance * baseFrequency;
                    // The upper bound is capped so a window is never wider than one base
                    // frequency. Example: base 440 and h = 1 give 858 to min(924, 1298) = 924.
                    float frequencyMax = Math.min( (h + 1) * baseFrequency * (1 + tolerance), frequencyMin + baseFrequency);
                    int findCount = 0;
                    float harmonicDB = 0;
                    int harmonicPeakIndex = -1;
                    // 在频率窗口内取最强的峰，越过窗口上限即停止
                    while (searchIndex < peakNumber)
                    {
                        float freq1 = peaks[searchIndex][0];
                        float DB = peaks[searchIndex][1];
                        if (freq1 < frequencyMin)
                        {
                            searchIndex++;
                        }
                        else if (freq1 >= frequencyMin && freq1 <= frequencyMax)
                        {
                            findCount = 1;
                            if (DB > harmonicDB)
                            {
                                harmonicDB = DB;
                                harmonicPeakIndex = searchIndex;
                            }
                            searchIndex++;
                        }
                        else
                        {
                            break;
                        }
                    }

                    if (findCount == 0)
                    {
                        if (h == 0)
                        {
                            // With no peak near the fundamental, the candidate keeps a score of 0.
                            break;
                        }
                    }
                    else
                    {
                        if (harmonicPeakIndex >= 0 && h == 0)
                        {
                            // The measured fundamental replaces the nominal one, so later windows
                            // follow the actual pitch.
                            baseFrequency = peaks[harmonicPeakIndex][0];
                        }
                        if (harmonicPeakIndex >= 0)
                        {
                            // Adds |peak/base − harmonicCount| × 10 × magnitude/(h+11). Example: a
                            // fundamental at the measured base with magnitude 110 adds 9 × 100 =
                            // 900; a second harmonic at 2×base with magnitude 120 adds 8 × 100 =
                            // 800.
                            score[i] += (float)(Math.abs((peaks[harmonicPeakIndex][0] - harmonicCount * baseFrequency) / baseFrequency) * (10 * (harmonicDB / (h + 10 + 1))));
                            log = log + (int)peaks[harmonicPeakIndex][0] + "hz=" + (int)harmonicDB + ", " ;
                        }
                    }
                }
                Log.i("LaierRecognize", log  );
            }

            // Bubble sort of the candidate indices by score, descending, so index[0] ends up as
            // the highest scorer.
            int index[] = new int[]{ 0, 1, 2,3,4,5,6};
            for(int y = 0; y < 6; y++ ) { //趟数
                for (int x = 6; x > y ; x-- ) {
                    int i = index[x];
                    int j = index[x - 1];
                    if (score[j] < score[i] )
                    {
                        index[x-1] = i;
                        index[x] = j;
                    }
                }
            }

            // Marks peaks claimed by candidates already scored in the second pass.
            boolean[] peaksUsed = new boolean[peakNumber];
            for( int i = 0 ; i< peakNumber ; i++)
            {
                peaksUsed[i] = false;
            }

            for( int indexPos = 0; indexPos < 7 ; indexPos++ )
            {
                int i = index[indexPos];
                // Stops at the first candidate scoring below 0.1; the rest get no second-pass
                // score.
                if( score[i] < 0.1 )
                {
                    break;
                }
                int searchIndex = 0;
                float baseFrequency = noteFrequencies[i];
                for (int h = 0; h <= harmonicCount; h++)
                {
                    float frequencyMin = (h + 1) * baseFrequency - tolerance * baseFrequency;
                    float frequencyMax = Math.min( (h + 1) * baseFrequency * (1 + tolerance), frequencyMin + baseFrequency);
                    int findCount = 0 ;
                    float harmonicDB = 0;
                    int harmonicPeakIndex = -1 ;
                    while( searchIndex < peakNumber )
                    {
                        float freq1 = peaks[searchIndex][0];
                        float DB = peaks[searchIndex][1];
                        if( freq1 < frequencyMin )
                        {
                            searchIndex ++;
                        }
                        else if( freq1 >= frequencyMin && freq1 <= frequencyMax )
                        {
                            // A peak claimed by a higher-ranked candidate cannot be chosen here.
                            // Every peak inside the window is then claimed, not only the
                            // strongest.
                            if( DB > harmonicDB && peaksUsed[searchIndex] == false )
                            {
                                harmonicDB = DB;
                                harmonicPeakIndex = searchIndex;
                            }
                            peaksUsed[searchIndex] = true;
                            findCount = 1;
                            searchIndex ++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    if( findCount == 0 )
                    {
                        if( h == 0 )
                        {
                            break;
                        }
                    }
                    else
                    {
                        if( harmonicPeakIndex >= 0 && h == 0)
                        {
                            baseFrequency = peaks[harmonicPeakIndex][0];
                        }
                        if( harmonicPeakIndex >= 0 )
                        {
                            score2018[i] += (float)(Math.abs((peaks[harmonicPeakIndex][0] - harmonicCount * baseFrequency) / baseFrequency) * (harmonicDB / (h + 10 + 1) * 10) );
                        }

                    }
                }


            }

            // maxIndex is the raw-score argmax, with ties kept at the lower index; it stays -1
            // when all scores are 0 or less, and then nothing is emitted.
            int maxIndex = -1;
            float maxScore = 0;
            float totalScore2018 = 0;
            for (int i = 0; i < 7; i++)
            {
                totalScore2018 += score2018[i];
            }
            for (int i = 0; i < 7; i++)
            {
                if (score[i] > maxScore)
                {
                    maxIndex = i;
                    maxScore = score[i];
                }
                // Exponential smoothing: 30% of the old value plus 70% of the new score.
                smoothedScores[i] = 0.3F * smoothedScores[i] + 0.7F * score[i];

                scores[i] = score[i] ;
            }
            Log.i("LaierRecognize", "(原始)多音估计置信度结果=" + maxIndex + ",SO=" + score[0] + ",LA=" + score[1] + ",do=" + score[2] + ",re=" + score[3] + ",mi=" + score[4] + ",so=" + score[5] + ",la=" + score[6]  );
            ArrayList<RecognizedNote> notes = new ArrayList<RecognizedNote>();
            if (maxIndex >= 0)
            {
                boolean isCorrection = false;
                if ( noteStarted )
                {
                    // An onset starts a new note: its votes reset and its time becomes the start
                    // of the correction window.
                    lastNoteTime = fTime ;
                    for( int i = 0 ; i < 7 ; i++ )
                    {
                        likeCounts[i] = 0;
                        noteStartTimes[i] = 0f;
                        maxScores[i] = 0f;
                    }

                    lastNote = maxIndex;
                    likeCounts[maxIndex] = 1;
                    noteStartTimes[maxIndex] = fTime;
                    maxScores[maxIndex] = scores[maxIndex];

                    Log.i("LaierRecognize", "新增音符=" + lastNote + ",time=" + fTime  );

                    RecognizedNote note = new RecognizedNote();
                    note.midiNote = noteMidiNumbers[maxIndex];
                    note.time = fTime;
                    note.isCorrection = isCorrection;
                    notes.add(note);
                    noteCount ++;
                }
                else {
                    if ( lastNote >= 0  )
                    {
                        // Votes count only inside the window and while the current note still has
                        // votes.
                        if(fTime - lastNoteTime < maxNoteGap && likeCounts[lastNote] > 0 )
                        {
                            if( lastNote == maxIndex )
                            {
                                likeCounts[lastNote] ++;
                                if( scores[lastNote] > maxScores[lastNote])
                                {
                                    maxScores[lastNote] = scores[lastNote];
                                }

                                Log.i("LaierRecognize", "置信度持续 lastNote=" + lastNote + ",likeNumber=" + likeCounts[lastNote] + ",max=" + maxScores[lastNote]  );

                            }
                            else if( likeCounts[lastNote] < maxLikeNumber )
                            {
                                // Another candidate gains a vote while the current note has fewer
                                // than 3 agreeing frames. Example: an onset picks 2 (one vote); a
                                // frame picking 3 gives a tie and no change; a second frame
                                // picking 3 makes 2 > 1 and triggers a correction.
                                likeCounts[maxIndex] ++;
                                if( likeCounts[lastNote] < likeCounts[maxIndex] )
                                {
                                    isCorrection = true;

                                    // Emits the old note marked isCorrection and then its
                                    // replacement, both at the original onset time. lastNoteTime
                                    // is left unchanged, so the window still runs from that onset.
                                    RecognizedNote note = new RecognizedNote();
                                    note.midiNote = noteMidiNumbers[lastNote];
                                    note.time = lastNoteTime;
                                    note.isCorrection = isCorrection;
                                    notes.add(note);

                                    RecognizedNote note2 = new RecognizedNote();
                                    note2.midiNote = noteMidiNumbers[maxIndex];
                                    note2.time = lastNoteTime;
                                    note2.isCorrection = false;
                                    notes.add(note2);

                                    likeCounts[lastNote] = 0;
                                    noteStartTimes[lastNote] = 0f;
                                    maxScores[lastNote] = 0f;

                                    lastNote = maxIndex;

                                    Log.i("LaierRecognize", "修正音符 " + maxIndex + ",time=" + fTime );
                                }
                            }
                        }
                        else
                        {
                            // On timeout the votes are cleared once; later frames see zero votes
                            // and skip this branch.
                            if( likeCounts[lastNote] > 0 )
                            {
                                //超时清空
                                for( int i = 0 ; i < 7 ; i++ )
                                {
                                    likeCounts[i] = 0;
                                    noteStartTimes[i] = 0f;
                                    maxScores[i] = 0f;
                                }
                                Log.i("LaierRecognize", "发音超时清空 " + lastNote  );
                            }
                        }

                    }
                }
            }

            return notes;
        }

        return new ArrayList<RecognizedNote>();
    }

    /**
     * Restores the initial state, including calibration, so the next five positive frames rebuild
     * the baseline; the tuning fields are not changed.
     */
    public void reset()
    {
        lastNoteTime = 0;
        lastNote = -1 ;
        for(int i = 0; i < 7;++i)
        {
            noteCounts[i] = 0;
            smoothedScores[i] = 0.0F;
            scores[i] = 0.0F;

            likeCounts[i] = 0;
            noteStartTimes[i] = 0f;
            maxScores[i] = 0f;
            hitCounts[i] = 0 ;
        }

        noteStarted = false;
        sounding = false;
        calibrated = false;
        noteCount = 0;
        energyHistory[0] = 0.0f;
        energyHistory[1] = 0.0f;
        energyHistory[2] = 0.0f;
        energyHistory[3] = 0.0f;
        energyHistory[4] = 0.0f;
        energyBaseline = 9999.0f;
        risingEdge = false;
        lastSoundingEnergy = 0;
    }

    private float binFrequency(int binIndex, int fftSize, float sampleRate)
    {
        // Bin index times sampleRate over fftSize, e.g. bin 1 at 44100 Hz with 4096 points gives
        // about 10.77 Hz.
        return (float)binIndex / fftSize * sampleRate;
    }
}
