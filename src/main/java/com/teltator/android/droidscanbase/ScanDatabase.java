/*
 * Stores scan records in one SQLite table, opened through the nested SQLiteOpenHelper, and offers
 * insert, update, query and delete helpers that match rows by the _data column (a URI string) and
 * often also by datetaken. Each method asks the helper for a readable or writable database on
 * every call, so this class holds no connection of its own; closeDatabase closes it and a later
 * call reopens it. Many methods catch every exception and then return null, false or nothing, so
 * callers see failures only as missing results. Thumbnails live in the thumb_blob column:
 * replaceThumb writes category 4 rows and purgeOldThumbs trims them, with the static
 * lastCleanupMillis shared across instances.
 */
package com.teltator.android.droidscanbase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;

public class ScanDatabase {
	
	/**
	 * SQLiteOpenHelper does not open the file in its constructor; the database is created or
	 * opened on the first getReadableDatabase or getWritableDatabase call.
	 */
	final DatabaseHelper dbHelper;
	
	/**
	 * Static, so the one-minute throttle in purgeOldThumbs applies to all instances in the
	 * process; it starts at 0, so the first call always checks.
	 */
	static long lastCleanupMillis = 0L;

	public ScanDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * With no bound arguments, where must carry its values inline.
	 */
	public Cursor query(final String[] columns, final String where, final String orderBy) {
		return query(columns, where, null, orderBy);
	}

