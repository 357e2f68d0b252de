/*
 * A TextView that counts down once per second on the main thread, showing a format string in which
 * {time} is replaced by the formatted remaining time. startCountDown stores the values and sends
 * the first tick. Each tick either redraws the text and schedules the next tick a second later,
 * or, once less than a second remains, shows the finish text (or hides the view) and calls the
 * OnCountDownListener.
 */
package com.jalritec.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalritec.util.CommonUtils2;

public class TimeTextView extends AppCompatTextView {
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x00E9:
                    // E.g. starting at 2500 ms shows 2500, then 1500, and at 500 finishes, about
                    // two seconds after the start.
                    if (remainingMillis > 999) {
                        if (countDownFormat.contains("{time}")) {
                            //处理可变时间显示
                            setText(countDownFormat.replace("{time}", CommonUtils2.formatDuration(remainingMillis)));
                        } else {
                            //减少耗时操作
                            setText(countDownFormat);
                        }

                        remainingMillis -= 1000L;
                        // The tick reschedules itself, so ticks continue until time runs out or
                        // startCountDown removes the pending message.
                        handler.sendEmptyMessageDelayed(0x00E9, 1000L);
                    } else {
                        // An empty finish text hides the view instead of showing text; the
                        // listener is called in both cases.
                        if (TextUtils.isEmpty(finishedText)) {
                            setVisibility(GONE);
                            if (countDownListener != null) {
                                countDownListener.onComplete();
                            }
                        } else {
                            setText(finishedText);
                            if (countDownListener != null) {
                                countDownListener.onComplete();
                            }
                        }
                    }
            }
        }
    };
    private OnCountDownListener countDownListener;

    public interface OnCountDownListener {
        void onComplete();
    }

    /**
     * Milliseconds still to show; each tick lowers it by 1000.
     */
    private long remainingMillis = 0;
    private String countDownFormat = null;
    private String finishedText = null;

    public TimeTextView(Context context) {
        this(context, null);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startCountDown(long _timeMillis, String _countDownFormat, String _finishText) {
        remainingMillis = _timeMillis;
        countDownFormat = _countDownFormat;
        finishedText = _finishText;

        // Immediate finish path: no ticks are sent and the listener is not called.
        if (_timeMillis <= 0 || TextUtils.isEmpty(_countDownFormat)) {
            handler.removeMessages(0x00E9);
            if (TextUtils.isEmpty(_finishText)) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                setText(_finishText);
            }
        } else {
            setVisibility(VISIBLE);
            // Pending ticks are removed first, so a restart does not run two loops at once.
            handler.removeMessages(0x00E9);
            handler.sendEmptyMessage(0x00E9);
        }
    }

    public void setOnCountDownListener(OnCountDownListener listener) {
        countDownListener = listener;
    }
}
