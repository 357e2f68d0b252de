/*
 * Full-screen untitled tip dialog whose single button reports its close to the host activity with
 * dialog code 1.
 */
package com.zennerel.tuner;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TipDialog extends DialogFragment {
    private DialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement DialogListener;
        // onDetach clears the reference again.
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
        View rootView = inflater.inflate(R.layout.dialog_tip, container, false);
        // A transparent window background leaves only the inflated tip layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Button closeBtn = (Button) rootView.findViewById(R.id.close_tip);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is not dismissed here, so closing is left to the host's
                // onDialogClosed, and the 1 distinguishes this dialog from ShuomingDialog's 0.
                listener.onDialogClosed(1);
            }
        });
        return rootView;
    }
}
