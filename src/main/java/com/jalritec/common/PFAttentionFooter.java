/*
 * Footer bar with three ripple buttons inflated from common_foot_attention. When a ripple
 * completes, onComplete routes it by view id to the matching AttentionListener method.
 * setFollowAndBlackState picks which buttons are visible and relies on the buttons the constructor
 * found. The context must be a BaseActivity, since the constructor casts it.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFAttentionFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
    public interface AttentionListener {
        void onPhone();
        void onMeet();
        void onUnblack();
    }

    BaseActivity activity;

    RippleView sendButton;
    RippleView meetButton;
    RippleView unblackButton;

    AttentionListener listener;

    public void setListener(AttentionListener listener) {
        this.listener = listener;
    }

    /**
     * followState 1 or 3 wins over isAdminBlack and shows only the unblack button. Otherwise
     * isAdminBlack 1 or 3 shows only the send button, and any other pair shows send and meet. E.g.
     * (0, 3) shows send alone, and (3, 0) shows unblack alone.
     */
    public void setFollowAndBlackState(int followState, int isAdminBlack) {
        if (followState == 1 || followState == 3) {
            unblackButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            setMeetVisibility(View.GONE);
            return;
        }
        if (isAdminBlack == 1 || isAdminBlack == 3) {
            unblackButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            setMeetVisibility(View.GONE);
            return;
        }

        unblackButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        setMeetVisibility(View.VISIBLE);
        return;
    }

    public PFAttentionFooter(Context context) {
        this(context, null);
    }

    public PFAttentionFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFAttentionFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity=(BaseActivity) context;
        inflate(activity, R.layout.common_foot_attention, this);
        sendButton=(RippleView) findViewById(R.id.btn_send);
        sendButton.setOnRippleCompleteListener(this);
        meetButton=(RippleView) findViewById(R.id.btn_meet);
        meetButton.setOnRippleCompleteListener(this);
        unblackButton=(RippleView) findViewById(R.id.btn_unblack);
        unblackButton.setOnRippleCompleteListener(this);
    }

    /**
     * Hides or shows the meet button together with the view whose id is middle, so the two stay in
     * step.
     */
    private void setMeetVisibility(int visible) {
        meetButton.setVisibility(visible);
        findViewById(R.id.middle).setVisibility(visible);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Dispatch happens when the ripple animation finishes, not on touch; with no listener set,
        // taps do nothing.
        int viewId=rippleView.getId();
        if(viewId == R.id.btn_send){
            if(null!=listener) {
                listener.onPhone();
            }
        }else if(viewId == R.id.btn_meet){
            if(null!=listener) {
                listener.onMeet();
            }
        } else if (viewId == R.id.btn_unblack) {
            if (null != listener) {
                listener.onUnblack();
            }
       }
    }
}
