/*
 * Opens a version-1 SQLite file, PersistentData.db, in the app's files directory and creates the
 * single PersistentTable that PersistentDB uses. The table's primary key is (tag, key), so a
 * replacing insert overwrites the old row. An upgrade or downgrade only reruns the IF NOT EXISTS
 * create, which leaves the existing table and its rows as they are. Write-ahead logging is turned
 * off each time a connection opens.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PersistentDbHelper extends SQLiteOpenHelper {

	public PersistentDbHelper(Context context) {
		super(context, context.getFilesDir().getAbsolutePath() + "/" + "PersistentData" + ".db", null, 1);

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		Log.d("download", "On configure called for Persistent db");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS PersistentTable (" +
				"tag TEXT," +
				"key TEXT," +
				"type TEXT," +
				"value TEXT," +
				"is_encrypted INTEGER," +
				"last_updated_ts INTEGER," +
				"PRIMARY KEY (tag,key)" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.disableWriteAheadLogging();
	}
}
