/*
 * ListView adapter for a single-choice list of price strings that tracks the chosen index. The
 * chosen row is drawn selected and disabled, and the entry "0" reads as a "not set" option.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class WorkPriceAdapter extends LayoutBaseAdapter<String> {

    private int selectedIndex = 0;
    private Context context;
    public WorkPriceAdapter(Context context, List<String> data) {
        super(context, data, R.layout.item_work_price);
        this.context = context;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, String item, int position) {
        TextView tv_description=(TextView)holder.findView(R.id.tv_description);
        // The selected row is marked selected and disabled; every other row is unselected and
        // enabled.
        holder.getRootView().setSelected(position == selectedIndex);
        holder.getRootView().setEnabled(position != selectedIndex);
        if(item.equalsIgnoreCase("0")){
            tv_description.setText("不设置");
            tv_description.setTextColor(context.getResources().getColor(R.color.black_light));
        }else{
            // Other prices get a full-width yen prefix in orange_coin, e.g. "30" shows "￥30".
            tv_description.setText(String.format("￥%s", item));
            tv_description.setTextColor(context.getResources().getColor(R.color.orange_coin));
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        // Does not notify the list, so rows show the new selection only after they are rebound.
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        // Index 0 returns null rather than the first item, e.g. with ["0", "30"] index 0 gives
        // null and index 1 gives "30".
        return getSelectedIndex() > 0 ? data.get(getSelectedIndex()) : null;
    }

}
