/*
 * Stand-in for the ConvenientBanner library (not served): a banner of pages on a support
 * ViewPager, with an indicator row, looping, automatic turning and page clicks.
 */
package com.bigkoo.convenientbanner.listener;

/** Told which page (index into the banner's data) was tapped. */
public interface OnItemClickListener {
    void onItemClick(int position);
}
