/*
 * Maps WebResourcesEntity objects to rows of the WEB_RESOURCES_ENTITY table for greenDAO. The
 * ordinals in Properties fix each field's column position. The same order is shared by
 * createTable, by both bindValues variants (1-based statement slots) and by the read methods
 * (0-based cursor columns counted from an offset). The id is a nullable autoincrement key: an
 * insert leaves it unbound when null, and updateKeyAfterInsert copies the new row id back into the
 * entity.
 */
package com.jalritec.util.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.jalritec.model.WebResourcesEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WEB_RESOURCES_ENTITY".
 */
public class WebResourcesEntityDao extends AbstractDao<WebResourcesEntity, Long> {

    public static final String TABLENAME = "WEB_RESOURCES_ENTITY";

    /**
     * Properties of entity WebResourcesEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable and in the bind and read code; the
         * id lives in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property MimeType = new Property(2, String.class, "mimeType", false, "MIME_TYPE");
        /**
         * createDate and downloadId are primitive long, so their columns are NOT NULL and are
         * always bound.
         */
        public final static Property CreateDate = new Property(3, long.class, "createDate", false, "CREATE_DATE");
        public final static Property DownloadId = new Property(4, long.class, "downloadId", false, "DOWNLOAD_ID");
    }


    public WebResourcesEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true yields CREATE TABLE IF NOT EXISTS "WEB_RESOURCES_ENTITY"
        // (...).
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_RESOURCES_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"MIME_TYPE\" TEXT," + // 2: mimeType
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 3: createDate
                "\"DOWNLOAD_ID\" INTEGER NOT NULL );"); // 4: downloadId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_RESOURCES_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WebResourcesEntity entity) {
        // Statements are reused, so clearing first keeps a null name or mimeType from inheriting
        // the previous entity's value; a skipped slot is inserted as SQL NULL.
        stmt.clearBindings();

        // A null id leaves slot 1 unbound, so SQLite assigns the next autoincrement value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
        stmt.bindLong(4, entity.getCreateDate());
        stmt.bindLong(5, entity.getDownloadId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebResourcesEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
        stmt.bindLong(4, entity.getCreateDate());
        stmt.bindLong(5, entity.getDownloadId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; a NULL key reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public WebResourcesEntity readEntity(Cursor cursor, int offset) {
        // The offset lets this read rows where these columns do not start at 0; for example,
        // offset 5 reads id from column 5 and downloadId from column 9.
        WebResourcesEntity entity = new WebResourcesEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
                cursor.getLong(offset + 3), // createDate
                cursor.getLong(offset + 4) // downloadId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, WebResourcesEntity entity, int offset) {
        // Refills an existing entity in place, using the same null handling as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateDate(cursor.getLong(offset + 3));
        entity.setDownloadId(cursor.getLong(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(WebResourcesEntity entity, long rowId) {
        // The new row's id becomes the entity's key, so later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(WebResourcesEntity entity) {
        // A null entity yields a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(WebResourcesEntity entity) {
        // Unlike getKey, this dereferences entity, so a null entity throws NullPointerException.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Entities have setters, so greenDAO may refresh loaded objects in place.
        return true;
    }

}
