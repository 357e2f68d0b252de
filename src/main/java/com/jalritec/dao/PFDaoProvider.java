/*
 * Stores works and scores in two SQLite tables of one database and serves them through content
 * URIs. A UriMatcher turns each URI into a table and tells whether the URI names a single row. For
 * row URIs, selection and selectionArgs add the row id to the caller's filter. Every write
 * notifies observers of the changed URI, and query cursors watch their URI, so cursors opened on
 * it learn of changes.
 */
package com.jalritec.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The content provider behind PFWork.Work.CONTENT_URI (authority "dao.work") and
 * PFQupu.Qupu.CONTENT_URI (authority "dao.qupu"): one SQLite table each, holding the works
 * recorded on this device and the scores downloaded to it. Selections and their arguments are
 * passed to SQLite as the callers give them.
 */
public class PFDaoProvider extends ContentProvider {

	private static final String DATABASE_NAME = "pfdao.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_WORK = "Work";
	private static final String TABLE_QUPU = "Qupu";

	/**
	 * Match codes: odd codes stand for a whole table, even codes for a single row whose id ends
	 * the path.
	 */
	private static final int WORKS = 1;
	private static final int WORK_ID = 2;
	private static final int QUPUS = 3;
	private static final int QUPU_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(PFWork.Work.CONTENT_URI.getAuthority(), TABLE_WORK, WORKS);
		// "#" matches only digits, so a row URI must end in a numeric id.
		MATCHER.addURI(PFWork.Work.CONTENT_URI.getAuthority(), TABLE_WORK + "/#", WORK_ID);
		MATCHER.addURI(PFQupu.Qupu.CONTENT_URI.getAuthority(), TABLE_QUPU, QUPUS);
		MATCHER.addURI(PFQupu.Qupu.CONTENT_URI.getAuthority(), TABLE_QUPU + "/#", QUPU_ID);
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_WORK + " ("
					+ PFWork.Work._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ PFWork.Work.NAME + " TEXT,"
					+ PFWork.Work.DATECREATED + " TEXT,"
					+ PFWork.Work.COVER_PATH + " TEXT,"
					+ PFWork.Work.WAV_PATH + " TEXT,"
					+ PFWork.Work.CONTENT_TYPE + " TEXT,"
					+ PFWork.Work.XML_PATH + " TEXT,"
					+ PFWork.Work.USER_ID + " INTEGER,"
					+ PFWork.Work.PRICE + " TEXT,"
					+ PFWork.Work.INSTRUMENT + " TEXT,"
					+ PFWork.Work.DURATION + " INTEGER,"
					+ PFWork.Work.STAVETYPE + " TEXT,"
					+ PFWork.Work.PICTURE_ARRAY + " TEXT)");
			// The row _id is the score's id on the server.
			db.execSQL("CREATE TABLE " + TABLE_QUPU + " ("
					+ PFQupu.Qupu._ID + " INTEGER PRIMARY KEY,"
					+ "name TEXT,"
					+ "composition TEXT,"
					+ "lyrics TEXT,"
					+ "singer TEXT,"
					+ "origin TEXT,"
					+ "origin_url TEXT,"
					+ "pu_file_type TEXT,"
					+ "pu_files TEXT,"
					+ "shareUrl TEXT,"
					+ "DATECREATED INTEGER,"
					+ "USER_ID INTEGER,"
					+ "is_downloaded INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is created or opened on the first read or
		// write.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		// Any other URI throws IllegalArgumentException, so every operation rejects it before
		// touching the database.
		switch (MATCHER.match(uri)) {
		case WORKS:
		case WORK_ID:
			return TABLE_WORK;
		case QUPUS:
		case QUPU_ID:
			return TABLE_QUPU;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * For a URI ending in a row id, adds "_id=?" with that id to the caller's selection.
	 */
	private static String selection(Uri uri, String selection) {
		int match = MATCHER.match(uri);
		if (match != WORK_ID && match != QUPU_ID) {
			return selection;
		}
		String byId = "_id=?";
		// The caller's filter is put in parentheses so an OR inside it cannot widen the id check:
		// Qupu/7 with "name=?" gives "(name=?) AND _id=?".
		return selection == null || selection.length() == 0 ? byId : "(" + selection + ") AND " + byId;
	}

	private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match != WORK_ID && match != QUPU_ID) {
			return selectionArgs;
		}
		// The id is added last, matching the "_id=?" placed last in the selection, so args {"x"}
		// become {"x","7"}.
		String id = uri.getLastPathSegment();
		if (selectionArgs == null) {
			return new String[] {id};
		}
		String[] args = new String[selectionArgs.length + 1];
		System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		args[selectionArgs.length] = id;
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// The cursor watches this URI and its descendants, so the notifyChange calls in insert,
		// update and delete reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		int match = MATCHER.match(uri);
		String kind = (match == WORK_ID || match == QUPU_ID) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
		return kind + uri.getAuthority() + "." + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// With CONFLICT_REPLACE, an insert with an existing _id replaces that row, so storing a
		// score again under its server id overwrites it.
		long rowId = helper.getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// SQLite returns -1 on failure; the caller then gets null and no change is notified.
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(
				TABLE_WORK.equals(table) ? PFWork.Work.CONTENT_URI : PFQupu.Qupu.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		// Notifies even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
