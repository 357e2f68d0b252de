/*
 * Runs background downloads of the file sets for tracks, records each outcome in the content
 * provider and reports progress to one shared listener. startDownload registers a DownloadTask
 * under its track id in taskIds and runs it on a two-thread pool, so at most two tracks download
 * at once. The task reports fractional progress, writes is_downloaded for the track row when done
 * and then removes itself from the map. cancelDownload finds the task by track id, cancels it and
 * drops it from the map.
 */
package com.jalritec.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.jalritec.dao.PFQupu;
import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.MusicApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PFQupuDownloadUtil {

	/**
	 * Two worker threads; further tasks wait in the pool's queue until a thread is free.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Running task to track id. A track id appears at most once because startDownload checks
	 * before inserting. The entry is removed in onPostExecute, or in cancelDownload.
	 */
	private static HashMap<DownloadTask, Integer> taskIds = new HashMap<DownloadTask, Integer>();
	/**
	 * One listener is shared by every task, and each startDownload or setDownloadListener call
	 * replaces it, so progress for all running tracks goes to whichever listener was set last.
	 */
	private static QupuDownloadListener listener = null;
	public static interface QupuDownloadListener {
		public void onDownloadSuccess(int trackId);

		public void onDownloadProgress(int trackId, float progress);

		public void onDownloadFailed(int trackId);
	}

	/**
	 * Scans the map's values, so the cost grows with the number of running tasks.
	 */
	public static boolean isDownloading(int trackId) {
		return taskIds.containsValue(trackId);
	}

	public static void cancelDownload(int trackId) {
		if (isDownloading(trackId)) {
			Map.Entry<DownloadTask, Integer> p;

			Iterator<Map.Entry<DownloadTask, Integer>> iter = taskIds.entrySet()
					.iterator();
			while (iter.hasNext()) {
				p = iter.next();
				// The Integer value is unboxed before the comparison, so ids compare by number and
				// not by reference.
				if (p.getValue() == trackId) {
					// cancel(true) may interrupt the worker thread. Removing the entry right after
					// means that onProgressUpdate, which checks the map, no longer reports this
					// task.
					p.getKey().cancel(true);
					iter.remove();
					return;
				}
			}

		}
	}

	public static void startDownload(Context context,
			int trackId, String[] urls, QupuDownloadListener listener) {
		// A second request for a track already in the map is ignored, and so is the listener
		// passed with it.
		if (!taskIds.containsValue(trackId)) {
			DownloadTask task = new DownloadTask(context);
			taskIds.put(task, trackId);
			PFQupuDownloadUtil.listener = listener;

			task.executeOnExecutor(executor, urls);
			if (PFQupuDownloadUtil.listener != null) {
				// Reports 0 at once, before the worker has started, so the caller sees the
				// download begin.
				PFQupuDownloadUtil.listener.onDownloadProgress(trackId, 0);
			}
		}
	}
	
	public static void setDownloadListener(QupuDownloadListener listener) {
		PFQupuDownloadUtil.listener = listener;
	}
	
	public static class DownloadTask extends AsyncTask<String, Float, Boolean> {
		private FileDownloader downLoadUtil;
		private int index;

		public DownloadTask(Context context) {
			this.downLoadUtil = new FileDownloader(context);
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);

			// The containsKey check drops updates from a task that was cancelled and removed from
			// the map.
			if (listener != null && taskIds.containsKey(this)) {
				listener.onDownloadProgress(taskIds.get(this), values[0]);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// index is a field that starts at 0. The urls are downloaded one after another, and
			// the first failure returns false, leaving later urls untouched.
			while (index < params.length) {
				if (!downLoadUtil.download(params[index],
						FileDownloader.getFilePath(params[index]))) {
					return false;
				}
				index++;
				// Progress is the fraction of urls done: with 3 urls it reports 0.333, 0.667, then
				// 1.0.
				publishProgress(index * 1.0f / params.length);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ContentValues values = new ContentValues();
			// The track row whose _id equals the track id gets 1 on success and 0 on failure.
			values.put("is_downloaded", result ? 1 : 0);
			MusicApplication.getInstance().getContentResolver()
					.update(PFQupu.Qupu.CONTENT_URI, values, "_id="+taskIds.get(this), null);
			if (listener != null) {
				if (result) {
					listener.onDownloadSuccess(taskIds.get(this));

				} else {
					listener.onDownloadFailed(taskIds.get(this));
				}
			}

			// Removal comes last because the update and the listener calls above read the track id
			// from the map.
			taskIds.remove(this);
		}
		
	}
	
}
