/*
 * Presents one sheet-music item: shows its pages, title, share button and download state on a
 * QupuView, and stores it locally through a content provider. refresh draws pages from the
 * in-memory downloadState, then FreshDownloadStateTask reads the provider row off the main thread
 * to show the stored state. download runs DownloadTask, which inserts the row if missing and
 * starts PFQupuDownloadUtil with this presenter as listener. The listener callbacks update the
 * view only for this item's id. setQupu must come before refresh, initShare and download, and
 * setView before refresh and any download.
 */
package com.jalritec.ychmusic.presenter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuBean;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.FragmentDialogView;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.soupu.QupuView;

import java.util.Date;

/**
 * Only qupu, pathInfo and downloadState are parcelled. share and qupuView are not, so setView must be
 * called on a restored instance before refresh or any download callback.
 */
public class QupuPresenter extends BasePresenter implements Parcelable, PFQupuDownloadUtil.QupuDownloadListener {

    /**
     * Created lazily by initShare and reused for later shares.
     */
    private PFShare share;
    private QupuView qupuView;
    private QupuBean qupu;

    private String pathInfo;
    /**
     * Nonzero means downloaded; set by setDownloaded and carried through the parcel.
     */
    private int downloadState;


    public void refresh(){
        // Pages use the in-memory state, while the view's download indicator is filled in later
        // from the provider by checkDownloadState.
        qupuView.showPages(qupu.getPu_files(), isDownloaded());
        qupuView.showTitle(qupu.getName());
        checkDownloadState();
        refreshShareState();
    }
    private void checkDownloadState() {
        new FreshDownloadStateTask().execute();
    }

    private void refreshShareState() {
        qupuView.setShareVisible(!TextUtils.isEmpty(qupu.getShareUrl()));
    }
    public void initShare(BaseActivity activity){

        // The share helper is built once, with the first activity passed; later calls reuse it
        // even with a different activity.
        if (share == null) {
            share = new PFShare(activity);
        }
        // Nothing is shared when the item has no share URL, which matches the share button that
        // refreshShareState hides.
        if (!TextUtils.isEmpty(qupu.getShareUrl())) {
            share.share(qupu.getShareUrl());
        }

    }

    public void setDownloaded(boolean downloaded) {
        if (downloaded) {
            // true stores 1 and false stores 0, then the whole view is redrawn.
            this.downloadState = 1;
        } else {
            this.downloadState = 0;
        }
        refresh();

    }

    public void download(Context mContext) {
        new DownloadTask().execute();
    }

    /**
     * Any nonzero value counts, including values other than 1 read back from a parcel.
     */
    public boolean isDownloaded() {
        return this.downloadState != 0;
    }

    @Override
    public void setView(FragmentDialogView view){
        super.setView(view);
        // The view must be a QupuView; any other FragmentDialogView throws ClassCastException
        // here.
        this.qupuView=(QupuView) view;

    }
    public void setQupu(QupuBean qupu){
        this.qupu=qupu;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: qupu, pathInfo, then downloadState.
        dest.writeParcelable(this.qupu, 0);
        dest.writeString(this.pathInfo);
        dest.writeInt(this.downloadState);
    }

    public QupuPresenter() {
    }

    protected QupuPresenter(Parcel in) {
        this.qupu = in.readParcelable(QupuBean.class.getClassLoader());
        this.pathInfo = in.readString();
        this.downloadState = in.readInt();
    }

    public static final Parcelable.Creator<QupuPresenter> CREATOR = new Parcelable.Creator<QupuPresenter>() {
        public QupuPresenter createFromParcel(Parcel source) {
            return new QupuPresenter(source);
        }

        public QupuPresenter[] newArray(int size) {
            return new QupuPresenter[size];
        }
    };

