/*
 * Opens the app's SQLite database as a file in a folder on external storage rather than the
 * helper's default location. It creates a quotes table and a favorites table with the same four
 * columns. getWritableDatabase runs onCreate and onUpgrade itself on every open; both use CREATE
 * TABLE IF NOT EXISTS, so running them again on an existing file is harmless.
 */
package com.galsara.apps.abyss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME_ABYSSBESTQUOTES = "quotes";
	public static final String TABLE_NAME_FAVORITES = "favorites";
	
	public static final String QUOTES_ID = "_id";
	public static final String QUOTES_SOURCE_ID = "bash_id";
	public static final String QUOTES_POSTED = "posted";
	public static final String QUOTES_QUOTE = "quote";
	
	public static final String DATABASE_NAME = "abyss.db";
	private static final int DATABASE_VERSION = 2;
	
	public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Loops with no limit: any SQLiteException sleeps 500 ms and tries again, so the caller blocks
	 * until the file opens. Interrupts during the sleep are swallowed.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		
		while (db == null)
		{
			try
			{
				File sdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abyss/");
				sdDir.mkdirs();
				Log.d("abyss db", sdDir.getAbsolutePath());
				
				File dataFile = new File(sdDir, "data.sqlite");
				Log.d("abyss db", dataFile.getAbsolutePath());
				
				db = SQLiteDatabase.openOrCreateDatabase(dataFile, null);
				onCreate(db);
				// SQLite reports version 0 for a new file, so a fresh database gets the favorites
				// table and version 2 on its first open.
				onUpgrade(db, db.getVersion(), DATABASE_VERSION);
			}
			catch (SQLiteException e)
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignore)
				{
					
				}
			}
		}
		
		return db;
	}

	/**
	 * _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert; bash_id holds the quote number
	 * that the downloader uses for duplicate checks.
	 */
	private String quotesCreate()
	{
		StringBuilder result = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		result.append(TABLE_NAME_ABYSSBESTQUOTES);
		result.append(" (");
		result.append(QUOTES_ID);
		result.append(" INTEGER PRIMARY KEY, ");
		result.append(QUOTES_SOURCE_ID);
		result.append(" INTEGER, ");
		result.append(QUOTES_POSTED);
		result.append(" TEXT, ");
		result.append(QUOTES_QUOTE);
		result.append(" TEXT);");
	
		return result.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(quotesCreate());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("abyss", "old version " + String.valueOf(oldVersion));
		Log.d("abyss", "new version " + String.valueOf(newVersion));
		
		if (newVersion != oldVersion)
		{
			// Only a target version of 2 adds the favorites table; any other version change just
			// stamps DATABASE_VERSION.
			if (newVersion == 2)
			{
				StringBuilder result = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
				result.append(TABLE_NAME_FAVORITES);
				result.append(" (");
				result.append(QUOTES_ID);
				result.append(" INTEGER PRIMARY KEY, ");
				result.append(QUOTES_SOURCE_ID);
				result.append(" INTEGER, ");
				result.append(QUOTES_POSTED);
				result.append(" TEXT, ");
				result.append(QUOTES_QUOTE);
				result.append(" TEXT);");
			
				db.execSQL(result.toString());
			}
		}
		
		if (oldVersion != newVersion)
			db.setVersion(DATABASE_VERSION);
	}

}
