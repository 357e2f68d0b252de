package com.jalritec.common;

/**
 * Base64 with the standard alphabet and '=' padding. decode returns null for input it rejects.
 */
public final class Base642
{
    //Mappings between Base64 characters and byte values
    private static char PAD = '=';
    private static byte[] decodeTable = new byte[128];
    private static char[] encodeTable = new char[64];
    static
    {
        //Fill the decode table with invalid characters
        //For instance, '&', '-', and '#' are invalid
        for (int i = 0; i < decodeTable.length; i++)
        {
            // 0xff marks a char that is not part of the alphabet. The table covers only chars
            // below 128.
            decodeTable[i] = (byte) 0xff;
        }
        for (int b = (int) 'Z'; b >= (int) 'A'; b--)
        {
            decodeTable[b] = (byte) (b - ((int) 'A'));
        }
        for (int b = (int) 'z'; b >= (int) 'a'; b--)
        {
            decodeTable[b] = (byte) (b - ((int) 'a') + 26);
        }
        for (int b = (int) '9'; b >= (int) '0'; b--)
        {
            decodeTable[b] = (byte) (b - ((int) '0') + 52);
        }
        decodeTable[(int) '+'] = 62;
        decodeTable[(int) '/'] = 63;
        //Fill the encode table with valid characters
        for (int i = 0; i <= 25; i++)
        {
            encodeTable[i] = (char) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++)
        {
            encodeTable[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++)
        {
            encodeTable[i] = (char) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }
    /**
     * Determines if the given char is considered white space as defined by this implementation
     * 
     * @param ch a char
     * @return a boolean indicating if the give char is white space
     */
    private static boolean isWhitespace(char ch)
    {
        return (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t');
    }
    /**
     * Determines if the given char is considered padding as defined by this implementation
     * 
     * @param ch a char
     * @return a boolean indicating if the give char is padding
     */
    private static boolean isPad(char ch)
    {
        return (ch == PAD);
    }
    /**
     * Determines if the given char is considered a Base64 character as defined by this
     * implementation
     * 
     * @param ch a char
     * @return a boolean indicating if the give char is a Base64 character
     */
    private static boolean isBase64Char(char ch)
    {
        // The range check must come first, or chars of 128 and up would index past the table.
        return ch < 128 && decodeTable[ch] != (byte) 0xff;
    }
    /**
     * Encodes the provided array of bytes into a Base64 {@link String}
     * 
     * @param binary an array of bytes to encode
     * @return a Base64 {@link String}
     */
    public static String encode(byte[] binary)
    {
        if (binary == null) return null;
        // Output is 4 chars per 3 input bytes, rounded up. For 5 bytes: 40 bits, one full group,
        // modulus 16, so 8 chars ending in one '='.
        int numBits = binary.length * 8;
        if (numBits == 0) return "";
        int modulus = numBits % 24;
        int extraBits = numBits / 24;
        int extraBytes = modulus != 0 ? 1 : 0;
        int len = (4 * (extraBits + extraBytes));
        char[] chars = new char[len];
        int loc = 0;
        for (int i = 0; i < extraBits; i++)
        {
            byte b0 = binary[loc++];
            byte b1 = binary[loc++];
            byte b2 = binary[loc++];
            byte band1 = (byte) (b1 & (byte) 0xf);
            byte band2 = (byte) (b0 & (byte) 0x3);
            // Java's >> extends the sign of a negative byte. The xor clears those copied high bits
            // so the index stays in 0..63. For 0xFF: -1 >> 2 ^ 0xc0 gives 63.
            byte shift1 = (b0 & -128) == 0 ? (byte) (b0 >> 2) : (byte) ((b0) >> 2 ^ 0xc0);
            byte shift2 = (b1 & -128) == 0 ? (byte) (b1 >> 4) : (byte) ((b1) >> 4 ^ 0xf0);
            byte shift3 = (b2 & -128) == 0 ? (byte) (b2 >> 6) : (byte) ((b2) >> 6 ^ 0xfc);
            chars[i * 4] = encodeTable[shift1];
            chars[i * 4 + 1] = encodeTable[shift2 | (band2 << 4)];
            chars[i * 4 + 2] = encodeTable[shift3 | (band1 << 2)];
            chars[i * 4 + 3] = encodeTable[b2 & 0x3f];
        }
        //Process remaining bytes mod 24
        if (modulus == 8)
        { //Tack on two pads for one byte mod 24
            // One leftover byte gives two chars and "==". For 0x4D, the top 6 bits give 19 ('T')
            // and the low 2 bits shifted give 16 ('Q'), so the result is "TQ==".
            byte b0 = binary[loc];
            byte band2 = (byte) (b0 & (byte) 0x3);
            byte shift1 = (b0 & -128) == 0 ? (byte) (b0 >> 2) : (byte) ((b0) >> 2 ^ 0xc0);
            chars[len - 4] = encodeTable[shift1];
            chars[len - 3] = encodeTable[(band2 << 4)];
            chars[len - 2] = PAD;
            chars[len - 1] = PAD;
        }
        else if (modulus == 16)
        { //Tack on one pad for two bytes mod 24
            // Two leftover bytes give three chars and one '='.
            byte b0 = binary[loc++];
            byte b1 = binary[loc++];
            byte band1 = (byte) (b1 & (byte) 0xf);
            byte band2 = (byte) (b0 & (byte) 0x3);
            byte shift1 = (b0 & -128) == 0 ? (byte) (b0 >> 2) : (byte) ((b0) >> 2 ^ 0xc0);
            byte shift2 = (b1 & -128) == 0 ? (byte) (b1 >> 4) : (byte) ((b1) >> 4 ^ 0xf0);
            chars[len - 4] = encodeTable[shift1];
            chars[len - 3] = encodeTable[shift2 | (band2 << 4)];
            chars[len - 2] = encodeTable[band1 << 2];
            chars[len - 1] = PAD;
        }
        return new String(chars);
    }
    /**
     * Decodes a Base64 string into a byte array
     * 
     * @param s an encoded Base64 string
     * @return an array of Bytes if the string was decoded successfully, null otherwise
     */
    public static byte[] decode(String s)
    {
        // Null input gives null. Whitespace is dropped first; the remaining length must be a
        // multiple of 4. Input that is empty after stripping gives an empty array.
        byte[] bytes = null;
        if (s != null)
        {
            char[] cs = s.toCharArray();
            // Compacts cs in place. Chars at index bcnt and beyond are leftovers and are never
            // read.
            int bcnt = stripWhitespace(cs);
            if (bcnt % 4 == 0)
            {
                int loc = 0;
                int len = bcnt / 4;
                if (len != 0)
                {
                    // Sized as if the last group were full; it is trimmed below when padding is
                    // present.
                    byte[] decodedByteArray = new byte[(len) * 3];
                    int rem = len;
                    int b = 0;
                    // Decodes every group but the last, which is handled below because it may
                    // carry padding.
                    while (--rem > 0)
                    {
                        char c0 = cs[loc++];
                        if (!isBase64Char(c0)) return bytes;
                        char c1 = cs[loc++];
                        if (!isBase64Char(c1)) return bytes;
                        char c2 = cs[loc++];
                        if (!isBase64Char(c2)) return bytes;
                        char c3 = cs[loc++];
                        if (!isBase64Char(c3)) return bytes;
                        byte b0 = decodeTable[c0];
                        byte b1 = decodeTable[c1];
                        byte b2 = decodeTable[c2];
                        byte b3 = decodeTable[c3];
                        // Table values are 0..63, so the shifts see no sign bits; the byte cast
                        // drops the excess high bits.
                        decodedByteArray[b++] = (byte) ((b0 << 2) | (b1 >> 4));
                        decodedByteArray[b++] = (byte) (((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
                        decodedByteArray[b++] = (byte) ((b2 << 6) | b3);
                    }
                    //Process the last 4 chars in the group for padding
                    char c0 = cs[loc++];
                    if (!isBase64Char(c0)) return bytes;
                    char c1 = cs[loc++];
                    if (!isBase64Char(c1)) return bytes;
                    byte b0 = decodeTable[c0];
                    byte b1 = decodeTable[c1];
                    char c2 = cs[loc++];
                    char c3 = cs[loc++];
                    if (isBase64Char(c2) && isBase64Char(c3))
                    {
                        byte b2 = decodeTable[c2];
                        byte b3 = decodeTable[c3];
                        decodedByteArray[b++] = (byte) ((b0 << 2) | (b1 >> 4));
                        decodedByteArray[b++] = (byte) (((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
                        decodedByteArray[b++] = (byte) ((b2 << 6) | b3);
                        //Create rawData
                        bytes = decodedByteArray;
                    }
                    else if (isPad(c2) && isPad(c3))
                    {
                        // With "==", the low 4 bits of b1 carry no data and must be zero. Any
                        // other value is rejected.
                        if ((b1 & 0xf) != 0) return bytes;
                        bytes = new byte[(len - 1) * 3 + 1];
                        System.arraycopy(decodedByteArray, 0, bytes, 0, (len - 1) * 3);
                        // Here b equals (len - 1) * 3, the first index after the full groups.
                        bytes[b] = (byte) ((b0 << 2) | (b1 >> 4));
                    }
                    else if (isBase64Char(c2) && isPad(c3))
                    {
                        byte b2 = decodeTable[c2];
                        // With one '=', the low 2 bits of b2 carry no data and must be zero.
                        if ((b2 & 0x3) != 0) return bytes;
                        bytes = new byte[(len - 1) * 3 + 2];
                        System.arraycopy(decodedByteArray, 0, bytes, 0, (len - 1) * 3);
                        bytes[b] = (byte) ((b0 << 2) | (b1 >> 4));
                        bytes[b + 1] = (byte) (((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
                    }
                    else
                    {
                        // A pad followed by a non-pad, or any non-alphabet char in the last group,
                        // gives null.
                        return bytes;
                    }
                }
                else
                {
                    bytes = new byte[0];
                }
            }
        }
        return bytes;
    }
    /**
     * Strips white space characters from the given array of chars and overrides the passed array
     * leaving the remaining characters inline and returns the number of characters left in the
     * passed array
     * 
     * @param data an array of chars that present a Base64 encoded String
     * @return the number of characters left in the passed array after white space characters have
     *         been removed
     */
    private static int stripWhitespace(char[] data)
    {
        // Null input counts as zero chars.
        int newSize = 0;
        if (data != null)
        {
            int len = data.length;
            for (int i = 0; i < len; i++)
            {
                if (!isWhitespace(data[i]))
                {
                    data[newSize++] = data[i];
                }
            }
        }
        return newSize;
    }
}
