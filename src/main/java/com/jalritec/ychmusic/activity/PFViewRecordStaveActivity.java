/*
 * Shows a music stave in a Tencent X5 WebView by opening the bundled octave.html page from the
 * app's private files directory, with the stave file name as a query parameter. The page and its
 * script and image assets are first copied into that same directory so they sit beside the stave
 * file. A local stave, given by the filePath extra, is loaded directly. When the isNet extra is
 * true, DownloadTask first fetches the file on MusicApplication.downloadExecutor into private
 * storage under the name FileDownloader.getFileName derives, then loads that name.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PFViewRecordStaveActivity extends BaseActivity {

    private WebView webView;
    private boolean isNet;
    private String filePath;    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_record_stave);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        isNet = intent.getBooleanExtra("isNet", false);
        
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.wv_stave);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        
        // Runs before any load, so octave.html and its scripts are in place by the time loadStave
        // opens the URL.
        copyAssets();
        if (isNet) {
        	DownloadTask task = new DownloadTask();
			putAsyncTask(task.executeOnExecutor(MusicApplication.downloadExecutor, new String[] {filePath}));
        } else {
        	loadStave(filePath);
        }
    }
    
    @Override
    protected void initEvents() {
    	
    }
    
    /**
     * 下载文件的task
     *
     */
    public class DownloadTask extends AsyncTask<String, Float, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			return downFiletoDecive(context, params[0], FileDownloader.getFileName(params[0]));
		}
		
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				loadStave(FileDownloader.getFileName(filePath));
			}else{
				showAlertDialog("提示", "文件下载失败");
			}
		}
		
		/**
		 * Streams a GET response into private storage in 1 KB chunks. Identity encoding keeps
		 * getContentLength equal to the bytes actually read. If the connection fails, there is no
		 * stream: the connection is disconnected and false is returned. Read or write errors
		 * return false after the finally block closes the streams.
		 */
		private boolean downFiletoDecive(Context context, String url, String fileName){
		     if (url == null || "".equals(url) || fileName == null || "".equals(fileName)){
		    	 return true;
		     }
		     InputStream is = null;
		     FileOutputStream fos = null;
		     int total = 0;
		     int readed = 0;
		     HttpURLConnection conn = null;
		     try {
		       URL mUrl = new URL(url);
		       conn = (HttpURLConnection)mUrl.openConnection();
		       conn.setRequestProperty("Accept-Encoding", "identity");
		       conn.setRequestMethod("GET");
		       conn.setReadTimeout(8000);
		       is = conn.getInputStream();
		       total =  conn.getContentLength();
		     } catch (Exception e) {
		       e.printStackTrace();
		     }
		     if (is == null){
		    	 if (conn != null){
		    		 conn.disconnect();
		    	 }
		    	 return false;
		     }
		     try {
		       fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		       byte[] buf = new byte[1024];
		       int ch = -1;
		       while((ch = is.read(buf)) != -1) {
		         fos.write(buf, 0, ch);
		         readed += ch;
		         // Progress is published only when the length is known, e.g. 512 of 2048 bytes
		         // gives 0.25; a length of -1 skips it.
		         if (total > 0){
		        	 publishProgress(readed*1.0f/total);
		         }
		       }
		     }catch (FileNotFoundException e){
		       e.printStackTrace();
		       return false;
		     }catch(IOException e){
		       e.printStackTrace();
		       return false;
		     }finally {
		       try {
		         is.close();
		       } catch (IOException e){
		         e.printStackTrace();
		       }
		       conn.disconnect();
		       try {
		         fos.flush();
		         fos.close();
		       } catch (IOException e){
		         e.printStackTrace();
		       }
		       fos = null;
		     }
		     return true;
		   }
    }
    
    private void copyAssets() {
        copyAssetToFile("octave.html");
        copyAssetToFile("octave_web.html");
        copyAssetToFile("bg_webview_ipad.png");
        copyAssetToFile("jquery.js");
        copyAssetToFile("vexflow-min.js");
    }
    
    /**
     * Copies the asset of the given name into private storage under the same name, 1 KB at a time.
     * Errors are only logged, so a failed copy does not stop the page from being loaded.
     */
    private void copyAssetToFile(String assetDir) {
        File octave = new File(assetDir);
        if (!octave.exists()) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = getAssets().open(assetDir);
                out = openFileOutput(assetDir, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                int bytesWritten = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    bytesWritten += bytesRead;
                    out.write(buffer, 0, bytesRead);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }
    
    private void loadStave(String fileName) {
        // The stave name is URL-encoded with "/" kept, so subpaths survive: "a b/c.xml" becomes
        // "a%20b/c.xml" after ?filename=.
        String url = String.format("file://%s/octave.html?filename=%s", getFilesDir(), Uri.encode(fileName, "/"));
        webView.loadUrl(url);
    }
}
