/*
 * Collects the content URI and column names for a Work table so callers can query it through
 * Android's content resolver without repeating string literals; extending BaseColumns adds the
 * standard _ID and _COUNT column names.
 */
package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFWork {
	static public final class Work implements BaseColumns{
		/**
		 * Authority dao.work, path Work.
		 */
		static public final Uri CONTENT_URI = Uri
				.parse("content://dao.work/Work");
		static public final String NAME = "NAME";
		static public final String DATECREATED = "DATECREATED";
		static public final String COVER_PATH = "COVER_PATH";
		static public final String WAV_PATH = "WAV_PATH";
		static public final String CONTENT_TYPE = "CONTENT_TYPE";
		static public final String XML_PATH = "XML_PATH";
		static public final String USER_ID = "USER_ID";
		static public final String PRICE = "PRICE";
		static public final String INSTRUMENT = "INSTRUMENT";
		static public final String DURATION = "DURATION";
		static public final String STAVETYPE = "STAVETYPE";
		static public final String PICTURE_ARRAY = "PICTURE_ARRAY";
	}
}
