/*
 * Shows a fixed menu of order categories and opens the matching order list when a row is tapped.
 * Row titles come from one string array resource and row icons from a parallel typed array. The
 * adapter loads both once, when initEvents builds it, and indexes both by row position. The layout
 * is set before initViews looks up the header and list, and initEvents must follow initViews
 * because it attaches the adapter to that list. The adapter holds the typed array for the screen's
 * lifetime, and onDestroy releases it.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.classroom.PFWeikeTradesActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertTradesActivity;

public class PFAllOrdersActivity extends BaseActivity implements AdapterView.OnItemClickListener,PFHeader.PFHeaderListener {
    private PFHeader header;
    private ListView listView;
    /**
     * Created in initEvents; onDestroy reaches through it to release the icon array.
     */
    private OfficialAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfofficial_apply);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header =(PFHeader)findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("全部订单", "");
        header.setListener(this);
        listView =(ListView)findViewById(R.id.chatlist_listview);
    }

    @Override
    protected void initEvents() {
        adapter = new OfficialAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    protected void onDestroy() {
        // The adapter's TypedArray is recycled here, as the platform expects for obtained typed
        // arrays, once rows no longer need its drawables.
        if (adapter != null) {
            adapter.itemIcon.recycle();
        }
        super.onDestroy();
    }

    class OfficialAdapter extends BaseAdapter {
        String[] itemsString;
        TypedArray itemIcon;
        LayoutInflater mInflater;

        public OfficialAdapter() {
            itemsString = getResources().getStringArray(R.array.orders_item_string);
            itemIcon=getResources().obtainTypedArray(R.array.orders_icon_string);
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            // Row count follows the title array, so the icon array needs at least as many entries
            // for getView's lookup at the same position.
            return itemsString.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconItemHolder holder = null;
            // A recycled view without a holder tag is inflated afresh rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                holder = new IconItemHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.icon=(ImageView)convertView.findViewById(R.id.photo);
            } else {
                holder = (IconItemHolder) convertView.getTag();
            }
            holder.title.setText(itemsString[position]);
            holder.title.setTextColor(getResources().getColor(R.color.black_deep));
            // Icons are matched to titles purely by their position in the two resource arrays.
            holder.icon.setImageDrawable(itemIcon.getDrawable(position));
            return convertView;
        }
    }

    class IconItemHolder {
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of the title array: 0 starts PFConcertTradesActivity, 1
        // starts PFWeikeTradesActivity and 2 starts PFGoodsOrderActivity, so reordering that array
        // changes which screen a row opens; any other row does nothing.
        switch (position){
            case 0:
                startActivity(new Intent(PFConcertTradesActivity.newIntent(this)));
                break;
            case 1:
                startActivity(new Intent(PFWeikeTradesActivity.createIntent(this)));
                break;
            case 2:
                startActivity(new Intent(this,PFGoodsOrderActivity.class));
                break;
        }
    }
}
