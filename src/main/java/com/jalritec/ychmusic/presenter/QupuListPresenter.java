/*
 * Lists locally stored qupu entries from a content provider and tracks their downloads.
 * loadLocalQupus queries rows ordered by DATECREATED descending on a background thread, builds
 * QupuLocal items plus an id lookup, and swaps both in on the main thread before showing the list.
 * Download, open and delete take a position into the last loaded list, and delete reloads it.
 * PFQupuDownloadUtil reports back through the listener methods, which find the item by id, change
 * its state and redraw the whole list.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.FragmentDialogView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;
import com.jalritec.ychmusic.activity3.soupu.QupuListView;

import java.util.ArrayList;
import java.util.HashMap;

public class QupuListPresenter extends BasePresenter implements
        PFQupuDownloadUtil.QupuDownloadListener {

    /**
     * The base view, kept cast to QupuListView; assigned only through setView.
     */
    private QupuListView qupuListView;
    /**
     * Null until the first load finishes; a reload replaces the list object.
     */
    private ArrayList<QupuLocal> items;
    /**
     * Maps _id to the same QupuLocal objects held in items, so a state change made through it
     * shows up in the list.
     */
    private HashMap<Integer, QupuLocal> itemsById;

    @Override
    public void setView(FragmentDialogView view) {
        super.setView(view);
        qupuListView = (QupuListView) view;
    }

    public void loadLocalQupus(final Context context) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            // Built off the main thread and handed to the presenter's fields only in
            // onPostExecute, so the shown list is never half-filled.
            private ArrayList<QupuLocal> loadedItems;
            private HashMap<Integer, QupuLocal> loadedItemsById;

            @Override
            protected Void doInBackground(Void... params) {
                loadedItems = new ArrayList<QupuLocal>();
                loadedItemsById = new HashMap<Integer, QupuLocal>();
                String[] mQupuProjection = new String[] { "_id",
                        "name",
                        "composition",
                        "lyrics",
                        "singer",
                        "origin",
                        "pu_files",
                        "is_downloaded",
                        "shareUrl" };
                // The column indexes read below follow this projection order, from 0 for _id to 8
                // for shareUrl.
                Cursor qupuCursor = context.getContentResolver().query(
                        PFQupu.Qupu.CONTENT_URI, mQupuProjection,
                        null, null,
                        "DATECREATED DESC");
                if (qupuCursor != null) {
                    while (qupuCursor.moveToNext()) {
                        QupuLocal item = new QupuLocal();
                        item.setId(qupuCursor.getInt(0));
                        item.setName(qupuCursor.getString(1));
                        item.setComposition(qupuCursor.getString(2));
                        item.setLyrics(qupuCursor.getString(3));
                        item.setSinger(qupuCursor.getString(4));
                        item.setOrigin(qupuCursor.getString(5));
                        // pu_files is stored as one ";"-separated string, so "x;y" becomes two
                        // file names.
                        item.setPu_files(qupuCursor.getString(6).split(";"));
                        item.setDownloadState(qupuCursor.getInt(7));
                        item.setShareUrl(qupuCursor.getString(8));
                        // The stored state is overridden only for entries not yet downloaded that
                        // PFQupuDownloadUtil reports as in progress, so a running download still
                        // shows as downloading after a reload.
                        if (item.getDownloadState() != QupuLocal.DOWNLOADSTATE_DOWNLOADED) {
                            if (PFQupuDownloadUtil.isDownloading(item.getId())) {
                                item.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
                            }
                        }
                        loadedItemsById.put(item.getId(), item);
                        loadedItems.add(item);
                    }
                    qupuCursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                items = loadedItems;
                itemsById = loadedItemsById;
                qupuListView.showList(items);
            }
        };

        asyncTask.execute();
    }

    public void downloadQupu(Context context, int position) {
        // position indexes the list as last shown; this presenter is passed as the listener, so
        // progress comes back to the callbacks below.
        QupuLocal item = items.get(position);
        PFQupuDownloadUtil.startDownload(context, item.getId(),
                item.getPu_files(), this);
        qupuListView.showCustomToast(context.getString(R.string.qupu_download_started));
    }

    public void openQupu(Context context, int position) {
        context.startActivity(QupuActivity.createIntentWithBean(context,
                items.get(position)));
    }

    public void deleteQupu(Context context, int position) {
        // A running download is cancelled before the row is deleted, and the list is then queried
        // again rather than edited.
        if (PFQupuDownloadUtil.isDownloading(items.get(position).getId())) {
            PFQupuDownloadUtil.cancelDownload(items.get(position).getId());
        }
        // The selection is built from the integer id, so id 7 gives "_id=7".
        context.getContentResolver().delete(PFQupu.Qupu.CONTENT_URI,
                "_id=" + items.get(position).getId(), null);
        loadLocalQupus(context);
    }

    @Override
    public void onDownloadSuccess(int qupuId) {
        // Finds the item by id in the map from the last load; the change alters the shared object,
        // and the whole list is redrawn.
        QupuLocal item = itemsById.get(qupuId);
        item.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADED);
        qupuListView.showList(items);
        qupuListView.showCustomToast("曲谱" + item.getName() + "已完成下载");
    }

    @Override
    public void onDownloadFailed(int qupuId) {
        QupuLocal item = itemsById.get(qupuId);
        item.setDownloadState(QupuLocal.DOWNLOADSTATE_FAILED);
        qupuListView.showList(items);
        qupuListView.showCustomToast("曲谱" + item.getName() + "下载失败");
    }

    @Override
    public void onDownloadProgress(int qupuId, float progress) {
        QupuLocal item = itemsById.get(qupuId);
        item.setDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
        // Progress arrives as a fraction and is stored as a percentage: 0.42 becomes 42.
        item.setProgress(progress * 100f);
        qupuListView.showList(items);
    }
}
