package com.jalritec.ychmusic.dialog;

import android.view.View;

/**
 * Click callback of a dialog button; the dialog dismisses itself after calling it.
 */
public interface CustomDialogInterface {
    void onClick(View view);
}
