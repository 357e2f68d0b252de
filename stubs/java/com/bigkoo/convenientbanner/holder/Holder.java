/*
 * Stand-in for the ConvenientBanner library (not served): a banner of pages on a support
 * ViewPager, with an indicator row, looping, automatic turning and page clicks.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** Makes one page's view and fills it with that page's data. */
public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