    @Override
    public void onDownloadSuccess(int songId) {
        // Callbacks are filtered by id, so events for other items leave this view untouched.
        if (songId == this.qupu.getId()) {
            Log.i("QupuPresenter", "success");

            qupuView.showCustomToast("曲谱" + this.qupu.getName() + "已完成下载");
            qupuView.showDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADED);
        }
    }


    @Override
    public void onDownloadFailed(int songId) {
        if (songId == this.qupu.getId()) {
            Log.i("QupuPresenter", "failed");
            qupuView.showCustomToast("曲谱下载失败，请稍后重试");

            qupuView.showDownloadState(QupuLocal.DOWNLOADSTATE_FAILED);
        }

    }

    @Override
    public void onDownloadProgress(int songId, float progress) {
        if (songId == this.qupu.getId()) {
            Log.i("QupuPresenter", "progress: " + progress);

            qupuView.showDownloadState(QupuLocal.DOWNLOADSTATE_DOWNLOADING);
        }

    }

    private class FreshDownloadStateTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // With no matching row the result stays 0.
            int downloadState = 0;

            String[] projection = new String[]{"_id",
                                                      "is_downloaded"};
            String selection = "_id=" + qupu.getId();
            Cursor cursor =
                    MusicApplication.getInstance().getContentResolver().query(PFQupu.Qupu.CONTENT_URI, projection, selection, null, "_id");
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);//于服务器数据库里的song数据id是一致的
                downloadState = cursor.getInt(1);
                cursor.close();
                // A download in progress overrides the stored flag, so a row saved with
                // is_downloaded 0 still shows as downloading.
                if (PFQupuDownloadUtil.isDownloading(id)) {
                    downloadState = QupuLocal.DOWNLOADSTATE_DOWNLOADING;
                }
            } else if (cursor != null) {
                cursor.close();
            }
            return downloadState;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The result goes only to the view; the downloadState field is not changed.
            qupuView.showDownloadState(integer);

        }
    }


    private class DownloadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int dbId = 0;
            int downloadState = 0;

            Context mContext = MusicApplication.getInstance().getApplicationContext();

            String[] projection = new String[]{"_id",
                                                      "is_downloaded"};
            String selection = "_id=" + qupu.getId();
            Cursor cursor = mContext.getContentResolver().query(PFQupu.Qupu.CONTENT_URI, projection, selection, null, "_id");
            // An existing row keeps its stored is_downloaded flag. If there is no row, one is
            // inserted with the item's metadata and is_downloaded 0.
            if (cursor != null && cursor.moveToNext()) {
                dbId = cursor.getInt(0);//于服务器数据库里的曲谱数据id是一致的
                downloadState = cursor.getInt(1);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }

                ContentValues values = new ContentValues();
                values.put("_id", qupu.getId());

                values.put("composition", qupu.getComposition());
                values.put("lyrics", qupu.getLyrics());
                values.put("name", qupu.getName());
                values.put("origin", qupu.getOrigin());
                values.put("origin_url", qupu.getOrigin_url());
                values.put("pu_file_type", qupu.getPu_file_type());
                values.put("DATECREATED", new Date().getTime());
                values.put("shareUrl", qupu.getShareUrl());
                StringBuffer buffer = new StringBuffer();
                // Page files are joined with ";", so {"a.png", "b.png"} becomes "a.png;b.png", and
                // a single file gets no separator.
                for (int i = 0; i < qupu.getPu_files().length; i++) {
                    buffer.append(qupu.getPu_files()[i]);
                    if (i < qupu.getPu_files().length - 1) {
                        buffer.append(";");
                    }
                }
                values.put("pu_files", buffer.toString());
                values.put("singer", qupu.getSinger());

                values.put("USER_ID", AccountInfoManager.sharedManager().loginUserId());
                values.put("is_downloaded", 0);
                Uri uri = mContext.getContentResolver().insert(PFQupu.Qupu.CONTENT_URI, values);
                // The new row's id is read from the URI that the insert returns.
                dbId = (int) ContentUris.parseId(uri);
            }
            // Only a row not yet downloaded yields its id; a row with is_downloaded 1 returns 0,
            // and no download starts.
            return downloadState == 0 ? dbId : 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // A result of 0 or less starts nothing and shows no toast.
            if (integer > 0) {

                Context mContext = MusicApplication.getInstance().getApplicationContext();

                // This presenter becomes the download listener, so its view must still be set when
                // progress, success or failure arrive.
                PFQupuDownloadUtil.startDownload(mContext, integer, qupu.getPu_files(), QupuPresenter.this);
                qupuView.showCustomToast(mContext.getString(R.string.qupu_download_started));
            }


        }
    }
}
