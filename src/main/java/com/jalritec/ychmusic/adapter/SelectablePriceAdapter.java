/*
 * Lists price strings as selectable cards. The card at the selected index gets the checked outline
 * and every other card gets the plain one. Each price is shown in orange with a yuan sign in
 * front.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class SelectablePriceAdapter extends LayoutBaseAdapter<String> {
    private Context context;
    /**
     * -1 means nothing is selected, since no bound position is ever -1.
     */
    private int selectedPosition = -1;

    public SelectablePriceAdapter(final Context context,List<String> list) {
        super(context, list, R.layout.item_question_price);
        this.context = context;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, String item,final int pos) {
        TextView tv = (TextView)holder.findView(R.id.tv_description);
        // The background is chosen on every bind, so a recycled card drops a checked outline it no
        // longer has.
        holder.getItemView().setBackground(pos == selectedPosition ? context.getResources().getDrawable(R.drawable.yellow_stroke_corner_check) : context.getResources().getDrawable(R.drawable.yellow_stroke_corner));
        // For example "30" is shown as "￥30".
        tv.setText(String.format("￥%s", item));
        tv.setTextColor(context.getResources().getColor(R.color.orange_coin));
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index. Backgrounds change once the list is redrawn, because bindItem reads
     * the index while binding.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
