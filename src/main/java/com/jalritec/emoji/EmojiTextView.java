/*
 * Draws emoji inside text as pictures. Two static tables, filled once when the class loads, map
 * each known emoji to a drawable, keyed both by a private-use character and by its Unicode code
 * point. setText passes every non-empty text through emojify, which wraps it in a
 * SpannableStringBuilder and hands it to addEmojiSpans. That method scans a range code point by
 * code point and lays an EmojiDrawableSpan over each match. EmojiEditText also calls addEmojiSpans
 * for just the changed range, so both views share the tables and the picture size rule of 1.2
 * times the text size.
 */
package com.jalritec.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.jalritec.ychmusic.R;

/**
 * TextView that shows emoji as pictures. Emoji come either as SoftBank private-use characters
 * (U+E001...U+E53E, the form the server and the IM store) or as Unicode code points; both are
 * drawn with the same picture.
 */
public class EmojiTextView extends AppCompatTextView {

    /** SoftBank private-use character -> emoji drawable. */
    public static final SparseIntArray charMap = new SparseIntArray();
    /** Unicode code point -> emoji drawable (the same drawable as its SoftBank character). */
    public static final SparseIntArray codePointMap = new SparseIntArray();

    static {
        // Each row gives one picture two keys; a code point above 0xFFFF takes two chars in a
        // String, while one below it, such as 0x263A, takes a single char.
        put(0xE415, 0x1F604, R.drawable.emoji_e415);
        put(0xE056, 0x1F60A, R.drawable.emoji_e056);
        put(0xE057, 0x1F603, R.drawable.emoji_e057);
        put(0xE414, 0x263A, R.drawable.emoji_e414);
        put(0xE405, 0x1F609, R.drawable.emoji_e405);
        put(0xE106, 0x1F60D, R.drawable.emoji_e106);
        put(0xE418, 0x1F618, R.drawable.emoji_e418);
        put(0xE417, 0x1F61A, R.drawable.emoji_e417);
        put(0xE40D, 0x1F633, R.drawable.emoji_e40d);
        put(0xE40A, 0x1F60C, R.drawable.emoji_e40a);
        put(0xE404, 0x1F601, R.drawable.emoji_e404);
        put(0xE105, 0x1F61C, R.drawable.emoji_e105);
        put(0xE409, 0x1F61D, R.drawable.emoji_e409);
        put(0xE40E, 0x1F612, R.drawable.emoji_e40e);
        put(0xE402, 0x1F60F, R.drawable.emoji_e402);
        put(0xE108, 0x1F613, R.drawable.emoji_e108);
        put(0xE403, 0x1F614, R.drawable.emoji_e403);
        put(0xE058, 0x1F61E, R.drawable.emoji_e058);
        put(0xE407, 0x1F616, R.drawable.emoji_e407);
        put(0xE401, 0x1F625, R.drawable.emoji_e401);
        put(0xE40F, 0x1F630, R.drawable.emoji_e40f);
        put(0xE40B, 0x1F628, R.drawable.emoji_e40b);
        put(0xE406, 0x1F623, R.drawable.emoji_e406);
        put(0xE413, 0x1F622, R.drawable.emoji_e413);
        put(0xE411, 0x1F62D, R.drawable.emoji_e411);
        put(0xE412, 0x1F602, R.drawable.emoji_e412);
        put(0xE410, 0x1F632, R.drawable.emoji_e410);
        put(0xE107, 0x1F631, R.drawable.emoji_e107);
        put(0xE059, 0x1F620, R.drawable.emoji_e059);
        put(0xE416, 0x1F621, R.drawable.emoji_e416);
        put(0xE408, 0x1F62A, R.drawable.emoji_e408);
        put(0xE40C, 0x1F637, R.drawable.emoji_e40c);
        put(0xE022, 0x2764, R.drawable.emoji_e022);
        put(0xE023, 0x1F494, R.drawable.emoji_e023);
        put(0xE00E, 0x1F44D, R.drawable.emoji_e00e);
        put(0xE421, 0x1F44E, R.drawable.emoji_e421);
        put(0xE420, 0x1F44C, R.drawable.emoji_e420);
        put(0xE00D, 0x1F44A, R.drawable.emoji_e00d);
        put(0xE011, 0x270C, R.drawable.emoji_e011);
        put(0xE41F, 0x1F44F, R.drawable.emoji_e41f);
        put(0xE41E, 0x1F44B, R.drawable.emoji_e41e);
        put(0xE34B, 0x1F382, R.drawable.emoji_e34b);
        put(0xE03E, 0x1F3B5, R.drawable.emoji_e03e);
        put(0xE32E, 0x2728, R.drawable.emoji_e32e);
        put(0xE04A, 0x2600, R.drawable.emoji_e04a);
        put(0xE003, 0x1F48B, R.drawable.emoji_e003);
    }

    /**
     * Writes the same drawable under both keys; a key that is put twice keeps the later drawable.
     */
    private static void put(int softBankChar, int codePoint, int drawable) {
        charMap.put(softBankChar, drawable);
        codePointMap.put(codePoint, drawable);
    }

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null and empty text skip the scan and reach super unchanged. The picture size is 1.2
        // times the text size, cut to an int: 20 px text gives 24 px, and 14.5 px text gives 17.
        if (text != null && text.length() > 0) {
            text = emojify(getContext(), text, (int) (getTextSize() * 1.2f));
            // NORMAL is raised to SPANNABLE so the view keeps the text as a Spannable; EDITABLE
            // and SPANNABLE are passed on as asked.
            if (type == BufferType.NORMAL) {
                type = BufferType.SPANNABLE;
            }
        }
        super.setText(text, type);
    }

    /**
     * The text with every known emoji (SoftBank character or Unicode code point) drawn as a
     * picture of size pixels.
     */
    static CharSequence emojify(Context context, CharSequence text, int size) {
        // A SpannableStringBuilder passed in is reused and changed in place; any other
        // CharSequence is copied into a new builder, so the caller's text is left as it was.
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        addEmojiSpans(context, builder, 0, builder.length(), size);
        return builder;
    }

    /** Puts emoji pictures over the emoji between start and end of the text. */
    static void addEmojiSpans(Context context, Spannable text, int start, int end, int size) {
        // Spans already there are dropped first so a redraw doesn't stack pictures.
        EmojiDrawableSpan[] old = text.getSpans(start, end, EmojiDrawableSpan.class);
        for (EmojiDrawableSpan span : old) {
            text.removeSpan(span);
        }
        String s = text.toString();
        int i = start;
        while (i < end) {
            // codePointAt joins a surrogate pair into one code point and charCount gives 2 for it,
            // so a supplementary emoji gets one span across both chars and the loop steps past
            // them together.
            int codePoint = s.codePointAt(i);
            int skip = Character.charCount(codePoint);
            // SparseIntArray.get returns 0 for a missing key, so 0 means no picture. The
            // private-use table is tried only for single chars: 0xE415 misses the code point table
            // and is then found there, while a two-char code point is never looked up in it.
            int resId = codePointMap.get(codePoint);
            if (resId == 0 && skip == 1) {
                resId = charMap.get(codePoint);
            }
            if (resId != 0) {
                text.setSpan(new EmojiDrawableSpan(context, resId, size), i, i + skip,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += skip;
        }
    }
}
