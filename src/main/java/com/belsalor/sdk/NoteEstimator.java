/*
 * Turns recognized notes into musical structure: a tempo from onset gaps, a major key from
 * pitches, and bar-aligned durations. estimateTempo tries each candidate tempo, scoring every gap
 * with beatFit, and keeps the lowest total error. assignDurations needs a tempo, such as the one
 * estimateTempo returns, and quantizes each gap with quantizeDuration into ticks at 1024 per whole
 * note. It then snaps notes to nearby bar lines and writes ticks and position into the given note
 * objects. estimateMajorKey works on pitches alone, and semitoneToFifths turns its result into a
 * signed key signature through the shared circleOfFifths table.
 */
package com.belsalor.sdk;

import android.util.Log;

import java.util.ArrayList;

public class NoteEstimator {

    /**
     * Maps a major tonic, as semitones above C (0–11), to its key signature as a signed count of
     * fifths: positive for sharps, negative for flats. For example, index 7 (G) gives 1 and index
     * 5 (F) gives -1.
     */
    static int[] circleOfFifths = { 0, -5, 2, -3, 4, -1, 6, 1, -4, 3, -2, 5 };//五度圈专用

    /**
     *
     * {@code
     * 功能 ：根据音符推测节拍
     * 原理 ：在30到240之间逐一尝试节拍速度，取拍合度误差之和最小者
     * }
     *
     * @param notes 待分析的原始数据
     *
     * @return 节拍数
     */
    public static int estimateTempo(ArrayList<RecognizedNote> notes)
    {
        // Gaps need at least two onsets, so with fewer notes the fixed default of 120 is returned.
        int n = notes.size();
        int returnBpm = 120;
        if (n < 2)
        {
            returnBpm = 120;
            Log.i("estimate", "tempoEstimate default " + returnBpm);
            return returnBpm;
        }
        // deltaTimes[i] is the gap in seconds from onset i to onset i+1. beatFit returns 0 for
        // non-positive gaps, so simultaneous or out-of-order onsets add no error.
        float[] deltaTimes = new float[n - 1];
        for (int i = 0; i < n-1; i++)
        {
            RecognizedNote note = notes.get(i);
            deltaTimes[i] = notes.get(i + 1).time - note.time;
        }
        int tempo_Best = 0;
        // Only a total below 9999 can be chosen; if no tempo gets under it, tempo_Best stays 0 and
        // 0 is returned.
        float minValue = 9999.0f;
        // Scanning upward with a strict < gives ties to the slowest tempo. For example, gaps of
        // 0.5 s each fit exactly at 30 (1/16 of 8 s), 60 and 120, so 30 wins.
        for (int tempo = 30; tempo <= 240; tempo++)
        {
            float value = 0f;
            // Length of a whole note in seconds at this quarter-note tempo: four beats of 60/tempo
            // s, e.g. 2 s at 120.
            float baseDeltaTime = 240f / tempo;
            for (int i = 0; i < deltaTimes.length; i++)
            {
                float deltaValue = beatFit( baseDeltaTime, deltaTimes[i]);
                value += deltaValue;
            }
            if( value < minValue) {
                tempo_Best = tempo;
                minValue = value;
            }
        }

        returnBpm = tempo_Best;
        Log.i("estimate", "tempo=" + returnBpm + ",minValue=" + minValue);

        return returnBpm;
    }

