/*
 * Keeps one table of saved cameras, created when the database file named by name is first opened.
 */
package com.welvaza.gmlocal.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cameras LocalVideoList keeps: CameraInfo, in the column order of its statements.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id integer primary key makes SQLite assign the id when an insert leaves it out.
		db.execSQL("create table CameraInfo(_id integer primary key, name text, ip text, port integer,"
				+ " video_port integer, user text, password text, type text, remark text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
