/*
 * Maps WorkEntity objects to the 21-column WORK_ENTITY SQLite table for greenDAO. Properties gives
 * each field an ordinal and column name; createTable and dropTable issue the DDL; bindValues
 * writes an entity into statement parameters at ordinal plus one, and both readEntity methods read
 * cursor columns at offset plus ordinal. The column order in Properties, the CREATE statement, the
 * binders and the readers must stay identical, since every access is by position. After an insert,
 * updateKeyAfterInsert copies the new row id into the entity.
 */
package com.jalritec.util.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.jalritec.model.WorkEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WorkEntityDao extends AbstractDao<WorkEntity, Long> {

	/**
	 * Same name as the quoted table in createTable and dropTable; renaming one without the others
	 * points them at different tables.
	 */
	public static final String TABLENAME = "WORK_ENTITY";

	/**
	 * Each Property carries its ordinal, Java type, field name, primary-key flag and column name;
	 * the ordinal equals the column's position in the CREATE statement and in cursor reads.
	 */
	public static class Properties {
		/**
		 * The only property flagged as primary key, and boxed as Long so that a null id can mean
		 * the row has not been inserted yet.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property CreateTime = new Property(1, long.class, "createTime", false,
			"CREATE_TIME");
		public final static Property Duration = new Property(2, int.class, "duration", false, "DURATION");
		public final static Property TopicId = new Property(3, int.class, "topicId", false, "TOPIC_ID");
		public final static Property Lon = new Property(4, double.class, "lon", false, "LON");
		public final static Property Lat = new Property(5, double.class, "lat", false, "LAT");
		public final static Property VideoPath = new Property(6, String.class, "videoPath", false, "VIDEO_PATH");
		public final static Property AudioPath = new Property(7, String.class, "audioPath", false, "AUDIO_PATH");
		public final static Property CoverPath = new Property(8, String.class, "coverPath", false, "COVER_PATH");
		public final static Property XmlPath = new Property(9, String.class, "xmlPath", false, "XML_PATH");
		public final static Property PictureArray = new Property(10, String.class, "pictureArray", false, "PICTURE_ARRAY");
		public final static Property Price = new Property(11, String.class, "price", false, "PRICE");
		public final static Property PriceRmb = new Property(12, String.class, "priceRmb", false,
			"PRICE_RMB");
		public final static Property Title = new Property(13, String.class, "title", false, "TITLE");
		public final static Property TopicName = new Property(14, String.class, "topicName", false, "TOPIC_NAME");
		public final static Property Location = new Property(15, String.class, "location", false, "LOCATION");
		public final static Property Type = new Property(16, String.class, "type", false, "TYPE");
		public final static Property TotalTime = new Property(17, float.class, "totalTime", false, "TOTAL_TIME");
		public final static Property AlbumId = new Property(18, long.class, "albumId", false, "ALBUM_ID");
		public final static Property ToUserId = new Property(19, int.class, "toUserId", false, "TO_USER_ID");
		public final static Property ToUserName = new Property(20, String.class, "toUserName", false, "TO_USER_NAME");
	};

	/**
	 * The config comes from DaoSession, which has already attached its identity scope to it.
	 */
	public WorkEntityDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(Database db, boolean ifNotExists) {
		// The trailing space keeps the words apart, giving CREATE TABLE IF NOT EXISTS
		// "WORK_ENTITY" when true and CREATE TABLE "WORK_ENTITY" when false.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// Primitive fields (long, int, double, float) get NOT NULL columns while String fields
		// stay nullable, matching the null checks in bindValues and readEntity; int and long map
		// to INTEGER, double and float to REAL.
		db.execSQL("CREATE TABLE " + constraint + "\"WORK_ENTITY\" (" +
			"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
			"\"CREATE_TIME\" INTEGER NOT NULL ," + // 1: createTime
			"\"DURATION\" INTEGER NOT NULL ," + // 2: duration
			"\"TOPIC_ID\" INTEGER NOT NULL ," + // 3: topicId
			"\"LON\" REAL NOT NULL ," + // 4: lon
			"\"LAT\" REAL NOT NULL ," + // 5: lat
			"\"VIDEO_PATH\" TEXT," + // 6: videoPath
			"\"AUDIO_PATH\" TEXT," + // 7: audioPath
			"\"COVER_PATH\" TEXT," + // 8: coverPath
			"\"XML_PATH\" TEXT," + // 9: xmlPath
			"\"PICTURE_ARRAY\" TEXT," + // 10: pictureArray
			"\"PRICE\" TEXT," + // 11: price
			"\"PRICE_RMB\" TEXT," + // 12: priceRmb
			"\"TITLE\" TEXT," + // 13: title
			"\"TOPIC_NAME\" TEXT," + // 14: topicName
			"\"LOCATION\" TEXT," + // 15: location
			"\"TYPE\" TEXT," + // 16: type
			"\"TOTAL_TIME\" REAL NOT NULL ," + // 17: totalTime
			"\"ALBUM_ID\" INTEGER NOT NULL ," + // 18: albumId
			"\"TO_USER_ID\" INTEGER NOT NULL ," + // 19: toUserId
			"\"TO_USER_NAME\" TEXT);"); // 20: toUserName
	}

	/** Drops the underlying database table. */
	public static void dropTable(Database db, boolean ifExists) {
		// With ifExists true this yields DROP TABLE IF EXISTS "WORK_ENTITY", which does nothing
		// when the table is absent.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_ENTITY\"";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected final void bindValues(DatabaseStatement stmt, WorkEntity entity) {
		// Null fields are skipped rather than bound, so clearing first is what leaves them NULL;
		// without it a reused statement would keep the previous entity's value in that parameter.
		stmt.clearBindings();
 
		// A null id stays unbound, so the INTEGER PRIMARY KEY AUTOINCREMENT column receives a new
		// value on insert.
		Long id = entity.getId();
		if (id != null) {
			// Parameter indexes are one-based and equal ordinal plus one: Id (ordinal 0) goes to
			// 1, ToUserName (ordinal 20) to 21.
			stmt.bindLong(1, id);
		}
		// Primitive fields are always bound; int duration, topicId and toUserId widen to long for
		// bindLong.
		stmt.bindLong(2, entity.getCreateTime());
		stmt.bindLong(3, entity.getDuration());
		stmt.bindLong(4, entity.getTopicId());
		stmt.bindDouble(5, entity.getLon());
		stmt.bindDouble(6, entity.getLat());
 
		String videoPath = entity.getVideoPath();
		if (videoPath != null) {
			stmt.bindString(7, videoPath);
		}
 
		String audioPath = entity.getAudioPath();
		if (audioPath != null) {
			stmt.bindString(8, audioPath);
		}
 
		String coverPath = entity.getCoverPath();
		if (coverPath != null) {
			stmt.bindString(9, coverPath);
		}
 
		String xmlPath = entity.getXmlPath();
		if (xmlPath != null) {
			stmt.bindString(10, xmlPath);
		}
 
		String pictureArray = entity.getPictureArray();
		if (pictureArray != null) {
			stmt.bindString(11, pictureArray);
		}
 
		String price = entity.getPrice();
		if (price != null) {
			stmt.bindString(12, price);
		}
 
		String priceRmb = entity.getPriceRmb();
		if (priceRmb != null) {
			stmt.bindString(13, priceRmb);
		}
 
		String title = entity.getTitle();
		if (title != null) {
			stmt.bindString(14, title);
		}
 
		String topicName = entity.getTopicName();
		if (topicName != null) {
			stmt.bindString(15, topicName);
		}
 
		String location = entity.getLocation();
		if (location != null) {
			stmt.bindString(16, location);
		}
 
		String type = entity.getType();
		if (type != null) {
			stmt.bindString(17, type);
		}
		// The float totalTime widens to double for bindDouble and is read back with getFloat.
		stmt.bindDouble(18, entity.getTotalTime());
		stmt.bindLong(19, entity.getAlbumId());
		stmt.bindLong(20, entity.getToUserId());
 
		String toUserName = entity.getToUserName();
		if (toUserName != null) {
			stmt.bindString(21, toUserName);
		}
	}

	/**
	 * Same binding as the DatabaseStatement overload, for the Android SQLiteStatement type; the
	 * two bodies must change together or the two paths will write different values.
	 */
	@Override
	protected final void bindValues(SQLiteStatement stmt, WorkEntity entity) {
		stmt.clearBindings();
 
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getCreateTime());
		stmt.bindLong(3, entity.getDuration());
		stmt.bindLong(4, entity.getTopicId());
		stmt.bindDouble(5, entity.getLon());
		stmt.bindDouble(6, entity.getLat());
 
		String videoPath = entity.getVideoPath();
		if (videoPath != null) {
			stmt.bindString(7, videoPath);
		}
 
		String audioPath = entity.getAudioPath();
		if (audioPath != null) {
			stmt.bindString(8, audioPath);
		}
 
		String coverPath = entity.getCoverPath();
		if (coverPath != null) {
			stmt.bindString(9, coverPath);
		}
 
		String xmlPath = entity.getXmlPath();
		if (xmlPath != null) {
			stmt.bindString(10, xmlPath);
		}
 
		String pictureArray = entity.getPictureArray();
		if (pictureArray != null) {
			stmt.bindString(11, pictureArray);
		}
 
		String price = entity.getPrice();
		if (price != null) {
			stmt.bindString(12, price);
		}
 
		String priceRmb = entity.getPriceRmb();
		if (priceRmb != null) {
			stmt.bindString(13, priceRmb);
		}
 
		String title = entity.getTitle();
		if (title != null) {
			stmt.bindString(14, title);
		}
 
		String topicName = entity.getTopicName();
		if (topicName != null) {
			stmt.bindString(15, topicName);
		}
 
		String location = entity.getLocation();
		if (location != null) {
			stmt.bindString(16, location);
		}
 
		String type = entity.getType();
		if (type != null) {
			stmt.bindString(17, type);
		}
		stmt.bindDouble(18, entity.getTotalTime());
		stmt.bindLong(19, entity.getAlbumId());
		stmt.bindLong(20, entity.getToUserId());
 
		String toUserName = entity.getToUserName();
		if (toUserName != null) {
			stmt.bindString(21, toUserName);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key sits in the entity's first column; offset is where this entity's columns begin
		// in the row, so with offset 21 the id is read from column 21.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}    

	/** @inheritdoc */
	@Override
	public WorkEntity readEntity(Cursor cursor, int offset) {
		// Arguments follow ordinal order and must match the WorkEntity constructor's parameter
		// order; nullable text columns and the id go through isNull, primitive columns are read
		// directly.
		WorkEntity entity = new WorkEntity(
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.getLong(offset + 1), // createTime
			cursor.getInt(offset + 2), // duration
			cursor.getInt(offset + 3), // topicId
			cursor.getDouble(offset + 4), // lon
			cursor.getDouble(offset + 5), // lat
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // videoPath
			cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // audioPath
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // coverPath
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // xmlPath
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // pictureArray
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // price
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // priceRmb
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // title
			cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // topicName
			cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // location
			cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // type
			cursor.getFloat(offset + 17), // totalTime
			cursor.getLong(offset + 18), // albumId
			cursor.getInt(offset + 19), // toUserId
			cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20) // toUserName
		);
		return entity;
	}
	 

	/**
	 * Refills an existing entity through its setters instead of building a new one, using the same
	 * column offsets as the constructor-based reader.
	 */
	@Override
	public void readEntity(Cursor cursor, WorkEntity entity, int offset) {
		// s is never assigned, so a NULL TO_USER_NAME sets the field to null like the other text
		// columns.
		String s = null;
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setCreateTime(cursor.getLong(offset + 1));
		entity.setDuration(cursor.getInt(offset + 2));
		entity.setTopicId(cursor.getInt(offset + 3));
		entity.setLon(cursor.getDouble(offset + 4));
		entity.setLat(cursor.getDouble(offset + 5));
		entity.setVideoPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setAudioPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setCoverPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setXmlPath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setPictureArray(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setPrice(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setPriceRmb(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setTitle(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setTopicName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setLocation(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
		entity.setType(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setTotalTime(cursor.getFloat(offset + 17));
		entity.setAlbumId(cursor.getLong(offset + 18));
		entity.setToUserId(cursor.getInt(offset + 19));
		entity.setToUserName(cursor.isNull(offset + 20) ? s : cursor.getString(offset + 20));
	}

	/** @inheritdoc */
	@Override
	protected final Long updateKeyAfterInsert(WorkEntity entity, long rowId) {
		// The row id returned by the insert becomes the entity's id; an insert that yields row 7
		// leaves getId() returning 7 and the method returning 7 as the key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(WorkEntity entity) {
		// A null entity yields a null key instead of throwing.
		return entity != null ? entity.getId() : null;
	}

	@Override
	public boolean hasKey(WorkEntity entity) {
		// Unlike getKey, this dereferences entity directly, so a null entity throws
		// NullPointerException; a non-null entity with a null id reports no key.
		return entity.getId() != null;
	}

	@Override
    protected final boolean isEntityUpdateable() {
		// Returning true tells AbstractDao that this entity has setters and can be refilled in
		// place, as the setter-based readEntity does.
		return true;
	}

}