    /**
     * Gives the squared relative error between a gap and the nearest of 1, 1/2, 1/4, 1/8 or 1/16
     * of a whole note, where lower means a better fit. The gap is first reduced by whole notes, so
     * only the leftover fraction matters.
     */
    public static float beatFit(float baseDeltaTime, float deltaTime)
    {
        float value = 0.0f;
        if (deltaTime <= 0)
            return value;
        float time = deltaTime;
        // The strict > keeps a gap of exactly one whole note at a fraction of 1 (error 0) instead
        // of reducing it to 0.
        while (time > baseDeltaTime)
        {
            time -= baseDeltaTime;
        }
        // Each band's upper bound lies midway between two targets, e.g. 0.375 between 1/4 and 1/2.
        // Example: base 2 s and gap 0.9 s give 0.45, which falls in the band around 1/2, so the
        // error is ((0.45−0.5)/0.5)² = 0.01.
        float typeBeat = time/baseDeltaTime;

        if( typeBeat > 0.75f && typeBeat <= 1.0f ){
            value = (float)Math.pow((typeBeat - 1.0f) / 1.0f, 2);
        }
        else if( typeBeat > 0.375f && typeBeat <= 0.75f )
        {
            value = (float)Math.pow((typeBeat - 0.5f) / 0.5f, 2);
        }
        else if( typeBeat > 0.1875f && typeBeat <= 0.375f )
        {
            value = (float)Math.pow((typeBeat - 0.25f) / 0.25f, 2);
        }
        else if( typeBeat > 0.09375f && typeBeat <= 0.1875f )
        {
            value = (float)Math.pow((typeBeat - 0.125f) / 0.125f, 2);
        }
        else if( typeBeat > 0 && typeBeat <= 0.09375f )
        {
            value = (float)Math.pow((typeBeat - 0.0625f) / 0.0625f, 2);
        }
        else
        {
            // Any fraction outside (0, 1] counts as zero error.
            Log.i("estimate", "durationErr=0, wholeTime=" + baseDeltaTime + ",interval=" + deltaTime + ",percent=" + typeBeat  );
            return  0;
        }

        return value;

    }	/// 拍合度


    /**
     * {@code
     * 功能：根据音符预测调号
     * 原理：逐一尝试12个主音，取升降音最少者，其次主音最多者，再其次五度圈上最近者
     * }
     * @param notes 待分析的音符
     * @return 大调主音的半音数目
     */
    public static int estimateMajorKey( ArrayList<RecognizedNote> notes )
    {
        Log.i("estimate", "majorEstimateWithNotes(ArrayList<MusicRecognizeNote> notes)");
        int n = notes.size();
        int bestKey = 0;//范围0-11
        // Key 0 starts as best with the largest possible sharp count, so after the nKey 0 pass the
        // minima hold key 0's own counts whether or not it replaced.
        int minNumberOfSharps = n;
        int minNumberOfMain = 0;
        // An empty list returns C (0).
        if( n == 0 )
        {
            Log.i("estimate", "majorEstimate default " +bestKey );
            return bestKey;
        }

        for( int nKey = 0 ; nKey < 12 ; nKey ++ )
        {
            int numberOfSharps = 0;
            int numberOfMain = 0;
            for( int i = 0; i < n; i ++ )
            {
                RecognizedNote note = notes.get(i);
                int key = note.midiNote;
                // Notes with a negative midiNote are skipped and count toward neither total.
                if( key >= 0 )
                {
                    // Gives the pitch class relative to the candidate tonic; the +12 keeps the sum
                    // positive because key is at least 0 and nKey at most 11.
                    key = (key + 12 - nKey) % 12;
                    // Degrees 0, 2, 4, 7 and 9 form the tonic's major pentatonic, while 1, 3, 6, 8
                    // and 10 lie outside the major scale; 5 and 11 count in neither. Example: C D
                    // E G A (60, 62, 64, 67, 69) gives key 0 zero off-scale and five main, and key
                    // 7 zero off-scale and four main, because C maps to 5; key 0 wins.
                    if( key == 0 || key == 2 || key == 4||key == 7 || key == 9  )
                    {
                        numberOfMain++;
                    }
                    if( key == 1 || key == 3 || key == 6||key == 8 || key == 10 )
                    {
                        numberOfSharps++;
                    }
                }
            }

            boolean replace = false;
            if( numberOfSharps < minNumberOfSharps )
            {
                replace = true;
            }
            else if( numberOfSharps == minNumberOfSharps)
            {
                if( numberOfMain > minNumberOfMain )
                {
                    replace = true;
                }
                else if( numberOfMain == minNumberOfMain )
                {
                    // The last tie-break prefers the key with fewer sharps or flats; on equal
                    // magnitude the earlier key stays.
                    if( Math.abs( circleOfFifths[ nKey ] ) < Math.abs( circleOfFifths[ bestKey ] )  )
                    {
                        replace = true;
                    }
                }
            }
            if( replace )
            {
                bestKey = nKey;
                minNumberOfSharps = numberOfSharps;
                minNumberOfMain = numberOfMain;
            }
        }
        Log.i("estimate", "major=" + bestKey + ",numberOfSharp=" + minNumberOfSharps + ",numberOfMain=" + minNumberOfMain);


        return bestKey;
    }


