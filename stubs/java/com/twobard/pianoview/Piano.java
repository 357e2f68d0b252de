/*
 * Stand-in for the twobard pianoview keyboard (not served by any registry here): a plain keyboard
 * view of key_count chromatic keys starting at C, written from the app's callers. It draws the
 * keys, shows which are down, and reports presses from the screen and from an outside keyboard
 * (handleLePianoKeyDown/Up) to its PianoKeyListener.
 */
package com.twobard.pianoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

public class Piano extends View {
    private static final int ACTION_DOWN = 0;
    private static final int ACTION_UP = 1;

    /** id is the key's index from the left (0 = the first C); action 0 is down, 1 is up. */
    public interface PianoKeyListener {
        void keyPressed(int id, int action);
    }

    private static final boolean[] BLACK = { false, true, false, true, false, false, true, false, true, false, true, false };

    private int keyCount = 24;
    private int octaveNum = 0;
    private PianoKeyListener listener;
    private final boolean[] down = new boolean[132];
    /** pointer id -> key it holds */
    private final SparseIntArray pointers = new SparseIntArray();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Piano(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The octave shown; it only labels the first C. */
    public void setOctaveNum(int octaveNum) {
        this.octaveNum = octaveNum;
    }

    public void setKey_count(int keyCount) {
        this.keyCount = Math.max(1, Math.min(down.length, keyCount));
    }

    public void setPianoKeyListener(PianoKeyListener listener) {
        this.listener = listener;
    }

    /** A key of the outside keyboard went down: shows it and reports it like a touch. */
    public void handleLePianoKeyDown(int id) {
        press(id, true);
    }

    public void handleLePianoKeyUp(int id) {
        press(id, false);
    }

    private void press(int id, boolean isDown) {
        if (id < 0 || id >= keyCount || down[id] == isDown) {
            return;
        }
        down[id] = isDown;
        postInvalidate();
        if (listener != null) {
            listener.keyPressed(id, isDown ? ACTION_DOWN : ACTION_UP);
        }
    }

    private int whiteKeys() {
        int count = 0;
        for (int i = 0; i < keyCount; i++) {
            if (!BLACK[i % 12]) {
                count++;
            }
        }
        return count;
    }

    /** The key under (x, y); black keys cover the upper 60% between their white neighbours. */
    private int keyAt(float x, float y) {
        int whites = whiteKeys();
        if (whites == 0 || getWidth() == 0) {
            return -1;
        }
        float whiteWidth = (float) getWidth() / whites;
        int white = -1;
        for (int i = 0; i < keyCount; i++) {
            if (BLACK[i % 12]) {
                if (y < getHeight() * 0.6f && Math.abs(x - (white + 1) * whiteWidth) < whiteWidth * 0.3f) {
                    return i;
                }
            } else {
                white++;
            }
        }
        int index = (int) (x / whiteWidth);
        white = -1;
        for (int i = 0; i < keyCount; i++) {
            if (!BLACK[i % 12] && ++white == index) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int key = keyAt(event.getX(index), event.getY(index));
                if (key >= 0) {
                    pointers.put(pointer, key);
                    press(key, true);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                int key = pointers.get(pointer, -1);
                pointers.delete(pointer);
                if (key >= 0) {
                    press(key, false);
                }
                return true;
            }
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int whites = whiteKeys();
        if (whites == 0) {
            return;
        }
        float whiteWidth = (float) getWidth() / whites;
        float height = getHeight();
        int white = 0;
        for (int i = 0; i < keyCount; i++) {
            if (BLACK[i % 12]) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(down[i] ? Color.rgb(0x7e, 0xc8, 0xe3) : Color.WHITE);
            canvas.drawRect(white * whiteWidth, 0, (white + 1) * whiteWidth, height, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(white * whiteWidth, 0, (white + 1) * whiteWidth, height, paint);
            if (i % 12 == 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(whiteWidth / 3);
                canvas.drawText("C" + (octaveNum + 1 + i / 12), white * whiteWidth + whiteWidth / 4, height - whiteWidth / 4, paint);
            }
            white++;
        }
        white = 0;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < keyCount; i++) {
            if (!BLACK[i % 12]) {
                white++;
                continue;
            }
            paint.setColor(down[i] ? Color.rgb(0x2a, 0x7a, 0x9a) : Color.BLACK);
            canvas.drawRect(white * whiteWidth - whiteWidth * 0.3f, 0, white * whiteWidth + whiteWidth * 0.3f, height * 0.6f, paint);
        }
    }
}
