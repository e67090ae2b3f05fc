/*
 * Routes the download layer's DefaultOperator storage calls to the DownloadOperator singleton,
 * turning row counts into booleans where the interface expects them.
 */
package com.studio.autoupdate;

import android.content.Context;

import com.studio.autoupdate.download.DefaultOperator;
import com.studio.autoupdate.download.DownloadFile;

import java.util.List;

/**
 * 将下载的文件信息保存到数据库。
 * */
public class DownloadInfoSaver extends DefaultOperator {

	private Context mContext;

	public DownloadInfoSaver(Context context) {
		this.mContext = context;
	}

	@Override
	public long insertFile(DownloadFile file) {
		return DownloadOperator.getInstance(mContext).insert(file);
	}

	@Override
	public boolean updateFile(DownloadFile file) {
		// Rows are matched by the file's key, not its id. True means at least one row changed, and
		// a null key makes the operator return -1, which gives false.
		return DownloadOperator.getInstance(mContext).update(file, file.getKey()) > 0;
	}

	@Override
	public boolean deleteFile(long id) {
		return DownloadOperator.getInstance(mContext).delete(id) > 0;
	}

	@Override
	public DownloadFile queryFile(long id) {
		return DownloadOperator.getInstance(mContext).query(id);
	}

	@Override
	public List<DownloadFile> queryFile(String selection, String[] selectionArgs) {
		// No ordering is passed, so the rows come back in whatever order SQLite returns.
		return DownloadOperator.getInstance(mContext).query(selection, selectionArgs, null);
	}

	@Override
	public List<DownloadFile> queryFile(String selection, String[] selectionArgs, String orderBy) {
		return DownloadOperator.getInstance(mContext).query(selection, selectionArgs, orderBy);
	}

	@Override
	public int getCount(String selection, String[] selectionArgs) {
		return DownloadOperator.getInstance(mContext).getCount(selection, selectionArgs);
	}

}
