/*
 * Rewrites a string one code point at a time. A code point that codePointMap maps to a value above
 * zero is replaced by the single char whose charMap value matches. Every other code point is
 * copied through unchanged.
 */
package com.jalritec.emoji;

import java.nio.CharBuffer;

public class EmojiTextConverter {
	public static String convert(String text) {
		CharBuffer cb = CharBuffer.wrap(text);

		StringBuffer newStr = new StringBuffer();
		int len = text.length();
		for (int i = 0; i < len; ) {
			char ch = text.charAt(i);
			int codePoint = Character.codePointAt(text, i);
			int skip = Character.charCount(codePoint);
			
			if (EmojiTextView.codePointMap.get(codePoint) > 0) {
				int pos = EmojiTextView.charMap.indexOfValue(EmojiTextView.codePointMap.get(codePoint));
				// When no charMap entry holds that value, the code point is dropped from the
				// output.
				if (pos >= 0) {
					newStr.append((char)EmojiTextView.charMap.keyAt(pos));
				}
			} else {
				// copy the code point's chars unchanged, in order
				for (int j = skip; j > 0; j--) {
					newStr.append(cb.get(i + skip - j));
				}
			}
			
			// Stepping by charCount means a surrogate pair, such as the two chars of U+1F600, is
			// handled once as a whole.
			i += skip;
		}
		return new String(newStr);
	}
}
