/*
 * Wraps one GET or POST call made through the shared RoboSpice SpiceManager and routes its result
 * to a RoboSpiceInterface callback. The GET constructor decodes a bit flag into a mix of cache
 * read, early cache read and network execution, while the POST constructor always goes to the
 * network. Network and cache listeners both pass a String[] result into handleSuccessMessage,
 * which parses the JSON envelope, applies account, badge and error-code side effects, then calls
 * the callback. The preCache and freshed flags let an early cached result give way to the later
 * network result, and fallBackToCacheWhenFail decides whether a failure becomes a cache read.
 */
package com.jalritec.robospice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.message.BadgeManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class RoboSpiceInstance {

	
	private final static String TAG = "RoboSpiceManager";
	/**
	 * Application callback; every delivery path checks it for null at the moment of delivery, so
	 * setting it to null silences results still in flight.
	 */
	private RoboSpiceInterface m_listener = null;
	
	private SpiceRequest m_request;
	private String m_url;
	private String m_tag;
	/**
	 * Cache key for GET requests: the URL with each "/" replaced by "|", so "a/b/c" becomes
	 * "a|b|c". The POST constructor leaves it null.
	 */
	private String keyString;
    private Context m_Context = null;
    /**
     * Cache lifetime in seconds; positive values are turned into milliseconds before use, while
     * zero or negative values are passed on unchanged.
     */
    private int m_cacheTimeout;
    
    
    public String getTag() {
    	return m_tag;
    }
    
    /**
     * Flag bits are tested in a fixed order and the first branch that executes a request returns,
     * so 0x01 wins over 0x80, which wins over 0x04 and 0x08. 0x40 only arms the fallback and 0x02
     * only adds an early cache read, so alone they start no network call. For example 0x46 sets
     * the fallback, reads the cache early (which clears the fallback again) and then runs a timed
     * request.
     */
    public RoboSpiceInstance(Context context, String url, int cacheFlag, String tag, int cacheTimeout, RoboSpiceInterface listener)
    {
    	if (context != null) {
			m_Context = context;
		}        
		this.m_url = url;
		this.m_tag = tag;
		this.keyString = url.replace("/", "|");
		this.m_cacheTimeout = cacheTimeout;
		this.isCache = isCache;
		// Created before any execute call so every branch below registers the same listener
		// instance.
		this.requestListener = new SampleRequestListener(this);
		
		if(listener != null)
		{
			m_listener = listener;			
		}
		
		RoboSpiceGetRequest request = new RoboSpiceGetRequest(url, tag, new UnsuccessfulHandler(tag));
		// RoboSpice-level retry policy: one retry, with no delay and no backoff.
		request.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
		m_request = request;
		
		// 0x40: fall back to the cache when the network request fails
		if((cacheFlag & 0x40) != 0)
		{
			fallBackToCacheWhenFail = true;
		}
		
		// 0x01: network request without cache expiry
		if((cacheFlag & 1) != 0)
		{
			RoboSpiceManager.spiceManager.execute(m_request, keyString, -1, requestListener);
			return;
		}
		// 0x80: read from the cache only
		if((cacheFlag & 0x80) != 0)
		{
			getDataFromCache(keyString);
			return;
		}
		
		// 0x02: deliver cached data first, if any
		if((cacheFlag & 2) != 0)
		{
			getPreDataFromCache(keyString);
		}
		
		// 0x04: request using the configured cache timeout
		if((cacheFlag & 4) != 0)
		{
			// Example: a cacheTimeout of 30 gives 30000 ms; 0 or a negative value keeps -1.
			int time = -1;
			if (m_cacheTimeout > 0) {
				time = m_cacheTimeout*1000;
			}
			RoboSpiceManager.spiceManager.execute(m_request, keyString, time, requestListener);
			return;
		}  
		
		// 0x08: network request without cache expiry
		if((cacheFlag & 8) != 0)
		{
			RoboSpiceManager.spiceManager.execute(m_request, keyString, -1, requestListener);
			return;
		}
    }
    
    /**
     * Maps the boolean to a flag: true gives 68 (0x40|0x04, fallback plus timed request), false
     * gives 72 (0x40|0x08, fallback plus request with -1 expiry), so both arm the cache fallback.
     */
    public RoboSpiceInstance(Context context, String url, boolean isCache, String tag, int cacheTimeout, RoboSpiceInterface listener)
    {
    	this(context, url, (isCache ? 68 : 72), tag, cacheTimeout, listener);
	}
	
    /**
     * POST path: no cache key or flag handling, it executes straight to the network and
     * fallBackToCacheWhenFail keeps its false default.
     */
    public RoboSpiceInstance(Context context, String url, String postData, String tag, RoboSpiceInterface listener)
	{
		if (context != null) {
			m_Context = context;
		}
		m_url = url;
		m_tag = tag;
		requestListener = new SampleRequestListener(this);
		
		if(listener != null)
		{
			m_listener = listener;			
		}
			
		RoboSpicePostRequest request = new RoboSpicePostRequest(url, postData, tag, new UnsuccessfulHandler(tag));
		request.setRetryPolicy(new DefaultRetryPolicy(1, 0, 0));
		m_request = request;
		
		MLOG("RoboSpice PostRequest");		
		RoboSpiceManager.spiceManager.execute(m_request, requestListener);
	}
    
	private static void MLOG(String msg) {
		Log.i(TAG, msg);
	}
    
	/**
	 * Reads the stored result under the given key; clears the fallback flag first so a failed
	 * cache read reports failure instead of reading the cache again.
	 */
	public void getDataFromCache(String url)
	{
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, url, m_cacheTimeout > 0 ? m_cacheTimeout * 1000L : m_cacheTimeout, new SampleCacheListener());	
	}
	
	/**
	 * Same cache read as getDataFromCache but through PreCacheLister, which delivers only while no
	 * network result has arrived. It also clears the fallback flag the constructor may have just
	 * set.
	 */
	public void getPreDataFromCache(String url)
	{
		fallBackToCacheWhenFail = false;
		RoboSpiceManager.spiceManager.getFromCache(String[].class, url, m_cacheTimeout > 0 ? m_cacheTimeout * 1000L : m_cacheTimeout, new PreCacheLister());	
	}
	
	
	/**
	 * 处理请求成功后的Api Response
	 * 
	 * @param jsonStr
	 * @param urlStr
	 */
	public void handleSuccessMessage(final RoboSpiceInstance req, final String jsonStr, final String urlStr) {
		try {
			final JSONObject globalInfo = new JSONObject(jsonStr);
			// errorCode and errorDetail are required: if either key is missing, getInt or
			// getString throws JSONException and the response takes the failure path below.
			final int errorCode = globalInfo.getInt("errorCode");
			String errorDetail = globalInfo.getString("errorDetail");

			// Coin and RMB values are saved only when the _property userId equals the logged-in
			// user id.
			if ((globalInfo.has("_property")) && !(globalInfo.isNull("_property"))) {
				if (globalInfo.optJSONObject("_property").has("coin") && !globalInfo.optJSONObject("_property").isNull("coin")) {
					if(globalInfo.optJSONObject("_property").optInt("userId") == AccountInfoManager.sharedManager().loginUserId())
					{
						int coin = globalInfo.optJSONObject("_property").optInt("coin");
						AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
					}
				}
				if (globalInfo.optJSONObject("_property").has("rmb") && !globalInfo.optJSONObject("_property").isNull("rmb")) {
					if(globalInfo.optJSONObject("_property").optInt("userId") == AccountInfoManager.sharedManager().loginUserId())
					{
						double rmb = globalInfo.optJSONObject("_property").optDouble("rmb");
						AccountInfoManager.sharedManager().saveUserPropertyRMB((float)rmb);
					}
				}
			}
			
			// Badges are updated from the whole response text; the broadcast goes out only when a
			// Context was supplied.
			if ((globalInfo.has("_badge")) && !(globalInfo.isNull("_badge"))) {
				BadgeManager.getInstance().updateBadges(jsonStr);
				
				Intent intent = new Intent("NOTIFICATION_REDDOT");
	        	if (m_Context != null) {
	        		((Context) m_Context).sendBroadcast(intent);
				}
			}	

			// Code 5 with a non-empty detail shows a dialog, except for URLs containing
			// /register/sina. An alert object overrides the detail and the default title and
			// button labels, and with a link the confirm button opens it.
			if ((errorCode == 5) && (errorDetail.length() > 0)) {
				if (!urlStr.contains("/register/sina")) {
					Context con = null;
					if (m_Context != null) {
						con = (Context) m_Context;
					}
					
					if ((globalInfo.has("alert")) && !(globalInfo.isNull("alert"))) {
						String link = null;
						if ((globalInfo.optJSONObject("alert").has("link")) && !(globalInfo.optJSONObject("alert").isNull("link"))) {
							link = globalInfo.optJSONObject("alert").optString("link");
						}
						if ((globalInfo.optJSONObject("alert").has("detail")) && !(globalInfo.optJSONObject("alert").isNull("detail"))) {
							errorDetail = globalInfo.optJSONObject("alert").optString("detail");
						}
						String title = "提示";
						if ((globalInfo.optJSONObject("alert").has("title")) && !(globalInfo.optJSONObject("alert").isNull("title"))) {
							title = globalInfo.optJSONObject("alert").optString("title");
						}
						String done = "确定";
						if ((globalInfo.optJSONObject("alert").has("done")) && !(globalInfo.optJSONObject("alert").isNull("done"))) {
							done = globalInfo.optJSONObject("alert").optString("done");
						}
						String cancel = "取消";
						if ((globalInfo.optJSONObject("alert").has("cancel")) && !(globalInfo.optJSONObject("alert").isNull("cancel"))) {
							cancel = globalInfo.optJSONObject("alert").optString("cancel");
						}
						
						if (con != null) {
							if (link != null) {
								final String linkStr = link;
								final Context c = con;
								BaseActivity.showDoubleButtonDialog(con, title, errorDetail, done, cancel, new CustomDialogInterface() {
									@Override
					                public void onClick(View v) {
										HtmlViewHelper.openLink(linkStr, c, true);
					                }
					            });
							} else {
								BaseActivity.showSingleButtonDialog(con, title, errorDetail, done, null);
							}
						}
					} else {
						// Without an alert object: a single-button dialog when there is a Context,
						// otherwise a Toast on MainActivity.activeInstance.
						if (con != null) {
							BaseActivity.showSingleButtonDialog(con, "错误", errorDetail, null);
						} else {
							Toast.makeText(MainActivity.activeInstance, errorDetail, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (errorCode == 120) {
				final String errorDetailStr = errorDetail;
				// Code 120 shows its detail as a Toast posted to the UI thread of
				// MainActivity.activeInstance.
				MainActivity.activeInstance.runOnUiThread(new Runnable () {
        			public void run () {
        				Toast.makeText(MainActivity.activeInstance, errorDetailStr, Toast.LENGTH_LONG).show();
        			}
        		});
			} else if (errorCode == 12) {
				// 处理需要登录的错误码
				AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			}
			
			// The callback runs for every parsed response whatever errorCode holds; with a Context
			// it is posted to that Activity's UI thread, so the Context must be an Activity or the
			// cast throws.
			if (m_Context != null) {
				((Activity) m_Context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(!(m_listener == null))
						{
							m_listener.onRequestSuccess(req, jsonStr, urlStr);
						}
					}			
				});		
			} else {
				if(!(m_listener == null))
				{
					m_listener.onRequestSuccess(req, jsonStr, urlStr);
				}
			}
			
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			// Unreadable cached data ahead of the network stays silent, as pre-cache failures do.
			if (!req.isPreCache()) {
				handleFailMessage(req, urlStr);
			}
		}
	}
	
	/**
	 * Reached only from handleSuccessMessage when the body fails to parse; threads the callback
	 * the same way as the success path.
	 */
	public void handleFailMessage(final RoboSpiceInstance req, final String urlStr) {
		if (m_Context != null) {
			((Activity) m_Context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!(m_listener == null))
					{
						m_listener.onRequestFailed(req, urlStr);
					}
				}			
			});
		} else {
			if(!(m_listener == null))
			{
				m_listener.onRequestFailed(req, urlStr);
			}
		}
	}

	/**
	 * Cancels the request built by the constructor; the callbacks stay attached, setNullListener
	 * detaches them.
	 */
	public void cancel() {
		if (m_request != null) {
			m_request.cancel();
		}
	}
	
	
	/**
	 * Receives results of getDataFromCache; a null response is reported to the callback as a
	 * failure.
	 */
	private class SampleCacheListener implements RequestListener<String[]> {
		
		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			Log.i(TAG, "Request Failed");
			// getDataFromCache clears this flag before creating this listener, so this branch runs
			// only if the flag was set again since.
			if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);		
			} else {			
				if(m_listener != null)
				{
					m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
				}
			}			
		}

		@Override
		public void onRequestSuccess(String[] response) {
			if(response == null)
			{
				if(m_listener != null)
				{
					m_listener.onRequestFailed(RoboSpiceInstance.this, m_url);
				}
			}
			else
			{
				for(int i = 0; i < response.length; i++)
				{
					Log.i(TAG, "Request Success -> " + response[i]);
				}
				
				// freshed blocks any later PreCacheLister delivery, and preCache false lets JSON
				// errors reach the callback.
				setPreCache(false);
				setFreshed(true);
				
				// Element 0 is the JSON body and element 1 the URL, matching the array the request
				// classes return.
				handleSuccessMessage(RoboSpiceInstance.this, response[0], response[1]);
			}
		}
		
	}
	
	
	/**
	 * Set by flag 0x40; when true, a failed network request turns into a cache read.
	 */
	private boolean fallBackToCacheWhenFail = false;
	private boolean isCache = false;
	
	private class UnsuccessfulHandler implements HttpUnsuccessfulResponseHandler
	{
		
		public UnsuccessfulHandler(String tag) {
			
		}
		
		@Override
		public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
		      Log.i(TAG, "handleResponse");
		      Log.i(TAG, request.getUrl().toString());
		    return false;
		}
	}
	
	/**
	 * preCache is true while the last delivered result came from the early cache read; once
	 * freshed is true, PreCacheLister delivers nothing more.
	 */
	private boolean preCache = false;
	private boolean freshed = false;
	
	private class PreCacheLister implements RequestListener<String[]> {

		/**
		 * Failures of the early cache read are ignored; the network request still reports its own
		 * outcome.
		 */
		@Override
		public void onRequestFailure(SpiceException exception) {

		}
		
		@Override
		public void onRequestSuccess(String[] response) {
			if(response != null)
			{
				for(int i = 0; i < response.length; i++)
				{
					Log.i(TAG, "Request Success -> " + response[i]);
				}
				
				// Set before handleSuccessMessage so a JSON error on this cached data is not
				// reported as a failure.
				setPreCache(true);
				
				if(!isFreshed())
				{
					handleSuccessMessage(RoboSpiceInstance.this, response[0], response[1]);
				}
			}
		}
		
	}
	
	public boolean isPreCache() {
		return preCache;
	}
	
	public void setPreCache(boolean preCache) {
		this.preCache = preCache;
	}
	
	public boolean isFreshed() {
		return freshed;
	}
	
	public void setFreshed(boolean freshed) {
		this.freshed = freshed;
	}
	
	/**
	 * Passed to SpiceManager when a request executes; replacing or nulling this field later does
	 * not change the object already handed over.
	 */
	private SampleRequestListener requestListener = null;
	/**
	 * Detaches the app callback: every delivery path checks m_listener, so later results are
	 * dropped.
	 */
	public void setNullListener()
	{
		requestListener = null;
		m_listener = null;
	}
	
	public void setRoboSpiceInterface(RoboSpiceInterface listener)
	{
		m_listener = listener;
	}
	
	public void setRequestListener(SampleRequestListener listener)
	{
		requestListener = listener;
	}
	
    /**
     * Listener for network executions of both GET and POST; mRequest is always the enclosing
     * instance.
     */
    private class SampleRequestListener implements RequestListener<String[]> {
    	
    	private RoboSpiceInstance mRequest = null;
    	
    	public SampleRequestListener(RoboSpiceInstance instance)
    	{
    		mRequest = instance;
    	}

		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			Log.i(TAG, "Request Failed");
			Log.i(TAG, "Exception Printed");
			
			// A cause whose text contains "304 Not Modified" reads the cache even when the
			// fallback flag is off; other failures read it only with the flag set, else go to the
			// callback.
			if (exception != null && exception.getCause() != null) {
				Log.i(TAG, "Exception -> " + exception.getCause().toString());
				if ((exception.getCause().toString()).contains("304 Not Modified")) {
					getDataFromCache(keyString);
				} else if (fallBackToCacheWhenFail) {
					getDataFromCache(keyString);
				} else {
					if(m_listener != null)
					{
						m_listener.onRequestFailed(mRequest, m_url);
					}
				}
			} else if (fallBackToCacheWhenFail) {
				getDataFromCache(keyString);			
			} else {
				if(m_listener != null)
				{
					m_listener.onRequestFailed(mRequest, m_url);
				}
			}			
		}

		@Override
		public void onRequestSuccess(String[] response) {
			// Logs elements 0 to 2, so the result array must hold at least three entries.
			Log.i(TAG, "Request Success -> " + response[0]);
			Log.i(TAG, "Request Success -> " + response[1]);
			Log.i(TAG, "Request Success -> " + response[2]);
			Log.i(TAG, "Request Success -> " + m_tag);
			
			// Network data supersedes any early cached delivery, so any PreCacheLister result
			// arriving after this is dropped.
			setPreCache(false);
			setFreshed(true);
			
			handleSuccessMessage(mRequest, response[0], response[1]);
		}
		
	}
}
