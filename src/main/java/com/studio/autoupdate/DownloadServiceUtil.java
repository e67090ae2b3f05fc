/*
 * bindToService must be called before download, because it installs the DownloadInfoSaver that
 * each download thread reads and writes. download starts one thread per call, and run works out a
 * start offset from the URL's record. It requests that range, then streams into the file, updating
 * the record and the listener after each chunk. stopDownload only sets a flag, which the running
 * loop checks before each write.
 */
package com.studio.autoupdate;

import android.content.Context;

import com.studio.autoupdate.download.DefaultOperator;
import com.studio.autoupdate.download.DefaultProgressListener;
import com.studio.autoupdate.download.DownloadFile;
import com.studio.autoupdate.download.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files on background threads and records each one in the database, keyed by URL. A
 * download whose record and partial file are both still there resumes where it stopped; a finished
 * one whose file is still whole is reported finished without a new request.
 */
public class DownloadServiceUtil {
    private static final String TAG = "DownloadServiceUtil";
    private static DefaultOperator sOperator;
    /**
     * Maps a URL to a pending stop request; caller threads and download threads share it, and an
     * entry is removed when the loop sees it or a new download starts.
     */
    private static final Map<String, Boolean> sStopped = new ConcurrentHashMap<>();

    /**
     * The private constructor means only bindToService can create a token.
     */
    public static class DownloadServiceToken {
        private DownloadServiceToken() {
        }
    }

    public static synchronized boolean isInitialized() {
        return sOperator != null;
    }

    public static synchronized DownloadServiceToken bindToService(Context context) {
        sOperator = new DownloadInfoSaver(context);
        return new DownloadServiceToken();
    }

    public static synchronized void unbindFromService(DownloadServiceToken token) {
        if (token != null) {
            // Threads already running keep the operator they captured when download was called.
            sOperator = null;
        }
    }

    public static void download(final String url, final String savePath, final DefaultProgressListener listener) {
        // Copied to a local before the thread starts, so a later unbind does not affect this
        // download.
        final DefaultOperator operator = sOperator;
        if (operator == null) {
            throw new IllegalStateException("bindToService must be called before download");
        }
        // Clears a stop request left from an earlier run, so this run is not stopped at its first
        // chunk.
        sStopped.remove(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadServiceUtil.run(operator, url, savePath, listener);
            }
        }, "download").start();
    }

    public static void stopDownload(String url) {
        sStopped.put(url, true);
    }

    static void run(DefaultOperator operator, String url, String savePath, DefaultProgressListener listener) {
        File target = new File(savePath);
        List<DownloadFile> records = operator.queryFile("key = ?", new String[]{url});
        // If several records share the URL, only the first is used.
        DownloadFile file = records.isEmpty() ? null : records.get(0);
        long start = 0;
        if (file == null) {
            file = new DownloadFile();
            file.setKey(url);
            file.setFilePath(savePath);
            file.setFileName(target.getName());
            file.setMimeType("application/vnd.android.package-archive");
            file.setId(operator.insertFile(file));
        } else if (savePath.equals(file.getFilePath()) && target.exists()) {
            // A finished record counts as done only if the file on disk still has the recorded
            // size; otherwise it resumes.
            if (file.getState() == DownloadFile.STATE_FINISHED && target.length() == file.getFileSize()) {
                listener.onProgressChanged(file, DownloadFile.STATE_FINISHED);
                return;
            }
            // The smaller of file length and recorded count: a 5000-byte file with haveRead 6000
            // resumes at 5000, and with haveRead 3000 at 3000.
            start = Math.min(target.length(), file.getHaveRead());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the server ignored Range and is sending the whole file, so writing
            // starts over at byte zero.
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            }
            // Total size is the offset plus the bytes still to come: start 4000 and a content
            // length of 6000 give 10000.
            file.setFileSize(start + connection.getContentLength());
            file.setHaveRead(start);
            file.setState(DownloadFile.STATE_DOWNLOADING);
            operator.updateFile(file);
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target, start > 0)) {
                // Bytes on disk past the recorded count were never recorded; the server resends them.
                out.getChannel().truncate(start);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // remove both checks and consumes the request, so one stop ends one run; the
                    // chunk just read is not written and not counted.
                    if (sStopped.remove(url) != null) {
                        file.setState(DownloadFile.STATE_STOPPED);
                        operator.updateFile(file);
                        listener.onProgressChanged(file, DownloadFile.STATE_STOPPED);
                        return;
                    }
                    out.write(buffer, 0, n);
                    // The record is saved after every chunk of up to 8192 bytes, so haveRead
                    // matches the bytes written and a later run can resume from it.
                    file.setHaveRead(file.getHaveRead() + n);
                    operator.updateFile(file);
                    listener.onProgressChanged(file, DownloadFile.STATE_DOWNLOADING);
                }
            }
            file.setState(DownloadFile.STATE_FINISHED);
            operator.updateFile(file);
            listener.onProgressChanged(file, DownloadFile.STATE_FINISHED);
        } catch (IOException e) {
            Logger.debug(TAG, "download failed: " + e);
            file.setState(DownloadFile.STATE_STOPPED);
            operator.updateFile(file);
            listener.onError(file, DefaultProgressListener.ERROR_NETWORK);
        } finally {
            // Runs on every exit, including the return after a stop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
