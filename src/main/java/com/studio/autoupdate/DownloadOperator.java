/*
 * Stores DownloadFile records in the Download table through a DBHelper, behind a process-wide
 * singleton. Writes map each DownloadFile field to a column. The key- and id-based helpers build a
 * "key = ?" or "_id = ?" clause and call the generic update, delete or query. Each list query goes
 * through getDownloadFileFromCursor, which builds the objects and closes the cursor.
 */
package com.studio.autoupdate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.studio.autoupdate.download.DownloadFile;

import java.util.ArrayList;
import java.util.List;

public class DownloadOperator extends BaseDbOperator<DownloadFile> {

	private DBHelper mDbHelper;

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static DownloadOperator mDownloadOperator;

	private DownloadOperator(Context context) {
		super(context);
		
		mDbHelper = new DBHelper(context);
	}
	/**
	 * Synchronized so that two threads cannot create two instances. The Context from the first
	 * call is the one kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized DownloadOperator getInstance(Context context) {
		if (mDownloadOperator == null) {
			mDownloadOperator = new DownloadOperator(context);
		}
		
		return mDownloadOperator;
	}

	@Override
	public long insert(DownloadFile file) {
		ContentValues cv = new ContentValues();
		cv.put("filePath", file.getFilePath());
		cv.put("fileName", file.getFileName());
		cv.put("fileSize", file.getFileSize());
		cv.put("mimeType", file.getMimeType());
		cv.put("haveRead", file.getHaveRead());
		cv.put("state", file.getState());
		cv.put("key", file.getKey());
		cv.put("classid", file.getClassId());
		cv.put("ext1", file.getExt1());
		cv.put("ext2", file.getExt2());
		cv.put("ext3", file.getExt3());
		cv.put("ext4", file.getExt4());
		cv.put("ext5", file.getExt5());
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		return db.insert("Download", null, cv);
	}

	@Override
	public long update(ContentValues cv, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		return db.update("Download", cv, whereClause, whereArgs);
	}

	@Override
	public long delete(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.delete("Download", whereClause, whereArgs);
	}

	@Override
	public List<DownloadFile> query(String selection, String[] selectionArgs, String orderBy) {
		return query(selection, selectionArgs, orderBy, 0);
	}
	
	@Override
	public List<DownloadFile> query(String selection, String[] selectionArgs, String orderBy, int limit) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A limit of 0 or less passes null, which means no LIMIT clause; a limit of 5 becomes "5".
		Cursor c = db.query("Download", null, selection, selectionArgs, null, null, orderBy, limit > 0 ? String.valueOf(limit) : null);
		return getDownloadFileFromCursor(c);
	}
	
	@Override
	public DownloadFile query(String selection, String[] selectionArgs) {
		// Fetches all matching rows and returns the first, or null when none match. With no order
		// given, which row comes first is up to SQLite.
		List<DownloadFile> list = query(selection, selectionArgs, null);
		if (list != null && list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@Override
	public int getCount(String selection, String[] selectionArgs) {
		// The single count(*) column is read from the first row. The result is 0 when the cursor
		// is null or has no row.
		String[] columns = new String[] {" count(*) "};
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.query("Download", columns, selection, selectionArgs, null, null, null);
		int count = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}
	
	/**
	 * Converts every row from the cursor's start into a DownloadFile and closes the cursor. It
	 * returns null for a null cursor and an empty list for an empty one. getColumnIndexOrThrow
	 * throws IllegalArgumentException if a column is missing, so the cursor must include all the
	 * listed columns, as the null projection in query does.
	 */
	public static List<DownloadFile> getDownloadFileFromCursor(Cursor c) {
		if (c != null) {
			List<DownloadFile> files = new ArrayList<DownloadFile>(c.getCount());
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadFile info = new DownloadFile();
				info.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
				info.setFilePath(c.getString(c.getColumnIndexOrThrow("filePath")));
				info.setFileName(c.getString(c.getColumnIndexOrThrow("fileName")));
				info.setFileSize(c.getLong(c.getColumnIndexOrThrow("fileSize")));
				info.setHaveRead(c.getLong(c.getColumnIndexOrThrow("haveRead")));
				info.setMimeType(c.getString(c.getColumnIndexOrThrow("mimeType")));
				info.setState(c.getInt(c.getColumnIndexOrThrow("state")));
				info.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				info.setClassId(c.getInt(c.getColumnIndexOrThrow("classid")));
				info.setExt1(c.getString(c.getColumnIndexOrThrow("ext1")));
				info.setExt2(c.getString(c.getColumnIndexOrThrow("ext2")));
				info.setExt3(c.getString(c.getColumnIndexOrThrow("ext3")));
				info.setExt4(c.getString(c.getColumnIndexOrThrow("ext4")));
				info.setExt5(c.getString(c.getColumnIndexOrThrow("ext5")));
				
				files.add(info);
				c.moveToNext();
			}
			c.close();
			return files;
		}
		return null;
	}
	
	/**
	 * Rewrites every column except key and _id on the rows whose key matches. It returns the
	 * number of rows changed, or -1 when key is null, so callers can tell a missing key from no
	 * match.
	 */
	public long update(DownloadFile file, String key) {
		if (key != null) {
			String selction = "key = ? ";
			String[] selectionArgs = new String[] {key};
			ContentValues cv = new ContentValues();
			cv.put("filePath", file.getFilePath());
			cv.put("fileName", file.getFileName());
			cv.put("fileSize", file.getFileSize());
			cv.put("mimeType", file.getMimeType());
			cv.put("haveRead", file.getHaveRead());
			cv.put("state", file.getState());
			cv.put("classid", file.getClassId());
			cv.put("ext1", file.getExt1());
			cv.put("ext2", file.getExt2());
			cv.put("ext3", file.getExt3());
			cv.put("ext4", file.getExt4());
			cv.put("ext5", file.getExt5());
			
			return update(cv, selction, selectionArgs);
		}
		
		return -1;
	}
	
	/**
	 * Uses the same column set as the key-based update but matches on the row id, so the key
	 * column is left unchanged.
	 */
	public long update(DownloadFile file, long id) {
		String selction = "_id = ? ";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		ContentValues cv = new ContentValues();
		cv.put("filePath", file.getFilePath());
		cv.put("fileName", file.getFileName());
		cv.put("fileSize", file.getFileSize());
		cv.put("mimeType", file.getMimeType());
		cv.put("haveRead", file.getHaveRead());
		cv.put("state", file.getState());
		cv.put("classid", file.getClassId());
		cv.put("ext1", file.getExt1());
		cv.put("ext2", file.getExt2());
		cv.put("ext3", file.getExt3());
		cv.put("ext4", file.getExt4());
		cv.put("ext5", file.getExt5());
		
		return update(cv, selction, selectionArgs);
	}
	
	/**
	 * Deletes the rows with this key and returns how many were removed; a null key returns -1
	 * without touching the table.
	 */
	public long delete(String key) {
		if (key != null) {
			String selection = "key = ? ";
			String[] selectionArgs = new String[] {key};
			return delete(selection, selectionArgs);
		}
		return -1;
	}
	
	public long delete(long id) {
		String selection = "_id = ? ";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		return delete(selection, selectionArgs);
	}
	
	/**
	 * Returns the first row with this key, or null when the key is null or no row matches.
	 */
	public DownloadFile query(String key) {
		if (key != null) {
			String selction = "key = ? ";
			String[] selectionArgs = new String[] {key};
			return query(selction, selectionArgs);
		}
		return null;
	}
	
	public DownloadFile query(long id) {
		String selction = "_id = ? ";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		return query(selction, selectionArgs);
	}
}
