package com.studio.autoupdate.download;

/**
 * Hears a download's progress and errors; the base class only logs them.
 */
public class DefaultProgressListener {
    /**
     * Values passed to onError as errorType.
     */
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_FILE = 2;

    public void onProgressChanged(DownloadFile file, int downloadStatus) {
        // Subclasses override these to act on progress. Here they only log, and only while
        // Logger's debug flag is on.
        Logger.debug("Download", file.getKey() + " state " + downloadStatus + " " + file.getHaveRead() + "/" + file.getFileSize());
    }

    public void onError(DownloadFile file, int errorType) {
        Logger.debug("Download", file.getKey() + " error " + errorType);
    }
}
