/*
 * Turns a note string of the form letter, one character, "/", octave digit (such as "C#/4") into
 * an integer pitch number. The letter and octave give a base number, and the character after the
 * letter raises or lowers it by a semitone. The static accidentals map, keyed by the whole note
 * string, gets a 0 entry for unseen keys whenever a non-empty accidental argument is passed.
 */
package com.jalritec.dsp;

import java.util.HashMap;

/**
 * converts a note name such as "C#/4" into a pitch number
 * 
 *
 */
public class NoteParser {
	
	public static HashMap< String, String > noteNames = new HashMap< String, String >();
	public static HashMap< String, Integer > accidentals = new HashMap< String, Integer >();

	/**
	 * parser
	 * @param pitchLetterUpperCase note name with the octave after a "/"
	 * @param accidental appended
	 * @return pitch number of the note
	 */
	public static int pitchOf( String pitchLetterUpperCase , String accidental) {
		
		int pitch = 0 ;
		
		// Putting 0 for absent keys keeps the get() below from returning null before it is unboxed
		// for the arithmetic.
		if ( accidental.length() > 0 ){
//			 Initialize data members if they don't exist in order to avoid exceptions
			if( !accidentals.containsKey(pitchLetterUpperCase) )
				accidentals.put(pitchLetterUpperCase, 0);
			
			Integer acc = accidentals.get( pitchLetterUpperCase );

			if (accidental.equalsIgnoreCase( "#" ))
				acc += 1;
			
			else if (accidental.equalsIgnoreCase( "b" ))
				acc -= 1;
			
			else if (accidental.equalsIgnoreCase( "n" ))
				acc = 0;
			
			else if (accidental.equalsIgnoreCase( "##" ))
				acc += 2;
		
			else if (accidental.equalsIgnoreCase( "bb" ))
				acc -= 2;
			
			else if (accidental.equalsIgnoreCase( "+" ))
				acc += 1;
			
			else if (accidental.equalsIgnoreCase( "++" ))
				acc += 2;
			
			else if (accidental.equalsIgnoreCase( "bbs" ))
				acc += 3;
		}
		
		int deviation = 0;
		
		if( accidentals.containsKey(pitchLetterUpperCase) )
			deviation = accidentals.get( pitchLetterUpperCase );
		
		// Only the single character after the first "/" is read, so "C#/4" gives octave 4; without
		// a "/", the first character is read instead, and a letter there makes Integer.valueOf
		// throw NumberFormatException.
		String octaveStr =  pitchLetterUpperCase.substring( pitchLetterUpperCase.indexOf( "/" ) + 1 , pitchLetterUpperCase.indexOf( "/" ) +2);
		char c = pitchLetterUpperCase.substring( 0 , 1 ).charAt( 0 );
		int octave = Integer.valueOf( octaveStr );

		// Each letter maps to 12 × octave plus a fixed step: C/4 gives 8+48+4 = 60 and A/4 gives
		// 20+48+1 = 69; an unknown letter gives 0.
		switch (c) {
		case 'C':
			pitch = (8 + 12 * octave) + 1 - 1 + 4 ; 
			break;
		case 'D':
			pitch = (8 + 12 * octave) + 3 - 1 + 4 ;
			break;
		case 'E':
			pitch = (8 + 12 * octave) + 5 - 1 + 4 ;
			break;
		case 'F':
			pitch = (8 + 12 * octave) + 6 - 1 + 4 ;
			break;
		case 'G':
			pitch = (8 + 12 * octave) + 8 - 1 + 4 ;
			break;
		case 'A':
			pitch = (20 + 12 * octave) + 1 - 1 + 1 ;
			break;
		case 'B':
			pitch = (20 + 12 * octave) + 3 - 1 + 1 ;
			break;
		default:
			pitch = 0;
			break;
		}
		
		// The argument is replaced by the second character of the note string: "Bb/3" gives 59 − 1
		// = 58, while "C/4" reads "/", matches no branch and stays 60.
		accidental = pitchLetterUpperCase.substring(1, 2);		
		
		if ( accidental.length() > 0 ){
			
			if (accidental.equalsIgnoreCase( "b" ) || accidental.equalsIgnoreCase( "B" ) )
				pitch -= 1;
			
			else if (accidental.equalsIgnoreCase( "bb" ))
				pitch -= 2;
		
			else if (accidental.equalsIgnoreCase( "#" ))
				pitch += 1;
		
			else if (accidental.equalsIgnoreCase( "##" ))
				pitch += 2;
		}
		
		return pitch;
	}


	

}
