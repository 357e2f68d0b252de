package com.jalritec.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.BadgeBean;
import com.jalritec.ychmusic.MusicApplication;

public class BadgeDatabase {
	private static BadgeDatabase instance = null;
	private SQLiteDatabase database;
	
	public static BadgeDatabase getInstance() {
		if (instance == null) {
			instance = new BadgeDatabase();
			instance.open();
		}
		return instance;
	}
	
	public BadgeDatabase() {
		database = null;
	}
	
	private void open() {
		database = MusicApplication.getInstance().openOrCreateDatabase("MessageNotification.db", Context.MODE_PRIVATE, null);
		// create database tables related
		String createUnreadTableSQL1 = "create table if not exists msg_unread(user_id integer,position text,sum integer,count integer,type text,parent integer,parent_type text)";
		database.execSQL(createUnreadTableSQL1);
		String createUnreadTableSQL2 = "create table if not exists msg_read(user_id integer,position text,sum integer,count integer,type text,parent integer,parent_type text)";
		database.execSQL(createUnreadTableSQL2);
		
		database.close();
	}
	
	public void ensureOpen() {
		if (database == null || !database.isOpen()) {
			database = MusicApplication.getInstance().openOrCreateDatabase("MessageNotification.db", Context.MODE_PRIVATE, null);
		}
	}
	
	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public void saveUnread(BadgeBean bean) {
		String selectUnreadSQL = String.format("select * from msg_unread where user_id=%d AND position=?", bean.user_id);
		Cursor selectCursor = database.rawQuery(selectUnreadSQL, new String[]{String.valueOf(bean.position)});
		if (selectCursor.getCount() == 0) {
			String insertSQL = "insert into msg_unread (user_id, position, sum, count, type, parent, parent_type) values (?, ?, ?, ?, ?, ?, ?)";
			database.execSQL(insertSQL, new Object[]{bean.user_id, String.valueOf(bean.position), bean.sum, bean.count, String.valueOf(bean.type), bean.parent, String.valueOf(bean.parent_type)});
			selectCursor.close();
		} else {
			while (selectCursor.moveToNext()) {
				int found_sum = selectCursor.getInt(selectCursor.getColumnIndex("sum"));
				if (bean.sum > found_sum) {
					String updateSQL = "update msg_unread set user_id=?, position=?, sum=?, count=?, type=?, parent=?, parent_type=? where user_id=? AND position=?";
					database.execSQL(updateSQL, new Object[]{bean.user_id, String.valueOf(bean.position), bean.sum, bean.count, String.valueOf(bean.type), bean.parent, String.valueOf(bean.parent_type), bean.user_id, String.valueOf(bean.position)});
				}
			}
			selectCursor.close();
		}
	}
	
	public void saveRead(BadgeBean bean) {
		String selectReadSQL = String.format("select * from msg_read where user_id=%d AND position=?", bean.user_id);
		Cursor selectCursor = database.rawQuery(selectReadSQL, new String[]{String.valueOf(bean.position)});
		if (selectCursor.getCount() == 0) {
			String insertSQL = "insert into msg_read (user_id, position, sum, count, type, parent, parent_type) values (?, ?, ?, ?, ?, ?, ?)";
			database.execSQL(insertSQL, new Object[]{bean.user_id, String.valueOf(bean.position), bean.sum, bean.count, String.valueOf(bean.type), bean.parent, String.valueOf(bean.parent_type)});
			selectCursor.close();
		} else {
			while (selectCursor.moveToNext()) {
				int found_sum = selectCursor.getInt(selectCursor.getColumnIndex("sum"));
				if (bean.sum > found_sum) {
					String updateSQL = "update msg_read set user_id=?, position=?, sum=?, count=?, type=?, parent=?, parent_type=? where user_id=? AND position=?";
					database.execSQL(updateSQL, new Object[]{bean.user_id, String.valueOf(bean.position), bean.sum, bean.count, String.valueOf(bean.type), bean.parent, String.valueOf(bean.parent_type), bean.user_id, String.valueOf(bean.position)});
				}
			}
			selectCursor.close();
		}
	}
	
	public void moveUnreadToRead(String name) {
		BadgeBean bean = getUnread(name);
		if (bean != null) {
			saveRead(bean);
		}
	}
	
	public BadgeBean getUnread(String name) {
		ensureOpen();
		
		String selectUnreadSQL = String.format("select * from msg_unread where user_id=%d AND position=?", AccountInfoManager.sharedManager().loginUserId());
		try {
			Cursor selectCursor = database.rawQuery(selectUnreadSQL, new String[]{String.valueOf(name)});
			if (selectCursor.getCount() == 1) {
				selectCursor.moveToFirst();
				return new BadgeBean(
						selectCursor.getInt(selectCursor.getColumnIndex("user_id")), 
						selectCursor.getString(selectCursor.getColumnIndex("position")), 
						selectCursor.getInt(selectCursor.getColumnIndex("sum")), 
						selectCursor.getInt(selectCursor.getColumnIndex("count")), 
						selectCursor.getString(selectCursor.getColumnIndex("type")), 
						selectCursor.getInt(selectCursor.getColumnIndex("parent")), 
						selectCursor.getString(selectCursor.getColumnIndex("parent_type"))
								);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public BadgeBean getRead(String name) {
		ensureOpen();
		
		String selectReadSQL = String.format("select * from msg_read where user_id=%d AND position=?", AccountInfoManager.sharedManager().loginUserId());
		try {
			Cursor selectCursor = database.rawQuery(selectReadSQL, new String[]{String.valueOf(name)});
			if (selectCursor.getCount() == 1) {
				selectCursor.moveToFirst();
				return new BadgeBean(
						selectCursor.getInt(selectCursor.getColumnIndex("user_id")), 
						selectCursor.getString(selectCursor.getColumnIndex("position")), 
						selectCursor.getInt(selectCursor.getColumnIndex("sum")), 
						selectCursor.getInt(selectCursor.getColumnIndex("count")), 
						selectCursor.getString(selectCursor.getColumnIndex("type")), 
						selectCursor.getInt(selectCursor.getColumnIndex("parent")), 
						selectCursor.getString(selectCursor.getColumnIndex("parent_type"))
								);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
