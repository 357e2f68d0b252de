package com.yixia.camera.demo.ui.record;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.yixia.camera.VCamera;
import com.yixia.camera.demo.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Imports a video picked from the system chooser. The picker's result intent arrives here with
 * its data (the video's uri) and the recording's extras. The video is resolved to a file (copied
 * into the video cache when the provider gives no file path), measured, and opened in the
 * preview as a recording. A finished preview closes this screen with RESULT_OK; a failure or a
 * cancelled preview closes it without a result.
 */
public class ImportVideoActivity extends BaseActivity {

	private static final int REQ_PREVIEW_VIDEO = 235;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri uri = getIntent().getData();
		if (uri == null) {
			Toast.makeText(this, "视频信息有误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		showProgress("", "视频导入中...");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return resolveVideoFile(uri);
			}

			@Override
			protected void onPostExecute(String path) {
				if (isFinishing()) {
					return;
				}
				hideProgress();
				openPreview(path);
			}
		}.execute();
	}

	/** The file path of the video, or null when it can't be read. */
	private String resolveVideoFile(Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// No readable file behind the uri: the stream is copied into the video cache.
		File dir = new File(VCamera.getVideoCachePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, String.format("import%s.mp4", System.currentTimeMillis()));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Length of the video in ms, or 0 when it can't be read. */
	private int readDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openPreview(String path) {
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(this, "视频导入失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Intent data = getIntent();
		Intent intent = new Intent(this, MediaPreviewActivity.class);
		intent.putExtra("videoPath", path);
		intent.putExtra("duration", readDuration(path));
		intent.putExtra("topicId", data.getIntExtra("topicId", -1));
		intent.putExtra("topicName", data.getStringExtra("topicName"));
		intent.putExtra("mode", MediaPreviewActivity.Mode.RECORD);
		intent.putExtra("toUserId", data.getIntExtra("toUserId", 0));
		intent.putExtra("albumId", data.getIntExtra("albumId", 0));
		intent.putExtra("toUserName", data.getStringExtra("toUserName"));
		startActivityForResult(intent, REQ_PREVIEW_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PREVIEW_VIDEO) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}
}
