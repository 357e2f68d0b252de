/*
 * Callbacks that dialog fragments use to report closing, actions and instrument selection to their
 * host.
 */
package com.zennerel.tuner;

import android.view.View;

public interface DialogListener {
    void onDialogClosed(int dialog);
    void onDialogAction(int dialog);
    void onYueqiSelect(View v);
}
