/*
 * Lets the user pick a music publish price from a grid and reports each tap to an optional
 * listener. The options are "0" followed by the comma-separated prices from AccountInfoManager,
 * and the price passed in is preselected when it is one of them.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.WorkPriceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceChooseDialog extends Dialog {

    private GridView gvContent;
    private WorkPriceAdapter adapter;

    private OnPriceChooseListener onPriceChooseListener;

    public PriceChooseDialog(Context context, String price) {
        super(context, R.style.MyAlertDialog);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(1);
        setContentView(R.layout.dialog_price_choose);

        gvContent = (GridView) findViewById(R.id.gv_content);
        List<String> priceList = new ArrayList<>();
        String[] prices = AccountInfoManager.sharedManager().getMusicPublishPrices().split(",");
        // "0" always takes index 0, ahead of the configured prices; for example, "5,10" gives
        // ["0","5","10"].
        priceList.add("0");
        Collections.addAll(priceList, prices);

        adapter = new WorkPriceAdapter(context, priceList);
        gvContent.setAdapter(adapter);

        // A price not in the list leaves the adapter's default selection. With duplicates, indexOf
        // picks the first match; for example, "10" in ["0","5","10"] selects index 2.
        if (priceList.contains(price)) {
            adapter.setSelectedIndex(priceList.indexOf(price));
            adapter.notifyDataSetChanged();
        }

        gvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is updated before the listener reads it, so getSelectedItem
                // returns the price just tapped. The dialog stays open after a pick.
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();
                if (onPriceChooseListener != null) {
                    onPriceChooseListener.onPriceChoose(adapter.getSelectedItem());
                }
            }
        });
    }

    /**
     * May be set after construction; taps made before then only change the grid's selection.
     */
    public void setOnPriceChooseListener(OnPriceChooseListener listener) {
        this.onPriceChooseListener = listener;
    }

    public interface OnPriceChooseListener {
        void onPriceChoose(String price);
    }
}