	/**
	 * The same, with the values bound to the ? placeholders of where.
	 */
	public Cursor query(final String[] columns, final String where, final String[] whereArgs, final String orderBy) {
		// Stays null if opening or querying throws, so callers must null-check before moving the
		// cursor; the caller owns a returned cursor and must close it.
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().query(DATABASE_TABLE, columns, where, whereArgs, null, null, orderBy);
		} catch (Exception ex) {
		}
		return(cursor);
	}
	
	
	public void closeDatabase() {
		try {
			dbHelper.getReadableDatabase().close();
		} catch (Exception ex) {
		}
	}
		

	public void insertScan(final Uri uri, final double dateTaken, final String displayName, 
	                       final String packageName, final String aspectRatioText,
	                       final double latitude, final double longitude, final byte[] thumbBlob) 
	{
		// Nine values, one for each column in onCreate except _id, which SQLite assigns.
		ContentValues values = new ContentValues(9);
		values.put(Media.DATA, uri.toString());
		values.put(Media.DISPLAY_NAME, displayName);
		values.put(Media.MIME_TYPE, "image/jpeg");
		// Coordinates are passed as text; the column's declared double type gives it REAL
		// affinity, so SQLite stores numeric text as a number.
		values.put(Media.LATITUDE, Double.toString(latitude));
		values.put(Media.LONGITUDE, Double.toString(longitude));
		values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put("image_category", 0);
		// original_uri starts out as the packageName argument; updateOriginalUris later overwrites
		// it with a key::rank string.
		values.put("original_uri", packageName);
		values.put("thumb_blob", thumbBlob);
		try {
			dbHelper.getWritableDatabase().insert(DATABASE_TABLE, null, values);
		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * Same row layout as insertScan, but the category is chosen by the caller and a null uri
	 * inserts nothing.
	 */
	public void insertScanWithCategory(final Uri uri, final long dateTaken, final String displayName, 
            final String packageName, final String directory,
            final double latitude, final double longitude, final byte[] thumbBlob, int category) 
	{
		if (uri != null) {
			ContentValues values = new ContentValues(9);
			values.put(Media.DATA, uri.toString());
			values.put(Media.DISPLAY_NAME, displayName);
			values.put(Media.MIME_TYPE, "image/jpeg");
			values.put(Media.LATITUDE, Double.toString(latitude));
			values.put(Media.LONGITUDE, Double.toString(longitude));
			values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
			values.put("image_category", category);
			values.put("original_uri", packageName);
			values.put("thumb_blob", thumbBlob);
			try {
				dbHelper.getWritableDatabase().insert(DATABASE_TABLE, null, values);
			} catch (Exception ex) {
			}
		}
	}
	
	
	public void updateThumb(final ItemIdentity identity, final byte[] thumbBlob) {
		// Only rows in categories 1 and 3 for this URI get the new thumbnail; the placeholders are
		// replaced as text, giving "image_category IN (1, 3)".
		String where = "image_category IN (##CS##, ##CP##)";
		where = where.replace("##CS##", Integer.toString(1));
		where = where.replace("##CP##", Integer.toString(3));
		where = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(identity.uri.toString()) + " AND " + where;
		// A negative itemId, e.g. -1, leaves out the date condition, so every matching row for the
		// URI is updated; otherwise datetaken must equal itemId.
		if (identity.itemId > -1) {
			where = where + " AND " + Images.ImageColumns.DATE_TAKEN + " = " + identity.itemId;
		}
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues(1);
			values.put("thumb_blob", thumbBlob);
			db.update(DATABASE_TABLE, values, where, null);
		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * Deletes every category 4 row for the URI before inserting the new one, so repeated calls
	 * leave one such row instead of piling them up; inserting first would let the delete remove
	 * the fresh row too.
	 */
	public void replaceThumb(final ItemIdentity identity, final byte[] thumbBlob, String packageName) {		
		ContentValues values = new ContentValues(5);
		values.put(Media.DATA, identity.uri.toString());
		values.put(Media.MIME_TYPE, "image/jpeg");
		// datetaken holds identity.itemId here, which is the value getThumb matches against.
		values.put(Images.ImageColumns.DATE_TAKEN, identity.itemId);
		values.put("image_category", 4);
		values.put("thumb_blob", thumbBlob);
		
		String deleteWhere = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(identity.uri)) + " AND image_category = 4";
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(DATABASE_TABLE, deleteWhere, null);
			db.insert(DATABASE_TABLE, null, values);
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs raw SQL that returns nothing; because errors are caught here, callers cannot tell
	 * whether the statement ran.
	 */
	public void execute(final String sql) {
		try {
			dbHelper.getWritableDatabase().execSQL(sql);
		} catch (Exception ex) {
		}
		
	}

	
	/**
	 * For each entry with a non-null uri, writes original_uri as key::rank on the row that matches
	 * both its URI and its date, e.g. key "A" with rank 2 gives "A::2"; ScanLoader.loadScans
	 * splits this value apart again.
	 */
	public void updateOriginalUris(final ArrayList<ListEntry> entries) {
		String[] args = new String[2];
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
		}
		if (db != null && entries != null) {
			for (final ListEntry entry : entries) {
				if (entry.uri != null) {
					args[0] = entry.uri.toString();
					args[1] = Long.toString(entry.date);
					ContentValues values = new ContentValues(1);
					String where = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(args[0]) + " AND " + Images.ImageColumns.DATE_TAKEN + " = " + args[1];
					values.put("original_uri", entry.key + "::" + entry.rank);
					db.update(DATABASE_TABLE, values, where, null);
					
				}
			}
		}
	}
	
	
	
	/**
	 * Renames every row whose original_uri equals args[0] to args[1]; a null array or one with
	 * fewer than two elements changes nothing. String.valueOf turns a null args[0] into the text
	 * "null".
	 */
	public void updateOriginalUri(final String[] args) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
		}
		if (db != null && args != null && args.length >= 2) {
			String where = "original_uri = " + DatabaseUtils.sqlEscapeString(String.valueOf(args[0]));
			ContentValues values = new ContentValues(1);
			values.put("original_uri", args[1]);
			db.update(DATABASE_TABLE, values, where, null);
		}
	}
	
	
	/**
	 * Returns true when any row for this URI is in category 0, 1, 2 or 3; category 4 rows alone do
	 * not count. Only one column is projected because the check needs existence, not data.
	 */
	public boolean hasScan(final Uri uri) {
		boolean result = false;
		String where = "image_category IN (##CC##, ##CS##, ##CA##, ##CP##)";
		where = where.replace("##CC##", "0");
		where = where.replace("##CS##", "1");
		where = where.replace("##CA##", "2");
		where = where.replace("##CP##", "3");
		Cursor cursor = query(new String[] {
			Media.DISPLAY_NAME
		}, Media.DATA + " = " + DatabaseUtils.sqlEscapeString(uri.toString()) + " AND " + where, null);
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return(result);
	}


	/**
	 * Requires a non-null blob and an exact datetaken match with identity.itemId; if several rows
	 * match, the first row the cursor returns wins.
	 */
	public byte[] getThumb(final ItemIdentity identity, final Context context) {
		byte[] blob = null;
		String uri = identity.uri.toString();
		String where = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(uri) + " AND thumb_blob NOT NULL AND " + Images.ImageColumns.DATE_TAKEN + " = " + identity.itemId;
		Cursor cursor = query(new String[] {
			"thumb_blob"
		}, where, null);
		if (cursor != null && cursor.moveToFirst()) {
			blob = cursor.getBlob(cursor.getColumnIndex("thumb_blob"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return(blob);
	}


	/**
	 * At most once a minute, counts category 4 rows and, only when there are more than 512,
	 * deletes those whose datetaken is over four hours older than now. The timestamp is recorded
	 * only when a purge runs, so with 512 or fewer rows the count query runs again on the next
	 * call.
	 */
	public void purgeOldThumbs() {
		long now = System.currentTimeMillis();
		if (now - lastCleanupMillis > 60000L) {
			Cursor cursor = query(new String[] {
				Images.ImageColumns.DATE_TAKEN
			}, "image_category = 4", null);
			if (cursor != null) {
				if (cursor.getCount() > 512) {			
					lastCleanupMillis = now;
					// Cutoff example: with now = 20,000,000 the cutoff is 20,000,000 − 14,400,000
					// = 5,600,000.
					String where = "image_category = 4 AND " + Images.ImageColumns.DATE_TAKEN + " < " + Long.toString(now - (4L * 1000L * 60L * 60L));           // 4 hours
					execute("DELETE FROM " + DATABASE_TABLE + " WHERE " + where);
				}
				cursor.close();
			}
		}
	}

	
	/**
	 * Does the same per-entry key::rank update as updateOriginalUris.
	 */
	public void updateOriginalUrisAlt(final ArrayList<ListEntry> entries) {
		String[] args = new String[2];
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
		}
		if (db != null && entries != null) {
			for (final ListEntry entry : entries) {
				if (entry.uri != null) {
					args[0] = entry.uri.toString();
					args[1] = Long.toString(entry.date);
					ContentValues values = new ContentValues(1);
					String where = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(args[0]) + " AND " + Images.ImageColumns.DATE_TAKEN + " = " + args[1];
					values.put("original_uri", entry.key + "::" + entry.rank);
					db.update(DATABASE_TABLE, values, where, null);
				}
			}
		}
	}

	
	/**
	 * Like getThumb but with no datetaken condition, so it may return a row of any category,
	 * including category 4, whenever that row has a blob for this URI.
	 */
	public byte[] getThumbAnyTime(final ItemIdentity identity, final Context context) {
		byte[] blob = null;
		String uri = identity.uri.toString();
		String where = Media.DATA + " = " + DatabaseUtils.sqlEscapeString(uri) + " AND thumb_blob NOT NULL";
		Cursor cursor = query(new String[] {
			"thumb_blob"
		}, where, null);
		if (cursor != null && cursor.moveToFirst()) {
			blob = cursor.getBlob(cursor.getColumnIndex("thumb_blob"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return(blob);
	}
	
	
   public static final String DATABASE_TABLE = "droidscan";

	
	/**
	 * Creates the table in droidscan.db, at schema version 7.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, "droidscan.db", null, 7);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
         // Column names equal the MediaStore.Images constant values the outer class uses, plus
         // image_category, thumb_blob and original_uri.
         String statement = "CREATE TABLE " + DATABASE_TABLE + " (";
			statement = statement + "_id integer primary key, ";
			statement = statement + "_data text, ";
			statement = statement + "_display_name text, ";
			statement = statement + "mime_type text, ";
			statement = statement + "latitude double, ";
			statement = statement + "longitude double, ";
			statement = statement + "datetaken integer, ";
			statement = statement + "image_category integer, ";
			statement = statement + "thumb_blob blob, ";
			statement = statement + "original_uri text ";
			statement = statement + ");";
			db.execSQL(statement);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and creates it again empty, so stored scans and
			// thumbnails do not survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
	
}
