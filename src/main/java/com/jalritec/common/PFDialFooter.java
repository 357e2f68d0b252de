/*
 * Footer with a send button and a meet button inflated from common_foot_dial. Ripple-complete
 * events are routed by view id to DialListener.onPhone or onMeet, and any other id is ignored.
 * setPhone stores the number and shows the send button only for non-empty text. The context must
 * be a BaseActivity, since the constructor casts it.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFDialFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
    public interface DialListener {
        void onPhone();
        void onMeet();
    }

    BaseActivity activity;

    RippleView sendButton;
    RippleView meetButton;
    private String phone;

    DialListener listener;

    public void setListener(DialListener listener) {
        this.listener = listener;
    }

    /**
     * Null or empty text hides the send button and any other text shows it; the buttons exist once
     * the constructor has run.
     */
    public void setPhone(String phone) {
        this.phone = phone;
        if (TextUtils.isEmpty(phone)) {
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    public PFDialFooter(Context context) {
        this(context, null);
    }

    public PFDialFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFDialFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity=(BaseActivity) context;
        inflate(activity, R.layout.common_foot_dial, this);
        sendButton=(RippleView) findViewById(R.id.btn_send);
        sendButton.setOnRippleCompleteListener(this);
        meetButton=(RippleView) findViewById(R.id.btn_meet);
        meetButton.setOnRippleCompleteListener(this);
    }

    /**
     * Toggles only the meet button itself; no divider view is touched here.
     */
    public void setMeetVisibility(int visible) {
        meetButton.setVisibility(visible);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Dispatch happens when the ripple animation finishes; with no listener set, taps do
        // nothing.
        int viewId=rippleView.getId();
        if(viewId == R.id.btn_send){
            if(null!=listener) {
                listener.onPhone();
            }
        }else if(viewId == R.id.btn_meet){
            if(null!=listener) {
                listener.onMeet();
            }
        }
    }
}
