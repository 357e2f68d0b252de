package com.almefen.demo.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.MusicApplication;

import java.util.UUID;

/**
 * IM 数据库基类: each IM account has its own database file, opened on first use. It holds the
 * messages (im_message), the contacts and groups met in them (im_contactinfo), group names
 * (im_group_info) and group notices (im_group_notice).
 */
public abstract class AbstractSQLManager {
    private static final int VERSION = 1;

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private String account;

    /**
     * A local message id, unique on this device, for messages that have no IM id yet.
     */
    public static String generateMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Closes this manager's database and drops the manager, so the next use opens the database of
     * the account logged in now.
     */
    public void init() {
        closeDatabase();
        releaseInstance();
    }

    /**
     * The open database of the current IM account; reopened when the account has changed.
     */
    protected synchronized SQLiteDatabase getDatabase() {
        String current = AccountInfoManager.sharedManager().userRonglianVoipAccount();
        if (database == null || !database.isOpen() || !TextUtils.equals(current, account)) {
            closeDatabase();
            account = current;
            helper = new DatabaseHelper(MusicApplication.getInstance(), databaseName(current));
            database = helper.getWritableDatabase();
        }
        return database;
    }

    private static String databaseName(String account) {
        return "im_" + (TextUtils.isEmpty(account) ? "guest" : account) + ".db";
    }

    private synchronized void closeDatabase() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    /* 重置单例对象 */
    protected abstract void releaseInstance();

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name) {
            super(context, name, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS im_message ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "MSGID TEXT, "
                    + "SESSIONID TEXT, "
                    + "MSG_TYPE INTEGER, "
                    + "SENDER TEXT, "
                    + "ISREAD INTEGER DEFAULT 0, "
                    + "IM_STATE INTEGER, "
                    + "CREATEDATE TEXT, "
                    + "CURDATE TEXT, "
                    + "USERDATA TEXT, "
                    + "MSGCONTENT TEXT, "
                    + "FILEURL TEXT, "
                    + "FILEPATH TEXT, "
                    + "FILEEXT TEXT, "
                    + "DURATION INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS im_message_session ON im_message (SESSIONID, CURDATE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS im_message_id ON im_message (MSGID)");
            db.execSQL("CREATE TABLE IF NOT EXISTS im_contactinfo ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "voip TEXT UNIQUE, "
                    + "userId INTEGER, "
                    + "portrait INTEGER, "
                    + "nickname TEXT, "
                    + "goodat TEXT, "
                    + "declared TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS im_group_info ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "GROUPID TEXT UNIQUE, "
                    + "NAME TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS im_group_notice ("
                    + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "VERIFY_MSG TEXT, "
                    + "ISREAD INTEGER DEFAULT 0, "
                    + "CURDATE TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
