/*
 * Compound view that shows an image above or beside a text count, depending on the layout, and
 * reads the num and flower values from its custom XML attributes. Construction reads the
 * attributes, inflates the child layout into this view and fills both children. After that, the
 * setters update the stored field and the matching child view together.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class FlowerItem extends LinearLayout {
    private	String num;
    private Drawable flower;
    private TextView numView;
    private ImageView flowerView;
    private Context context;
    private LayoutInflater inflater;
    private View itemView;
    public FlowerItem(Context context) {
        this(context, null);
    }

    public FlowerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(getContext());
        loadAttributes(attrs, defStyleAttr);
    }
    /**
     * Also inflates the children and finds the views, so the setters only work after the
     * constructor has run this.
     */
    private void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FlowerItem, defStyleAttr, 0);
        num = array.getString(R.styleable.FlowerItem_num);
        // Without the flower attribute, flower stays null and the image view is cleared.
        if (array.hasValue(R.styleable.FlowerItem_flower)) {

            flower  = array.getDrawable(R.styleable.FlowerItem_flower);
            // Routes the drawable's invalidation requests to this view.
            flower.setCallback(this);
        }
        // The TypedArray is recycled right after its last read, before inflation.
        array.recycle();
        // Inflating with this as root attaches the children to this view.
        itemView = inflate(context, R.layout.commen_flower_item, this);
        flowerView=(ImageView)itemView.findViewById(R.id.flower);

        numView=(TextView)itemView.findViewById(R.id.num);
        flowerView.setImageDrawable(flower);
        numView.setText(num);
    }

    public String getmNum() {
        return num;
    }

    public void setmNum(String mNum) {
        this.num = mNum;
        numView.setText(mNum);
    }

    public Drawable getmFlower() {
        return flower;
    }

    public void setmFlower(Drawable mFlower) {
        this.flower = mFlower;
        flowerView.setImageDrawable(mFlower);
    }
}
