/*
 * Lazily creates one process-wide greenDAO session over a writable database opened through
 * DbOpenHelper, caching both in static fields. After the first call, the context argument is
 * ignored and the cached session is returned.
 */
package com.jalritec.util.greendao;

import android.content.Context;

import com.jalritec.util.greendao.gen.DaoMaster;
import com.jalritec.util.greendao.gen.DaoSession;

import org.greenrobot.greendao.database.Database;

/**
 * Dao manager.
 */
public class DaoManager {

    private static DaoSession daoSession;
    private static Database database;

    public static DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            if (database == null) {
                DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
                database = dbOpenHelper.getWritableDb();
            }
            daoSession = new DaoMaster(database).newSession();
        }
        return daoSession;
    }
}
