/*
 * Full-screen untitled dialog with three swipeable picture pages, an indicator image that follows
 * the current page, and a close button that reports to the host activity. onCreateView builds one
 * ImageView per page, hands them to an inline ViewPager adapter, and swaps the indicator whenever
 * the selected page changes.
 */
package com.zennerel.tuner;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ShuomingDialog extends DialogFragment {
    private DialogListener listener;

    private int[] pageIndicatorIds;
    private int[] pageBackgroundIds;
    private ImageView[] pageImages;

    private ViewPager viewPager;
    private ImageView indicatorImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails with ClassCastException unless the host activity implements DialogListener.
        listener = (DialogListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_shuoming, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        pageIndicatorIds = new int[] {R.drawable.pic_1, R.drawable.pic_2, R.drawable.pic_3};
        pageBackgroundIds = new int[] {R.drawable.pic_one, R.drawable.pic_two, R.drawable.pic_three};
        pageImages = new ImageView[pageBackgroundIds.length];
        // One view is built per page and reused by the adapter for the fragment's lifetime, rather
        // than inflated per instantiateItem call.
        for (int i = 0; i < pageImages.length; i++) {
            ImageView pageImage = new ImageView(getContext());
            pageImages[i] = pageImage;
            pageImage.setBackgroundResource(pageBackgroundIds[i]);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        indicatorImage = (ImageView) rootView.findViewById(R.id.image_indicator);

        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Passes 0 as the dialog code (TipDialog passes 1) and does not dismiss itself, so
                // closing is up to the host.
                listener.onDialogClosed(0);
            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed at three, matching both resource arrays; adding a page means changing the
                // count and both arrays.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Removing the view lets instantiateItem add the same instance again when the page
            // comes back, since a view can have only one parent.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager)container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageImages[position]);
                return pageImages[position];
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // The indicator images are indexed in step with the pages. This runs only on a
                // change, so the initial page's indicator is not set here.
                indicatorImage.setImageResource(pageIndicatorIds[i]);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        return rootView;
    }
}
