package com.jalritec.dao;

import android.net.Uri;
import android.provider.BaseColumns;

public class PFQupu {
	/**
	 * The table of downloaded scores; the row _id is the score's id on the server.
	 */
	static public final class Qupu implements BaseColumns{
		/**
		 * Rows are addressed under the authority "dao.qupu" with the path "Qupu".
		 */
		static public final Uri CONTENT_URI = Uri
				.parse("content://dao.qupu/Qupu");
	}
}
