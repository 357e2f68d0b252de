/*
 * Holds a rectangle as four public float edges that callers read and write directly; the empty
 * constructor leaves them zero.
 */
package com.jalritec.ychmusic.visualizer.visualizer;

public class FloatRect
{
    public float left;
    public float top;
    public float right;
    public float bottom;

    public FloatRect()
    {
    }

    public FloatRect(float left, float top, float right, float bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
