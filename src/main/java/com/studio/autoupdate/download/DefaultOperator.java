/*
 * Abstract store for DownloadFile records: subclasses add, update and delete them by long id and
 * look them up by id or by a selection with its arguments, optionally sorted.
 */
package com.studio.autoupdate.download;

import java.util.List;

/**
 * Where the downloader keeps its records.
 */
public abstract class DefaultOperator {
    public abstract long insertFile(DownloadFile file);

    public abstract boolean updateFile(DownloadFile file);

    public abstract boolean deleteFile(long id);

    public abstract DownloadFile queryFile(long id);

    public abstract List<DownloadFile> queryFile(String selection, String[] selectionArgs);

    public abstract List<DownloadFile> queryFile(String selection, String[] selectionArgs, String orderBy);

    public abstract int getCount(String selection, String[] selectionArgs);
}
