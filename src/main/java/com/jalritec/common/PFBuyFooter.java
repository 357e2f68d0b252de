/*
 * Footer bar with two ripple buttons inflated from common_foot_buy. When a ripple finishes, the
 * send button calls BuyListener.onBuy and the meet button calls onCollect. The context must be a
 * BaseActivity, since the constructor casts it, and taps do nothing until a listener is set.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFBuyFooter extends LinearLayout implements RippleView.OnRippleCompleteListener {
    public interface BuyListener {
        void onBuy();
        void onCollect();
    }

    BaseActivity activity;

    /**
     * Going by onComplete, the send button triggers buying and the meet button triggers
     * collecting.
     */
    RippleView sendButton;
    RippleView meetButton;

    BuyListener listener;

    public void setListener(BuyListener listener) {
        this.listener = listener;
    }

    public PFBuyFooter(Context context) {
        this(context, null);
    }

    public PFBuyFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFBuyFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity=(BaseActivity) context;
        inflate(activity, R.layout.common_foot_buy, this);
        sendButton=(RippleView) findViewById(R.id.btn_send);
        sendButton.setOnRippleCompleteListener(this);
        meetButton=(RippleView) findViewById(R.id.btn_meet);
        meetButton.setOnRippleCompleteListener(this);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        int viewId=rippleView.getId();
        if(viewId == R.id.btn_send){
            if(null!=listener) {
                listener.onBuy();
            }
        }else if(viewId == R.id.btn_meet){
            if(null!=listener) {
                listener.onCollect();
            }
        }
    }
}
