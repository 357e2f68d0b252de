/*
 * Base for presenters: it holds the bound view and keeps lists of AsyncTasks and RoboSpice
 * requests that subclasses register, and cancelAll cancels them together. saveImage copies a
 * cached image to the save directory, then asks the media scanner, through scanDir and scanFile,
 * to index the directory and the new file.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.util.BitmapUtils;
import com.jalritec.ychmusic.FragmentDialogView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter<T extends FragmentDialogView> {
	protected List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	protected List<RoboSpiceInstance> requests = new ArrayList<RoboSpiceInstance>();
	protected T view;

	public void setView(T view) {
		this.view = view;
	}

	/**
	 * 保存封面到SD卡
	 * 
	 * @param context
	 * @param url
	 */
	public void saveImage(Context context,
			String url) {
		
		// The source comes from the image loader's disc cache, keyed by url. The target name is
		// stamped with the current time in milliseconds, so repeated saves get distinct files.
		File sourceImgFile = ImageLoader.getInstance().getDiscCache().get(url);
		String fileToSaveName = "IMG_YYPaPa_" + System.currentTimeMillis() + ".jpg";
		
		File fileToOutput = new File(BitmapUtils.getSaveDir(context),fileToSaveName);
		// Short-circuit: when the target already exists, the copy is skipped and the success path
		// still runs.
		if(fileToOutput.exists() || BitmapUtils.copyFile(sourceImgFile, fileToOutput))
		{
			view.showCustomToast("照片已保存到 " + fileToOutput.getAbsolutePath());
			scanDir(context,BitmapUtils.getSaveDir(context).getAbsolutePath());
			scanFile(context,fileToOutput.getAbsolutePath());
		}
	}
	
	/**
	 * 通知图库更新
	 * 
	 * @param cxt
	 * @param filePath
	 */
	public void scanFile(Context cxt, String filePath) {
        String action = null;
        action = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE;            
        Intent intent = new Intent(action);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);           
        cxt.sendBroadcast(intent);
    }
	
	/**
	 * 通知图库更新
	 * 
	 * @param cxt
	 * @param filePath
	 */
	public void scanDir(Context cxt, String filePath) {
		String action = null;
		action = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";        	
		Intent intent = new Intent(action);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);           
        cxt.sendBroadcast(intent);
    }
	
	protected void cancelTasks() {
		for (AsyncTask task : asyncTasks) {
			if(task != null && !task.isCancelled()){
				// cancel(true) lets a running task be interrupted. Null and already-cancelled
				// entries are skipped, and the list is emptied afterwards.
				task.cancel(true);
			}
		}
		asyncTasks.clear();
	}
	
	public void addRequest(RoboSpiceInstance request) {
		requests.add(request);
	}
	
	protected void cancelRequests() {
		for (RoboSpiceInstance request : requests) {
			if(request != null) {
				// The listener is cleared before cancelling, so this presenter is detached from
				// the request before it is stopped.
				request.setNullListener();
				request.cancel();
			}
		}
		requests.clear();
	}

	public void cancelAll() {
		cancelTasks();
		cancelRequests();
	}
}
