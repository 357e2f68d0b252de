package com.jalritec.common;

/**
 * Base64 encoding with the URL and filename safe alphabet ('-' and '_'
 * instead of '+' and '/'), padded with '='.
 */
public class UrlBase64 {
	/**
	 * Padding character appended when the input is not a multiple of 3 bytes.
	 */
	private static char PAD_CHAR = '=';
	/**
	 * Indexed by character code, so only 7-bit ASCII characters can be looked up.
	 */
	private static byte[] DECODE_TABLE = new byte[128];
	private static char[] ENCODE_TABLE = new char[64];
	static { // create quasi-static table to rapidly decode from Base64 character
		// to 6-bit number
		for (int i = 0; i < 128; i++) {
			// -1 marks every character outside the URL-safe alphabet.
			DECODE_TABLE[i] = (byte) -1;
		}
		// upper case letters
		for (int i = 'Z'; i >= 'A'; i--) { // get value of A-Z
			DECODE_TABLE[i] = (byte) (i - 'A');
		}
		// lower case letters
		for (int i = 'z'; i >= 'a'; i--) { // get value of a-z
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}
		// digits
		for (int i = '9'; i >= '0'; i--) { // get value of 0-9
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}
		DECODE_TABLE['-'] = 62; // get value of '-'
		DECODE_TABLE['_'] = 63; // get value of _;
		// create quasi-static table to rapidly map a 6-bit number to its
		// Base64 character
		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (char) ('A' + i); // get A-Z
		}
		// lower case letters
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE_TABLE[i] = (char) ('a' + j);
		}
		// digits
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE_TABLE[i] = (char) ('0' + j);// get 0-9
		}
		ENCODE_TABLE[62] = '-'; // instead of '+'
		ENCODE_TABLE[63] = '_'; // instead of '/'

	}

	public static String encode(byte[] octetString) {
		if (octetString == null) {
			return null;
		}
		// Input length in bits. For example, 4 bytes give 32 bits, a remainder of 8 and two
		// 4-character blocks, the second ending in "==".
		final int bit24 = octetString.length * 8;
		if (bit24 == 0) {
			return "";
		}
		// number of bits left over after the full 3-byte groups (0, 8 or 16)
		final int remainder = bit24 % 24;
		// a trailing partial group still takes a full 4-character block
		final int numtriplet = (bit24 / 24 + ((remainder != 0) ? 1 : 0));
		// The output length is always a multiple of 4.
		final char[] dst = new char[4 * numtriplet];
		// Right shifts of negative bytes fill with 1's, so the high bits are
		// flipped back to 0 for bytes with the sign bit set.
		byte b1, b2, b3;
		// top 6 bits of b1
		byte c1;
		// low 2 bits of b1
		byte c2;
		// top 4 bits of b2
		byte c3;
		// low 4 bits of b2
		byte c4;
		// top 2 bits of b3
		byte c5;
		// low 6 bits of b3
		byte c6;
		int s = 0;
		int d = 0;
		// all complete 3-byte groups
		for (int m = numtriplet - ((remainder != 0) ? 1 : 0), t = 0; t < m; t++) {
			b1 = octetString[s++];
			b2 = octetString[s++];
			b3 = octetString[s++];
			c4 = (byte) (b2 & 0x0F); // low 4 bits of b2
			c2 = (byte) (b1 & 0x03); // low 2 bits of b1
			// For example, b1 = (byte)0xFF shifts to -1, and XOR with 0xC0 leaves 0x3F after the
			// cast, which is 63, the top six bits unsigned.
			c1 = (byte) (((b1 & ~0x7F) == 0) ? b1 >> 2 : b1 >> 2 ^ 0xC0);
			c3 = (byte) (((b2 & ~0x7F) == 0) ? b2 >> 4 : b2 >> 4 ^ 0xF0);
			c5 = (byte) (((b3 & ~0x7F) == 0) ? b3 >> 6 : b3 >> 6 ^ 0xFC);
			c6 = (byte) (b3 & 0x3F); // low 6 bits of b3
			// use the translation table to map from the 0->63 int to a
			// base64 ASCII digit in the "A..Za..z0..9-_" sequence
			dst[d++] = ENCODE_TABLE[c1];
			// c2 << 4 puts b1's low 2 bits above c3's 4 bits, forming a 6-bit index from 0 to 63.
			dst[d++] = ENCODE_TABLE[c3 | (c2 << 4)];
			dst[d++] = ENCODE_TABLE[c5 | (c4 << 2)];
			dst[d++] = ENCODE_TABLE[c6];
		}
		if (remainder != 0) { // one or two bytes left over
			if (remainder == 8) {
				b1 = octetString[s++];
				c2 = (byte) (b1 & 0x03); // low 2 bits of b1
				c1 = (byte) (((b1 & ~0x7F) == 0) ? b1 >> 2 : b1 >> 2 ^ 0xC0);
				dst[d++] = ENCODE_TABLE[c1];
				// A lone byte leaves 2 bits for the second character, and its low 4 bits are zero.
				dst[d++] = ENCODE_TABLE[c2 << 4];
				dst[d++] = PAD_CHAR;
				dst[d++] = PAD_CHAR;
			} else if (remainder == 16) {
				b1 = octetString[s++];
				b2 = octetString[s++];
				c4 = (byte) (b2 & 0x0F); // low 4 bits of b2
				c2 = (byte) (b1 & 0x03); // low 2 bits of b1
				c1 = (byte) (((b1 & ~0x7F) == 0) ? b1 >> 2 : b1 >> 2 ^ 0xC0);
				c3 = (byte) (((b2 & ~0x7F) == 0) ? b2 >> 4 : b2 >> 4 ^ 0xF0);
				dst[d++] = ENCODE_TABLE[c1];
				dst[d++] = ENCODE_TABLE[c3 | (c2 << 4)];
				// b2's low 4 bits are shifted up, so the third character's low 2 bits are zero.
				dst[d++] = ENCODE_TABLE[c4 << 2];
				dst[d++] = PAD_CHAR;
			}
		}

		return new String(dst);
	}
}
