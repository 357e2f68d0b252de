/*
 * Wraps a centred white TextView whose left drawable marks the recording state: applyStyle sets
 * the first drawable and a gap before the text, and onStart swaps in a second drawable.
 */
package com.jalritec.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.common.ScreenDensity;
import com.jalritec.ychmusic.R;

public class AudioRecordButton extends RelativeLayout {
    private TextView button;

    public TextView getButton() {
        return button;
    }

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = new TextView(context);

        layoutButton();
        applyStyle();
    }

    private void layoutButton() {
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(buttonParams);
        this.addView(button);
    }

    /**
     * Public, so callers can run it again to bring back the first drawable; no other method does
     * that.
     */
    public void applyStyle() {
        button.setTextColor(Color.WHITE);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_left_pink, 0, 0, 0);
        // The 10 dp gap is converted to pixels, so it scales with screen density.
        button.setCompoundDrawablePadding(ScreenDensity.dpToPx(10.0F));
    }

    /**
     * Only the drawable changes; the colour and padding set by applyStyle stay.
     */
    public void onStart() {
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_right_pink, 0, 0, 0);
    }
}
