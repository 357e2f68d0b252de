/*
 * Lists application options whose labels and icons come from parallel resource arrays, and opens
 * the matching target when a row is tapped. Position 0 opens the teacher-modify screen after login
 * and phone checks; positions 1 and 2 open web pages. The adapter holds a TypedArray of icons,
 * which onDestroy recycles.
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
import com.jalritec.ychmusic.activity.PFTeacherModifyActivity;
import com.zennerel.appconfig.AppSettings;

import org.kobjects.htmlview.HtmlViewHelper;

public class PFOfficialApplyActivity extends BaseActivity implements AdapterView.OnItemClickListener,PFHeader.PFHeaderListener {
    private ListView listView;
    private OfficialAdapter adapter;
    private PFHeader header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfofficial_apply);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // A TypedArray from obtainTypedArray must be recycled; it is done before super.onDestroy,
        // and the null check covers an activity whose adapter was never created.
        if (adapter != null) {
            adapter.itemIcon.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("官方申请", "");
        header.setListener(this);
        listView = (ListView) findViewById(R.id.chatlist_listview);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        intent = null;
        // Position 0 requires both login and a bound phone; if either check fails, nothing is
        // opened. Positions 1 and 2 pass a path appended to AppSettings.baseUrl to
        // HtmlViewHelper.openLink and leave intent null.
        switch (position) {
            case 0:
                if(!checkLogin("请先登录", this)) {
                    return;
                }
                if(!checkPhone("老师认证需要您先绑定手机")){
                    return;
                }
                intent = new Intent(this, PFTeacherModifyActivity.class);
                break;
            case 1:
                HtmlViewHelper.openLink(String.format("%s%s", AppSettings.baseUrl,"/concert/apply.html"), this, false);
                break;
            case 2:
                HtmlViewHelper.openLink(String.format("%s%s", AppSettings.baseUrl,"/weike/apply"), this, false);
                break;
        }
        // Only case 0 sets an intent, and only after both checks pass; positions beyond 2 do
        // nothing.
        if(intent != null)
            startActivity(intent);
    }

    class OfficialAdapter extends BaseAdapter {
        String [] itemsString;
        TypedArray itemIcon;
        LayoutInflater mInflater;

        public OfficialAdapter( ) {
            itemsString = getResources().getStringArray(R.array.apply_item_string);
            // Icons are matched to labels by index; getCount uses the label count, so the icon
            // array needs at least as many entries as the label array.
            itemIcon = getResources().obtainTypedArray(R.array.apply_item_icon);
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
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
            IconItemHolder holder;
            // The child views are looked up only when a row is first inflated and are then reused
            // through the holder; subTitle is kept but never set.
            if (convertView != null && convertView.getTag() != null) {
                holder = (IconItemHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                holder = new IconItemHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.photo);

            }

            holder.title.setText(itemsString[position]);
            holder.title.setTextColor(getResources().getColor(R.color.black_deep));
            // getDrawable reads the TypedArray, so binding rows relies on onDestroy not having
            // recycled it yet.
            holder.icon.setImageDrawable(itemIcon.getDrawable(position));

            return convertView;
        }
    }

    class IconItemHolder {
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

}
