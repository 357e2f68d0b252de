/*
 * Shared state for instrument fragments: the selected index, the host DialogListener, xian buttons
 * with their ids, and a QinxianView; selectXian does nothing here.
 */
package com.zennerel.tuner.yueqifragments;

import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.zennerel.tuner.QinxianView;
import com.zennerel.tuner.DialogListener;

public class BaseFragment extends Fragment {
    public int selectedIndex;
    public DialogListener callback;
    public ImageButton[] xianButtons;
    public int[] xianIds;
    public QinxianView qinxianView;

    public void selectXian(int index){

    }
}
