/*
 * Checks that EmojiTextView keeps the text unchanged but lays picture spans over the emoji it has
 * pictures for, and that EmojiTextConverter rewrites Unicode emoji into SoftBank codes while
 * leaving unknown ones as typed.
 */
package com.jalritec.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Spanned;
import android.widget.EditText;

import com.jalritec.ychmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emoji codes in texts: shown as pictures, and sent in the SoftBank form the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    /**
     * Every EmojiDrawableSpan over the whole text; the cast assumes the text is a Spanned, as the
     * views' texts are here.
     */
    private static EmojiDrawableSpan[] spans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), EmojiDrawableSpan.class);
    }

    @Test
    public void bothEmojiFormsShowAsTheSamePicture() {
        EmojiTextView view = new EmojiTextView(RuntimeEnvironment.getApplication());
        // a SoftBank code, a Unicode emoji (two chars) and one the app has no picture for
        view.setText("好\uE415听\uD83D\uDE04了\uD83E\uDD14");
        CharSequence text = view.getText();
        assertEquals("好\uE415听\uD83D\uDE04了\uD83E\uDD14", text.toString());
        EmojiDrawableSpan[] shown = spans(text);
        assertEquals(2, shown.length);
        Spanned spanned = (Spanned) text;
        // Spans cover the code units of each emoji: the SoftBank code is one char (1 to 2), the
        // Unicode one a surrogate pair (3 to 5), and the last emoji gets no span.
        assertEquals(1, spanned.getSpanStart(shown[0]));
        assertEquals(2, spanned.getSpanEnd(shown[0]));
        assertEquals(3, spanned.getSpanStart(shown[1]));
        assertEquals(5, spanned.getSpanEnd(shown[1]));
        assertNotNull(shown[0].getDrawable());
        // Pictures are sized to 1.2 times the text size, truncated to whole pixels.
        int size = (int) (view.getTextSize() * 1.2f);
        assertEquals(size, shown[1].getDrawable().getBounds().width());
        assertEquals(RuntimeEnvironment.getApplication().getDrawable(R.drawable.emoji_e415).getConstantState(),
                shown[1].getDrawable().getConstantState());

        // a new text replaces the pictures instead of adding to them
        view.setText("\u2764");
        assertEquals(1, spans(view.getText()).length);
    }

    @Test
    public void typedEmojiAreSentAsSoftBankCodes() {
        assertEquals("好\uE415\uE022!", EmojiTextConverter.convert("好\uD83D\uDE04\u2764!"));
        assertEquals("\uE415", EmojiTextConverter.convert("\uE415"));
        assertEquals("想\uD83E\uDD14", EmojiTextConverter.convert("想\uD83E\uDD14"));
        EditText input = new EmojiEditText(RuntimeEnvironment.getApplication());
        input.setText("\uD83D\uDC4D");
        // The edit field lays a span over the typed emoji too, while its plain string still holds
        // the Unicode form that convert rewrites.
        assertEquals(1, spans(input.getText()).length);
        assertEquals("\uE00E", EmojiTextConverter.convert(input.getText().toString()));
    }
}
