package com.jalritec.robospice;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.GoogleHttpClientSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The RoboSpice service every request runs on: google-http-client for the network, and a file
 * cache for the request results (String[] {body, url, status code, tag}) stored as JSON under the
 * request's cache key.
 */
public class MultiJacksonGoogleHttpClientSpiceService extends GoogleHttpClientSpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new StringArrayPersister(application));
		return cacheManager;
	}

	/**
	 * Keeps one String[] per cache key in a file of the app's cache folder.
	 */
	static class StringArrayPersister extends InFileObjectPersister<String[]> {
		private final Gson gson = new Gson();

		StringArrayPersister(Application application) throws CacheCreationException {
			super(application, String[].class);
		}

		@Override
		protected String[] readCacheDataFromFile(File file) throws CacheLoadingException {
			Reader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				return gson.fromJson(reader, String[].class);
			} catch (Exception e) {
				throw new CacheLoadingException(e);
			} finally {
				close(reader);
			}
		}

		@Override
		public String[] saveDataToCacheAndReturnData(String[] data, Object cacheKey) throws CacheSavingException {
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(getCacheFile(cacheKey)), "UTF-8");
				gson.toJson(data, writer);
				writer.close();
				return data;
			} catch (IOException e) {
				throw new CacheSavingException(e);
			} finally {
				close(writer);
			}
		}

		private static void close(java.io.Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