    /**
     *
     * {@code
     * 功能：调号转换
     * 原理：半音数=》五度圈
     * }
     *
     * @param semitone 半音数目
     * @return 五度圈数
     */
    public static int semitoneToFifths(int semitone)
    {
        //使其在12内，因为是环，不在12内会越界
        while (semitone >= 12) {
            semitone -= 12;
        }
        while (semitone < 0) {
            semitone += 12;
        }
        // Example: 14 reduces to 2, giving 2 (D, two sharps); -1 becomes 11, giving 5.
        return circleOfFifths[semitone];
    }

    /**
     *
     * {@code
     * 功能：根据音符时间差量化时值，并按小节组装
     * 原理：相邻音符起始时间相减得到时长
     * }
     *
     * @param notes 待分析的数据
     * @param tempo 节拍速度
     * @param quantify 小节长度类型，0-4分别对应1024、768、512、384、768刻度
     *
     * @return 分析最终结果
     */
    public static ArrayList<RecognizedNote> assignDurations(ArrayList<RecognizedNote> notes, int tempo, int quantify)
    {
        Log.i("estimate", "notesEstimateWithNotes");
        // Whole-note length in seconds, as in estimateTempo, so tempo must be positive.
        float wholeTime = 240f/tempo;
        // Bar length in ticks at 1024 per whole note: four, three or two quarter notes, or three
        // eighths (384). Codes 4 and unknown codes fall back to 768 and 1024.
        int quantifier = 1024;
        if (quantify == 0)
        {
            quantifier = 1024;
        }
        else if (quantify == 1)
        {
            quantifier = 768;
        }
        else if (quantify == 2)
        {
            quantifier = 512;
        }
        else if (quantify == 3)
        {
            quantifier = 384;
        }
        else if (quantify == 4)
        {
            quantifier = 768;
        }
        else
        {
            quantifier = 1024;
        }
        ArrayList<RecognizedNote> noteResult = new ArrayList<RecognizedNote>();
        ArrayList<RecognizedNote>  noteArray = new ArrayList<RecognizedNote>();
        int countOfNotes = notes.size();
        // position is the tick offset in the current bar where the next note starts, and barLine
        // is the absolute tick of that bar's start. endPosition keeps the previous note's end for
        // the last-note case.
        int position = 0;
        int endPosition = 0;
        int barLine = 0;
        for ( int i = 0; i < countOfNotes; i++)
        {
            RecognizedNote note = notes.get(i);
            //最后一个音符默认延续到本小节结束
            float interval = wholeTime * (quantifier - endPosition) / 1024 ;
            if (i + 1 < countOfNotes)
            {
                RecognizedNote note2 = notes.get(i + 1);
                // A note lasts until the next onset, so any silence between notes is folded into
                // the earlier note.
                interval = note2.time - note.time;
            }
            int quaternote = quantizeDuration(wholeTime, interval );

            boolean breakPoint = false;
            endPosition = position + quaternote;
            int remainder = 0;
            // A note ending within 128 ticks (an eighth) of a bar boundary is snapped to it.
            // Example in 4/4: position 768 plus 300 ticks ends at 1068, remainder 44, so the note
            // is trimmed to 256 and ends at 1024.
            if (endPosition >= quantifier )
            {
                //增加容错
                remainder = (endPosition - quantifier) % quantifier ;
                if ( remainder < 128 )
                {
                    quaternote -= remainder;
                    endPosition = position + quaternote;
                }
                //提早加
                else if ( quantifier - remainder < 128 )
                {
                    // Example: position 512 plus 1500 ticks ends at 2012, remainder 988, and
                    // 1024−988 = 36, so the note grows to 1536 and ends at 2048.
                    quaternote += quantifier - remainder;
                    endPosition = position + quaternote;
                }
                // Otherwise the note crosses the line unchanged, and the loop below carries its
                // overhang into the next bar.
                breakPoint = true;
            }
            else
            {
                //增加容错
                if ( quantifier - endPosition < 128 )
                {
                    // Example: position 0 plus 900 ticks leaves 124 before the line, so the note
                    // stretches to 1024 and closes the bar.
                    quaternote += quantifier - endPosition;
                    endPosition = position + quaternote;
                    breakPoint = true;
                }
            }


            // ticks is capped at a whole note while position still advances by the full span; the
            // input note objects themselves are changed and returned.
            note.ticks = Math.min(quaternote, 1024);
            note.position = position + barLine;
            noteArray.add( note );
            if( breakPoint )
            {
                // The buffered notes of the finished bar move to the result in their original
                // order.
                for( int j = 0 ; j < noteArray.size() ; j++ )
                {
                    noteResult.add( noteArray.get(j) );
                }
                noteArray.clear();

                //防止丢线
                while( endPosition >= quantifier )
                {
                    // Removes whole bars so endPosition becomes the offset inside the bar where
                    // the note ended, and advances barLine once per bar crossed.
                    endPosition -= quantifier;
                    barLine += quantifier;
                }
            }
            position = endPosition;
        }
        // Appends notes of an unfinished final bar, so the result holds every input note in input
        // order; empty input gives an empty list.
        noteResult.addAll( noteArray );
        Log.i("estimate", "notesEstimate notes=" + notes.size() + ",noteArray=" + noteResult.size() );

        return noteResult;
    }


