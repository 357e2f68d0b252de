/*
 * Callback pair for taps and long presses on an item, identified by its adapter position.
 */
package com.jalritec.ychmusic.adapter;

import android.view.View;

public interface OnItemClickListener2 {

    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
}
