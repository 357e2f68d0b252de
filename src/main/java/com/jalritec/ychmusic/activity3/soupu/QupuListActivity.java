/*
 * Lists locally stored scores. A QupuListPresenter is created in onCreate and reloads the local
 * scores on every onResume; rows arrive through showList. Tapping a row or the adapter's open
 * callback opens a score, a long press asks for confirmation before deleting, and retry downloads
 * again; every action passes the row position to the presenter.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalritec.common.PFHeader;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QupuListAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.presenter.QupuListPresenter;

import java.util.List;

public class QupuListActivity extends BaseActivity implements PFHeader.PFHeaderListener, QupuListView, QupuListAdapter.QupuListAdapterListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qupu_list);
        // The presenter gets its view before initViews runs.
        listPresenter = new QupuListPresenter();
        listPresenter.setView(this);
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list each time the screen comes back to the foreground,
        // e.g. after closing an opened score.
        listPresenter.loadLocalQupus(getApplicationContext());
    }

    private QupuListPresenter listPresenter;
    private PFHeader header;
    private ListView listView;

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.setDefaultTitle("已下载", "");
        listView = (ListView) findViewById(R.id.lv_content);
    }

    private void deleteItem(int position) {
        listPresenter.deleteQupu(getApplicationContext(), position);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap does the same as the adapter's onItemOpen.
                listPresenter.openQupu(context, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The delete runs only from the dialog's confirm button. Returning true consumes
                // the long press, so no click follows it.
                showDoubleButtonDialog(context, "提示", "删除曲谱？", "确认", "取消", new CustomDialogInterface() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(position);
                    }
                });
                return true;
            }
        });
    }

    private QupuListAdapter adapter;

    @Override
    public void showList(List<QupuLocal> data) {
        // The adapter is created once; later loads only replace its data.
        if(adapter == null) {
            adapter = new QupuListAdapter(this, data);
            listView.setAdapter(adapter);
            adapter.setListener(this);
        } else {
            adapter.setData(data);
        }
        // Registers the list presenter with PFQupuDownloadUtil, as QupuActivity.showPages does
        // with its own presenter.
        PFQupuDownloadUtil.setDownloadListener(listPresenter);
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    /**
     * The right header button has no action on this screen.
     */
    @Override
    public void onRightClicked() {

    }

    @Override
    public void onItemRetry(int position) {
        listPresenter.downloadQupu(getApplicationContext(), position);
    }

    @Override
    public void onItemOpen(int position) {
        listPresenter.openQupu(this, position);
    }
}
