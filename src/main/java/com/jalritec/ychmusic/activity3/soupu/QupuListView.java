/*
 * Contract QupuListActivity implements so its presenter can hand it the locally stored scores.
 */
package com.jalritec.ychmusic.activity3.soupu;

import com.jalritec.model.QupuLocal;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.List;

public interface QupuListView extends FragmentDialogView {
    public void showList(List<QupuLocal> data);
}
