package com.jalritec.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * EditText that shows typed or pasted emoji (SoftBank characters or Unicode code points) as
 * pictures, like EmojiTextView. The text itself is left as typed; EmojiTextConverter turns it into
 * the SoftBank form before sending.
 */
public class EmojiEditText extends AppCompatEditText {

    public EmojiEditText(Context context) {
        super(context);
        init();
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            private int changeStart;
            private int changeEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeEnd = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int end = Math.min(changeEnd, s.length());
                int start = Math.min(changeStart, end);
                if (end > start) {
                    EmojiTextView.addEmojiSpans(getContext(), s, start, end, (int) (getTextSize() * 1.2f));
                }
            }
        });
    }
}
