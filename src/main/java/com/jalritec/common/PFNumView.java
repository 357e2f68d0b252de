/*
 * Stepper widget that shows an integer between a minimum and a maximum, with btn1 decreasing it
 * and btn2 increasing it. Every change goes through setNum, which rejects out-of-range values,
 * updates the text and notifies the optional listener.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class PFNumView extends LinearLayout implements View.OnClickListener {

    /**
     * By default any non-negative value is allowed; setMin rejects negative minimums and setMax
     * rejects maximums below 1.
     */
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;
    private int num = 0;
    private TextView numText;
    NumChangeListener listener;
    public interface NumChangeListener {
        void onChanged(int num);
    }

    public PFNumView(final Context context,
                     final AttributeSet attrs, final int defStyle) {
        super(context,attrs,defStyle);
        inflate(context,R.layout.layout_num,this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        numText = (TextView) findViewById(R.id.num);
        // Runs before any listener can be set, so the initial zero is never reported.
        setNum(0);
    }

    public PFNumView(final Context context) {
        this(context, null);
    }

    public PFNumView(final Context context, final AttributeSet attrs) {
        this(context,attrs,0);
    }

    public synchronized void setNum(final int num) {
        // Out-of-range values are dropped silently: with a maximum of 5, setNum(6) leaves the
        // current number unchanged and fires no callback.
        if (num > maxValue || num < minValue) return;
        this.num = num;
        numText.setText(num + "");
        if (null != listener)
            listener.onChanged(num);
    }

    /**
     * Only the bound changes; a current value above the new maximum is kept until the next change.
     */
    public void setMax(final int max) {
        if (max < 1) return;
        this.maxValue = max;
    }

    public void setMin(final int min) {
        if (min < 0) return;
        this.minValue = min;
    }

    public void setListener(final NumChangeListener l) {
        this.listener = l;
    }

    public int getNum() {
        return num;
    }

    private synchronized void increase() {
        if (this.num >= maxValue) {
        }

        // At the maximum, setNum rejects num + 1 through its range check, so the value stays where
        // it is.
        setNum(this.num + 1);
    }

    private synchronized void decrease() {
        // Returns early at the minimum, so with a minimum of 0 and num 0 a tap on btn1 does
        // nothing.
        if (this.num <= minValue) {
            return;
        }

        setNum(this.num - 1);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn1:
                decrease();
                break;
            case R.id.btn2:
                increase();
                break;
        }
    }
}
