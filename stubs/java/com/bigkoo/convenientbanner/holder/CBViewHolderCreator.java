/*
 * Stand-in for the ConvenientBanner library (not served): a banner of pages on a support
 * ViewPager, with an indicator row, looping, automatic turning and page clicks.
 */
package com.bigkoo.convenientbanner.holder;

/** Makes a new page holder for each page the banner shows. */
public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
