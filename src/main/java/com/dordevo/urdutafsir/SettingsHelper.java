package com.dordevo.urdutafsir;

/**
 * The app's built-in download settings (there is no settings screen)
 */
public final class SettingsHelper {
    private static final boolean DOWNLOAD_ALLOWED = true;
    private static final boolean KEEP_DOWNLOADS = true;
    private static final boolean AUTO_DOWNLOAD = false;

    private SettingsHelper() {
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }

    // True if downloaded files are kept once played
    public static boolean isKeepDownloadsEnabled() {
        return KEEP_DOWNLOADS;
    }

    // True if queued tracks are downloaded without being asked
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
