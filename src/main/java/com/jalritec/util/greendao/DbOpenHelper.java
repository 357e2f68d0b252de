/*
 * Opens the app's greenDAO database file 'YinYueBa.db' at DaoMaster's schema version, inheriting
 * table creation from DaoMaster.OpenHelper.
 */
package com.jalritec.util.greendao;

import android.content.Context;

import com.jalritec.util.greendao.gen.DaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * Db open helper.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper {
    public DbOpenHelper(Context context) {
        super(context, "YinYueBa.db");
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // An upgrade drops and recreates every table, discarding all stored rows rather than
        // migrating them.
        if (newVersion > oldVersion) {
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }
}
