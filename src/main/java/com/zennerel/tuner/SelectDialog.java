/*
 * Full-screen untitled dialog of instrument buttons that hands every tap straight to the host
 * activity, which decides what the tapped view means.
 */
package com.zennerel.tuner;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SelectDialog extends DialogFragment {
    private DialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement DialogListener.
        listener = (DialogListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_select, container, false);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        int[] yueqiButtons = new int[] {R.id.btn_guitar, R.id.btn_shouboqin, R.id.btn_lyre7, R.id.btn_lyre15,
                R.id.btn_guzheng, R.id.btn_guqin, R.id.btn_pipa, R.id.btn_youkelili};
        // All eight buttons share one handler, and the host tells them apart by the view passed
        // in, for example by its id.
        for (int yueqiButton : yueqiButtons) {
            ((ImageButton) rootView.findViewById(yueqiButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onYueqiSelect(v);
                }
            });
        }
        return rootView;
    }
}
