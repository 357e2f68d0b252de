/*
 * Payment footer with two ripple buttons inflated from a shared layout. Each button reports
 * through PayListener only after its ripple animation finishes, and a button given empty text is
 * hidden.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
    * 功能描述：   支付通用foot
    */
public class PFPayFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
    /**
     * Set by casting the constructing context, so this view can only be built from a BaseActivity;
     * any other context throws ClassCastException.
     */
    BaseActivity activity;
    RippleView leftButton, rightButton;
    PayListener listener;

    public void setListener(final PayListener listener) {
        this.listener = listener;
    }

    public PFPayFooter(final Context context) {
        this(context, null);
    }

    public PFPayFooter(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFPayFooter(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        activity = (BaseActivity) context;
        inflate(activity, R.layout.common_foot_pay, this);
        leftButton = (RippleView) findViewById(R.id.btn_left);
        leftButton.setOnRippleCompleteListener(this);
        rightButton = (RippleView) findViewById(R.id.btn_right);
        rightButton.setOnRippleCompleteListener(this);
    }

    public void setLeftText(final String t) {
        // An empty string hides the whole ripple button, and a null argument throws
        // NullPointerException from isEmpty; the button shows again only after it is given
        // non-empty text.
        if (t.isEmpty()) {
            this.leftButton.setVisibility(GONE);
            return;
        }

        this.leftButton.setVisibility(VISIBLE);
        TextView view = (TextView) this.leftButton.findViewById(R.id.left_text);
        view.setText(t);
    }

    public void setRightText(final String t) {
        if (t.isEmpty()) {
            this.rightButton.setVisibility(GONE);
            return;
        }
        
        this.rightButton.setVisibility(VISIBLE);
        TextView view = (TextView) this.rightButton.findViewById(R.id.right_text);
        view.setText(t);
    }

    @Override
    public void onComplete(final RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.btn_left:
                if (listener != null)
                    listener.onLeftButton();
                break;
            case R.id.btn_right:
                if (listener != null)
                    listener.onRightButton();
                break;
        }
    }

    /**
     * onLeftButton answers btn_left and onRightButton answers btn_right.
     */
    public interface PayListener {
        public void onLeftButton();
        public void onRightButton();
    }
}
