/*
 * Small tag badge made of an inflated title TextView and a Fresco icon. Both start hidden, and
 * each setter shows its view only when given a non-empty value. setTag applies a tag bean's text
 * color, title, icon, aspect ratio and a background chosen by its position string.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.SectionBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;

public class SideTagView extends LinearLayout {

	public TextView		titleView;
	public InstrumentedDraweeView		iconView;
	
	public SideTagView(Context context) {
		this(context, null);
	}

	public SideTagView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SideTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Inflates the layout into this view itself, so findViewById below searches that inflated
        // content.
        inflate(context, R.layout.layout_sidetag, this);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (InstrumentedDraweeView) findViewById(R.id.icon);
        titleView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
	}

	/**
	 * A null or empty title hides the text and leaves the old text in place.
	 */
	public void setTitle(String t) {
        titleView.setVisibility(TextUtils.isEmpty(t) ? View.GONE : View.VISIBLE);
        if(!TextUtils.isEmpty(t)) {
            titleView.setText(t);
        }
	}

	/**
	 * A null or empty URL hides the icon without loading anything.
	 */
	public void setIcon(String icon) {
        iconView.setVisibility(TextUtils.isEmpty(icon) ? View.GONE : View.VISIBLE);
        if(!TextUtils.isEmpty(icon)) {
            PFFrescoUtils.loadImageFromUrl(icon, iconView);
        }
	}

	public void setIconRatio(float ratio) {
        iconView.setAspectRatio(ratio);
	}

	/**
	 * An empty position leaves the background alone. A position without "b" sets a solid tag
	 * color. One containing "b" recolors the existing background with the shape color.
	 */
	public void setTag(SectionBean.TagBean tag){
        titleView.setTextColor(tag.getTextColor());
        this.setTitle(tag.tag);
        this.setIcon(tag.icon);
        this.setIconRatio(tag.getW_H());
        String location = tag.position;
        this.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(location)){
            if(!location.contains("b")){
                this.setBackgroundColor(tag.getColor());
            }else{
                Drawable background = this.getBackground();
                if(background != null) {
                    // mutate gives this view its own drawable state, so recoloring does not change
                    // other views that share the same resource.
                    background = background.mutate();
                }

                // A background that is neither null nor a ColorDrawable has to be a
                // GradientDrawable; any other type makes the cast throw ClassCastException.
                if(background == null) {
                    this.setBackgroundColor(tag.getShapeColor());
                } else if(background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(tag.getShapeColor());
                } else {
                    ((GradientDrawable) background).setColor(tag.getShapeColor());
                } 
           }
        }
	}
}
