/*
 * Abstract contract for table access on a row type T. It covers insert, plus update and delete
 * with SQL where clauses, list queries with an optional order and limit, a single-row query and a
 * row count. The Context is kept for subclasses to use.
 */
package com.studio.autoupdate;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

public abstract class BaseDbOperator<T> {

	protected Context mContext;

	public BaseDbOperator(Context context) {
		this.mContext = context;
	}

	public abstract long insert(T iClass);

	public abstract long update(ContentValues cv, String whereClause,
			String[] whereArgs);

	public abstract long delete(String whereClause, String[] whereArgs);

	public abstract List<T> query(String selection, String[] selectionArgs,
			String orderBy);

	public abstract List<T> query(String selection, String[] selectionArgs,
			String orderBy, int limit);

	public abstract T query(String selection, String[] selectionArgs);

	public abstract int getCount(String selection, String[] selectionArgs);

}
