/*
 * Inflates a layout with four xian image buttons, marks the selected one with pic_click and the
 * previous one with btn_xian, and sends each tapped index to the host through DialogListener. The
 * host is cast to DialogListener in onAttach and cleared in onDetach. onCreateView must run before
 * clicks or selectXian, because both index xianButtons.
 */
package com.zennerel.tuner.yueqifragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zennerel.tuner.R;
import com.zennerel.tuner.DialogListener;

public class PipaFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement DialogListener.
        callback = (DialogListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pipa, container, false);

        // Reset on each inflate, so the first button counts as the selection.
        selectedIndex = 0;
        xianIds = new int[]{R.id.pipaXian_1,R.id.pipaXian_2,R.id.pipaXian_3,R.id.pipaXian_4};
        xianButtons = new ImageButton[xianIds.length];
        for(int i=0 ; i < xianIds.length;i++){
            xianButtons[i] = view.findViewById(xianIds[i]);
            xianButtons[i].setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        for(int i = 0; i < xianButtons.length;i++){
            if(xianButtons[i].getId() == v.getId()){
                if(i != selectedIndex){
                    // Skips restoring the old image when selectedIndex is -1, which would
                    // otherwise index out of bounds.
                    if(selectedIndex != -1) {
                        xianButtons[selectedIndex].setImageResource(R.drawable.btn_xian);
                    }
                    xianButtons[i].setImageResource(R.drawable.pic_click);
                    selectedIndex = i;
                }
                // Reported even when the tapped button was already selected.
                callback.onDialogAction(i);
                break;
            }
        }
    }

    @Override
    public void selectXian(int index){
        super.selectXian(index);
        // This method has no -1 check, and index must be 0 to 3.
        xianButtons[selectedIndex].setImageResource(R.drawable.btn_xian);
        xianButtons[index].setImageResource(R.drawable.pic_click);
        selectedIndex = index;
    }
}