    /**
     * Converts a gap to ticks: each full whole note adds 1024, and the leftover fraction snaps to
     * the nearest of 1024, 768, 512, 384, 256, 192, 128 or 64, with cut points midway. Example:
     * base 2 s and gap 2.7 s give 1024 plus a fraction of 0.35, which maps to 384, for 1408.
     */
    public static int quantizeDuration(float baseDeltaTime, float deltaTime)
    {
        int value = 0;
        float time = deltaTime;
        while (time > baseDeltaTime)
        {
            time -= baseDeltaTime;
            value += 1024;
        }
        float antialiasingValue = time / baseDeltaTime;
        if (antialiasingValue > 0.875 && antialiasingValue <= 1)
        {
            value += 1024;
        }
        else if (antialiasingValue > 0.625 && antialiasingValue <= 0.875)
        {
            value += 768;
        }
        else if (antialiasingValue > 0.4375 && antialiasingValue <= 0.625)
        {
            value += 512;
        }
        else if (antialiasingValue > 0.3125 && antialiasingValue <= 0.4375)
        {
            value += 384;
        }
        else if (antialiasingValue > 0.21875 && antialiasingValue <= 0.3125)
        {
            value += 256;
        }
        else if (antialiasingValue > 0.15625 && antialiasingValue <= 0.21875)
        {
            value += 192;
        }
        else if (antialiasingValue > 0.09375 && antialiasingValue <= 0.15625)
        {
            value += 128;
        }
        else if (antialiasingValue > 0.0 && antialiasingValue <= 0.09375)
        {
            value += 64;
        }
        else
        {
            // A fraction of 0 or less, as from a non-positive gap where the loop never ran, gives
            // 0 ticks.
            value = 0;
        }
        return value;
    }

}
